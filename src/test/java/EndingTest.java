/*
 * Covers both endings. Taking the last rival city leads to the ending screen with the player's
 * faction kept. Losing the last own city switches playerFaction to 5 and shows the defeat text. In
 * both cases the right soft key on the ending returns to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EndingTest extends Phone {

    @Test
    public void takingTheLastRulersCityEndsTheGame() {
        newGame(0);
        // Every city with an owner other than 0 becomes neutral (-1); city 3 is then handed to
        // owner 1, so it is the only rival city left.
        for (int city = 1; city <= 20; city++) {
            if (c.cityTable[city][4] != 0) {
                c.cityTable[city][4] = -1;
            }
        }
        c.cityTable[3][4] = 1;
        // Strips general 24 to one unit of the third type so the attack on city 3 wins.
        c.unitTable[24][8] = 0;
        c.unitTable[24][9] = 0;
        c.unitTable[24][10] = 1;
        walk(11, 3);
        order(1, 1);
        walk(15, 3);
        tap(FIVE);
        tap(FIVE);
        tap(SOFT_LEFT);
        waitFor(() -> c.screenState == 3 && c.subState == 2, 8000);
        tap(FIVE);
        tap(FIVE);
        assertEquals("成功占领道林格", message());
        assertEquals(10, c.subState);
        assertEquals(0, c.playerFaction);
        tap(SOFT_RIGHT);
        assertEquals("the ending returns to the main menu", 1, c.screenState);
    }

    @Test
    public void losingTheLastOwnCityShowsTheDefeat() {
        newGame(1);
        // Gives city 14 to owner 2 and moves three generals into it through column 13. With
        // turnCount at 1, the month end then brings 骑龙城's attack on the player's only city.
        c.cityTable[14][4] = 2;
        c.unitTable[2][13] = 14;
        c.unitTable[13][13] = 14;
        c.unitTable[14][13] = 14;
        c.turnCount = 1;
        tap(SOFT_RIGHT);
        tap(FIVE);
        assertEquals("骑龙城进攻我方城市", message());
        tap(SOFT_LEFT);
        // Refusing to fight with the left soft key ends on subState 10 without a battle screen,
        // and owner 2 now holds city 13.
        waitFor(() -> c.screenState == 2 && c.subState == 10, 8000);
        assertEquals(5, c.playerFaction);
        assertEquals(2, c.cityTable[13][4]);
        assertTrue(c.endingTexts[5].startsWith("在惨烈的战争中"));
        tap(SOFT_RIGHT);
        assertEquals(1, c.screenState);
    }
}
