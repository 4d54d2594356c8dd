/*
 * Follows the start-up by polling the canvas: the logo image appears, then subState moves through
 * the loading steps to the title. The title waits for a key and then leads to the main menu. The
 * second case checks that the help text scrolls on its own and that DOWN and UP change its speed
 * and direction. It also checks that the right soft key returns from both help and about and
 * resets menuTimer.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends Phone {

    @Test
    public void logosLoadingAndTitleLeadToTheMainMenu() {
        start();
        waitFor(() -> c.logoImage != null, 5000);
        waitFor(() -> c.subState == 1, 3000);
        waitFor(() -> c.subState >= 3, 3000);
        waitFor(() -> c.subState == 4 && c.animFrame == 1, 5000);
        // Sleeping a second and still finding the title shows it does not advance without a key.
        sleep(1000);
        assertEquals("the title waits for a key", 0, c.screenState);
        assertEquals(4, c.subState);
        tap(FIVE);
        waitFor(() -> c.subState == 5, 5000);
        waitFor(() -> c.screenState == 1, 5000);
        assertEquals(0, c.subState);
        assertEquals(0, c.menuIndex);
    }

    @Test
    public void helpAndAboutScrollTheirTextAndReturn() {
        mainMenu();
        tap(DOWN, 2);
        tap(FIVE);
        assertEquals(3, c.subState);
        // menuTimer serves as the help text's scroll position, so comparing it before and after
        // shows the direction and speed.
        int before = c.menuTimer;
        sleep(500);
        assertTrue("the help scrolls by itself", c.menuTimer > before);
        before = c.menuTimer;
        tap(DOWN);
        assertTrue("down scrolls faster", c.menuTimer >= before + 12);
        before = c.menuTimer;
        tap(UP);
        assertTrue("up scrolls back", c.menuTimer < before);
        tap(SOFT_RIGHT);
        assertEquals(1, c.screenState);
        assertEquals(0, c.subState);
        assertEquals(0, c.menuTimer);

        tap(DOWN);
        tap(FIVE);
        assertEquals(4, c.subState);
        tap(SOFT_RIGHT);
        assertEquals(0, c.subState);
    }
}
