/*
 * Goes through the new-game flow by key presses: the story, then the ruler list, where the first
 * confirmation is cancelled and the second accepted. It checks the map opens at ruler 3's capital
 * with every city's starting owner.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest extends Phone {

    @Test
    public void storyRulerAndConfirmOpenTheMapAtTheCapital() {
        mainMenu();
        tap(FIVE);
        assertEquals(10, c.subState);
        tap(SOFT_RIGHT);
        waitFor(() -> c.subState == 11 && c.animFrame == -1, 5000);
        // Three DOWN presses pick ruler 3. The first 5 opens the confirmation, RIGHT moves to 取消,
        // and the second 5 cancels back to the list.
        tap(DOWN, 3);
        tap(FIVE);
        tap(RIGHT);
        tap(FIVE);
        assertEquals("取消 returns to the list", -1, c.animFrame);
        assertEquals(11, c.subState);
        tap(FIVE);
        tap(FIVE);
        waitFor(() -> c.screenState == 2 && c.subState == 0, 10000);
        assertEquals(3, c.playerFaction);
        assertEquals(11, c.cursorX);
        assertEquals(13, c.cursorY);
        assertEquals(10, c.selectedCity);
        assertEquals(0, c.turnCount);
        // Index 0 is unused because cities are numbered 1 to 20; -1 marks a neutral city.
        int[] owners = {-1, 0, 0, -1, -1, -1, 0, -1, -1, -1, 3, -1, -1, 1, -1, -1, 4, 3, 2, 2, -1};
        for (int city = 1; city <= 20; city++) {
            assertEquals(c.cityNames[city], owners[city], c.cityTable[city][4]);
        }
    }
}
