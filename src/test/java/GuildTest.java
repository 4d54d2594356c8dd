/*
 * Trades food for gold in the guild, one step per UP press, and checks that each direction stops
 * at what the city can afford.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GuildTest extends Phone {

    @Test
    public void buyAndSellFood() {
        newGame(0);
        order(3, 0);
        assertEquals(30, c.actionMode);
        // One step of buying costs 120 gold for 100 food: gold goes from 300 to 180, and food from
        // 500 to 600.
        tap(UP);
        tap(FIVE);
        assertEquals("交易成功", message());
        assertEquals(180, c.cityTable[1][9]);
        assertEquals(600, c.cityTable[1][10]);

        tap(DOWN);
        tap(FIVE);
        assertEquals(31, c.actionMode);
        // Six steps sell all 600 food, and a seventh is refused. The gold then rises from 180 to
        // 660, which is 80 per 100 food.
        tap(UP, 6);
        tap(UP);
        assertEquals("粮食不足，不能增加", message());
        assertEquals(6, c.tradeAmount);
        tap(FIVE);
        assertEquals("交易成功", message());
        assertEquals(660, c.cityTable[1][9]);
        assertEquals(0, c.cityTable[1][10]);
    }

    @Test
    public void buyingStopsBeforeGoldRunsOut() {
        newGame(0);
        order(3, 0);
        // Two steps cost 240 of the 300 gold; a third would need 360, so the amount stays at 2.
        tap(UP, 2);
        tap(UP);
        assertEquals("金币不足，不能增加", message());
        assertEquals(2, c.tradeAmount);
        tap(FIVE);
        message();
        assertEquals(300 - 240, c.cityTable[1][9]);
    }
}
