/*
 * Checks the month end. The player's order settles first in the report, every other ruler
 * recruits, and the turn count advances. Every third month the city's gold and food grow from
 * commerce and agriculture. Each report line names the general's own city rather than the city
 * under the cursor.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MonthTest extends Phone {

    /**
     * Sums columns 8 to 10 over generals whose column 13 is the city and whose column 14 is -2. An
     * empty city gives 0.
     */
    static int soldiers(int city) {
        int sum = 0;
        for (byte[] general : c.unitTable) {
            if (general[13] == city && general[14] == -2) {
                sum += general[8] + general[9] + general[10];
            }
        }
        return sum;
    }

    @Test
    public void everyRulerActsThePlayersOrdersTakeEffectAndTheMonthTurns() {
        newGame(0);
        // Index i holds the city of ruler i + 1, which the recruitment message names through
        // rulerNames.
        int[] capitals = {13, 19, 10, 16};
        int[] before = new int[4];
        for (int i = 0; i < 4; i++) {
            before[i] = soldiers(capitals[i]);
        }
        order(0, 1);
        tap(FIVE);
        tap(SOFT_LEFT);
        message();
        int commerce = c.cityTable[1][1];

        String report = endMonth();
        assertTrue(report, report.startsWith("上月任务结果报告：卡斯罗-万兽之王：商业值上升"));
        assertTrue(report, report.endsWith("新的回合开始了"));
        assertTrue(c.cityTable[1][1] > commerce);
        for (int i = 0; i < 4; i++) {
            assertTrue(c.rulerNames[i + 1] + " recruited", soldiers(capitals[i]) > before[i]);
        }
        assertEquals(1, c.turnCount);
        assertEquals("the order is done", -2, c.unitTable[0][14]);
        assertEquals(6, c.cursorX);
        assertEquals(5, c.cursorY);
    }

    @Test
    public void everyThirdMonthFoodComesFromAgricultureAndGoldFromCommerce() {
        newGame(0);
        // Setting turnCount to 2 makes this month end the third one, so the income is added and
        // the count reaches 3.
        c.turnCount = 2;
        endMonth();
        assertEquals("300 + 1000 x 1000 x 800 / 20000000", 340, c.cityTable[1][9]);
        assertEquals("500 + 800 x 1000 x 800 / 20000000", 532, c.cityTable[1][10]);
        assertTrue(c.cityTable[1][2] >= 1080);
        assertEquals(3, c.turnCount);
    }

    @Test
    public void theReportNamesTheGeneralsOwnCity() {
        newGame(0);
        // Gives the order from 天使之城 but ends the month with the cursor back on 卡斯罗. The report
        // must still name 天使之城.
        walk(11, 3);
        order(0, 0);
        tap(FIVE);
        tap(SOFT_LEFT);
        message();
        toMap();
        walk(6, 5);
        String report = endMonth();
        assertTrue(report, report.contains("天使之城-猎鹰：农业值上升"));
    }
}
