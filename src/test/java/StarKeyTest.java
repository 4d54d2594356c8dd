/*
 * Pressing the star key on the map makes every city that faction 0 does not hold neutral; ruler
 * 0's own three cities keep owner 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StarKeyTest extends Phone {

    @Test
    public void starMakesEveryCityNotHeldByFactionZeroNeutral() {
        newGame(0);
        tap(STAR);
        for (int city = 1; city <= 20; city++) {
            assertEquals(c.cityNames[city], city == 1 || city == 2 || city == 6 ? 0 : -1, c.cityTable[city][4]);
        }
    }
}
