/*
 * Runs four general orders in turn: appointing a city lord, searching for a general, resting and
 * moving. The month end settles the search and the rest.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GeneralOrdersTest extends Phone {

    @Test
    public void appointSearchRestAndMove() {
        newGame(0);
        order(2, 0);
        tap(FIVE);
        tap(SOFT_LEFT);
        assertEquals("万兽之王任命为城主", message());

        toMap();
        order(2, 1);
        tap(DOWN);
        tap(FIVE);
        tap(SOFT_LEFT);
        assertEquals("任务安排成功", message());

        toMap();
        // Lowers columns 1 and 2 of the resting general so their restoration to 100 after the
        // month is visible.
        c.unitTable[6][1] = 40;
        c.unitTable[6][2] = 10;
        order(2, 2);
        tap(DOWN, 2);
        tap(FIVE);
        tap(SOFT_LEFT);
        assertEquals("巨熊将进行休整", message());

        String report = endMonth();
        // The search result varies, so either report line is accepted. A found general's column 14
        // becomes -2, and a general not found stays at 0.
        if (report.contains("卡斯罗-狂狮：找到银狼")) {
            assertEquals("银狼 serves", -2, c.unitTable[7][14]);
        } else {
            assertTrue(report, report.contains("卡斯罗-狂狮：没有找到将领"));
            assertEquals(0, c.unitTable[7][14]);
        }
        assertEquals("stamina restored", 100, c.unitTable[6][1]);
        assertEquals("mana restored", 100, c.unitTable[6][2]);

        walk(11, 3);
        order(2, 3);
        assertEquals(23, c.actionMode);
        walk(15, 3);
        tap(FIVE);
        assertEquals("不是己方城池", message());
        // After the non-own-city refusal, a far own city gives the range refusal, and 卡斯罗 at (6,
        // 5) is then in range.
        walk(5, 10);
        tap(FIVE);
        assertEquals("目标不在可达范围内", message());
        walk(6, 5);
        tap(FIVE);
        assertEquals(6, c.subState);
        tap(FIVE);
        tap(SOFT_LEFT);
        assertEquals("移动成功", message());
        assertEquals("猎鹰 serves in 卡斯罗", 1, c.unitTable[8][13]);
        assertEquals("back in 天使之城's menu", 2, c.selectedCity);
    }
}
