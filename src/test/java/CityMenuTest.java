/*
 * Opens the city menu on the player's own capital and walks to its last group and that group's
 * fourth action. It then checks that pressing 5 on a neutral city opens no menu at all.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CityMenuTest extends Phone {

    @Test
    public void fiveOnAnOwnCityOpensItsStatsAndFourGroups() {
        newGame(0);
        tap(FIVE);
        waitFor(() -> c.subState == 1 && c.panelSlide == 0, 3000);
        assertEquals(1, c.activeCity);
        // Five presses from index 0 end on 3, not on 1, so the group cursor stops at the last of
        // the four groups instead of wrapping.
        tap(DOWN, 5);
        assertEquals("four groups", 3, c.cityMenuIdx);
        assertEquals("行会", c.cityMenuItems[c.cityMenuIdx]);
        tap(FIVE);
        waitFor(() -> c.actionMode == 3 && c.panelSlide == 0, 3000);
        tap(DOWN, 3);
        assertEquals("卖粮", c.cityActionItems[c.cityMenuIdx][c.cityActionIdx]);
        toMap();
        walk(12, 3);
        walk(15, 3);
        tap(FIVE);
        sleep(500);
        assertEquals("a neutral city has no menu", 0, c.subState);
    }
}
