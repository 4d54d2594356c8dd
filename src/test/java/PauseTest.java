/*
 * Pauses and restarts the MIDlet through MicroEmulator while a city menu is open. It checks that
 * the same canvas is still current and that the screen, the menu state and the menu cursor are
 * unchanged.
 */
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class PauseTest extends Phone {

    @Test
    public void resumingShowsTheSameScreen() throws Exception {
        newGame(0);
        tap(FIVE);
        // Waits for the panel to stop sliding so the DOWN press lands in the menu, and the index
        // to compare is 1.
        waitFor(() -> c.subState == 1 && c.panelSlide == 0, 3000);
        tap(DOWN);
        MIDletAccess access = MIDletBridge.getMIDletAccess(AppMidlet.instance);
        access.pauseApp();
        access.startApp();
        sleep(300);
        assertSame(c, WarCanvas.instance);
        assertSame(c, Display.getDisplay(AppMidlet.instance).getCurrent());
        assertEquals(2, c.screenState);
        assertEquals(1, c.subState);
        assertEquals(1, c.cityMenuIdx);
    }
}
