/*
 * Orders an expedition from the player's second city. It checks the refusals on the player's own
 * city, on a tile out of reach and when food is short. A successful capture then spends 200 food,
 * changes the owner and banner, and moves the general in.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExpeditionTest extends Phone {

    @Test
    public void expeditionTakesANeutralCity() {
        newGame(0);
        walk(11, 3);
        order(1, 1);
        assertEquals(11, c.actionMode);
        // Targets the player's own 卡斯罗 first to get the refusal for an own city.
        walk(6, 5);
        tap(FIVE);
        assertEquals("不能攻打己方城池", message());
        walk(16, 7);
        walk(17, 7);
        tap(FIVE);
        assertEquals("目标不在可达范围内", message());
        walk(15, 3);
        tap(FIVE);
        assertEquals(6, c.subState);
        tap(FIVE);
        // Column 10 of the marching city holds its food; 150 is below the 200 the message asks
        // for, and 400 passes, leaving 400 − 200 = 200.
        c.cityTable[2][10] = 150;
        tap(SOFT_LEFT);
        assertEquals("粮食不够发动战争，需要两百单位粮食", message());
        c.cityTable[2][10] = 400;
        tap(SOFT_LEFT);
        assertEquals("成功占领道林格", message());
        assertEquals(200, c.cityTable[2][10]);
        assertEquals(0, c.cityTable[3][4]);
        assertEquals("the banner of 万兽之王", 10, c.mapOverlay[16][3]);
        assertEquals("猎鹰 moved in", 3, c.unitTable[8][13]);
    }
}
