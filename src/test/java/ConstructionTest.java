/*
 * Gives one general an agriculture order and checks the order's immediate cost and its effect
 * after the month ends. It also checks that a general whose column 1 is too low is refused and
 * that no general is recorded as selected.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConstructionTest extends Phone {

    @Test
    public void agricultureOrderCostsStaminaAndRaisesTheValueNextMonth() {
        newGame(0);
        order(0, 0);
        assertEquals(6, c.subState);
        tap(SOFT_LEFT);
        assertEquals("请选择武将", message());
        tap(FIVE);
        tap(SOFT_LEFT);
        assertEquals("任务安排成功", message());
        // Accepting the order lowers the general's column 1 to 68 right away, before the month
        // ends.
        assertEquals(68, c.unitTable[0][1]);
        int agriculture = c.cityTable[1][0];

        String report = endMonth();
        assertTrue(report, report.contains("卡斯罗-万兽之王：农业值上升"));
        // Pulls the number between 农业值上升 and 点 out of the report. For example, a report containing
        // 农业值上升12点 yields 12, which must equal the exact change in column 0.
        int rise = Integer.parseInt(report.replaceAll("(?s).*农业值上升(\\d+)点.*", "$1"));
        assertTrue(rise > 0);
        assertEquals(agriculture + rise, c.cityTable[1][0]);
        assertEquals(1, c.turnCount);
    }

    @Test
    public void aTiredGeneralCannotTakeAnOrder() {
        newGame(0);
        // Column 1 at 20 is enough for the refusal, and selectedUnits[0] keeps -1 because no
        // general was taken.
        c.unitTable[5][1] = 20;
        order(0, 2);
        tap(DOWN);
        tap(FIVE);
        assertEquals("人物体力不足", message());
        assertEquals(-1, c.selectedUnits[0]);
    }
}
