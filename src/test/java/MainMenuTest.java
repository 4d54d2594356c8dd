/*
 * Checks that the main menu's cursor wraps upward from the first item to the fifth item and goes
 * back to the first item on DOWN. Choosing the fifth item, 退出游戏, ends the MIDlet, so the static
 * instance becomes null and the canvas stops running.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class MainMenuTest extends Phone {

    @Test
    public void itemsWrapAndQuitEndsTheMidlet() {
        mainMenu();
        tap(UP);
        assertEquals("up from the first item wraps to 退出游戏", 4, c.menuIndex);
        tap(DOWN);
        assertEquals(0, c.menuIndex);
        tap(DOWN, 4);
        assertEquals(4, c.menuIndex);
        tap(FIVE);
        waitFor(() -> AppMidlet.instance == null, 3000);
        assertFalse(WarCanvas.running);
        assertNull(AppMidlet.instance);
    }
}
