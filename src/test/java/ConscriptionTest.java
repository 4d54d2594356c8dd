/*
 * Buys units into the city's pool with gold, then hands them to generals through two paths. One
 * path comes straight after the purchase; the other is the separate 分配 order. The test checks that
 * each unit moves between tradeStock and the general's unitTable columns one at a time in either
 * direction. It also checks that a general's count is capped, so extra presses leave the pool
 * alone.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConscriptionTest extends Phone {

    @Test
    public void buySoldiersAndHandThemToGenerals() {
        newGame(0);
        order(1, 0);
        assertEquals(10, c.actionMode);
        // On the first row two LEFT presses buy two units, and on the third row one LEFT buys one;
        // the gold in column 9 pays for all three at once.
        tap(LEFT, 2);
        tap(DOWN, 2);
        tap(LEFT);
        tap(SOFT_LEFT);
        assertEquals("2 x 40 + 60 gold", 300 - 140, c.cityTable[1][9]);
        assertEquals(2, c.tradeStock[1][0]);
        assertEquals(1, c.tradeStock[1][2]);

        tap(FIVE);
        tap(LEFT);
        assertEquals("万兽之王 has 1200 already", 4, c.unitTable[0][8]);
        assertEquals(2, c.tradeStock[1][0]);
        tap(SOFT_LEFT);
        tap(DOWN);
        tap(FIVE);
        // Three LEFT presses take both pooled units and then stop at 6, so the third press changes
        // nothing. RIGHT hands one unit back to the pool.
        tap(LEFT, 3);
        assertEquals("狂狮 stops at 1200", 6, c.unitTable[5][8]);
        assertEquals(0, c.tradeStock[1][0]);
        tap(RIGHT);
        assertEquals(5, c.unitTable[5][8]);
        assertEquals(1, c.tradeStock[1][0]);
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        assertEquals(3, c.actionMode);

        tap(DOWN, 2);
        tap(FIVE);
        assertEquals("分配 keeps the pool", 1, c.tradeStock[1][0]);
        assertEquals("分配 keeps the 射手", 1, c.tradeStock[1][2]);
        tap(FIVE);
        tap(LEFT);
        assertEquals(6, c.unitTable[5][8]);
        assertEquals(0, c.tradeStock[1][0]);
        tap(RIGHT);
        // Remembers the archer count so the check below does not depend on the general's starting
        // troops.
        int archers = c.unitTable[5][10];
        tap(DOWN, 2);
        tap(LEFT);
        assertEquals(archers + 1, c.unitTable[5][10]);
        assertEquals(0, c.tradeStock[1][2]);
    }
}
