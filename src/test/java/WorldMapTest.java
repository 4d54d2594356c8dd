/*
 * Moves the map cursor one tile at a time and checks that the camera follows it far enough to keep
 * it within WarCanvas.visibleCols. The city panel shows on a city and closes off one. At the
 * top-left corner, further moves are ignored.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WorldMapTest extends Phone {

    @Test
    public void cursorMovesCameraFollowsAndCitiesShowInThePanel() {
        newGame(0);
        tap(RIGHT);
        assertEquals(7, c.cursorX);
        tap(DOWN);
        assertEquals(6, c.cursorY);
        // (7, 6) is still inside 卡斯罗's tiles, so the selected city does not change.
        assertEquals("still on 卡斯罗", 1, c.selectedCity);
        int cameraX = c.cameraX;
        walk(11, 3);
        assertTrue("the camera followed the cursor right", c.cameraX > cameraX);
        assertTrue(c.cursorX - c.cameraX <= WarCanvas.visibleCols);
        assertEquals("天使之城", c.cityNames[c.selectedCity]);
        assertTrue("the panel shows the city", c.cityPanelState == 1 || c.cityPanelState == 3);
        walk(11, 1);
        waitFor(() -> c.cityPanelState == 0, 3000);
        walk(0, 0);
        // At (0, 0) the extra LEFT and UP leave the cursor in place, and the camera's x offset
        // stays at -1.
        tap(LEFT);
        tap(UP);
        assertEquals("the cursor stops at the map's edge", 0, c.cursorX);
        assertEquals(0, c.cursorY);
        assertEquals(-1, c.cameraX);
    }
}
