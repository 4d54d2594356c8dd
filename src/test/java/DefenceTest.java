/*
 * Makes the month end bring an enemy attack on the player's city, then lets the defence fail. The
 * test checks that the enemy ruler takes the city. It also checks that the defending general loses
 * its column 14 value and that the enemy ruler's column 13 becomes the captured city.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DefenceTest extends Phone {

    @Test
    public void aComputerCityAttacksAndTakesTheCityWhenTheDefenceFails() {
        newGame(2);
        // Gives cities 9 and 11 to owner 3 and sets turnCount to 1. With these values, ending the
        // month brings the attack that the next message reports.
        c.cityTable[9][4] = 3;
        c.cityTable[11][4] = 3;
        c.turnCount = 1;
        // The defender keeps a single unit of the third type, so the defence cannot hold.
        c.unitTable[16][8] = 0;
        c.unitTable[16][9] = 0;
        c.unitTable[16][10] = 1;
        tap(SOFT_RIGHT);
        tap(FIVE);
        assertEquals("湿地城进攻我方城市", message());
        assertEquals(9, c.subState);
        assertEquals(18, c.activeCity);
        tap(FIVE);
        assertEquals(16, c.selectedUnits[0]);
        tap(SOFT_LEFT);
        waitFor(() -> c.screenState == 3 && c.subState == 2, 8000);
        assertEquals(1, c.armySide);
        tap(FIVE);
        tap(FIVE);
        // After the two presses the battle plays out without further keys, so the wait allows up
        // to a minute.
        waitFor(() -> c.screenState == 2, 60000);
        assertEquals("精灵女王 holds 库巴", 3, c.cityTable[18][4]);
        assertEquals(-1, c.unitTable[16][14]);
        assertEquals("精灵女王 moved in", 18, c.unitTable[3][13]);
        message();
        assertEquals(2, c.turnCount);
    }
}
