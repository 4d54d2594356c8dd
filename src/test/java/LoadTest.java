/*
 * Saves a game through the system menu after changing it and starting a new month. It then starts
 * a different game and loads the save from the main menu. The test checks that the faction, turn,
 * cursor, every city row, every general row and every pool match the snapshot taken at save time.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class LoadTest extends Phone {

    /**
     * Copies each row as well as the outer array, so the snapshot keeps the saved values even if
     * the game later writes into the same row arrays.
     */
    static short[][] copy(short[][] table) {
        short[][] copy = new short[table.length][];
        for (int i = 0; i < table.length; i++) {
            copy[i] = table[i].clone();
        }
        return copy;
    }

    /**
     * Same row-by-row copy for the byte tables of generals and pools.
     */
    static byte[][] copy(byte[][] table) {
        byte[][] copy = new byte[table.length][];
        for (int i = 0; i < table.length; i++) {
            copy[i] = table[i].clone();
        }
        return copy;
    }

    @Test
    public void loadFromTheMainMenuResumesTheSavedGame() {
        // Loading before this game has saved anything gives 没有进度 and leaves the screen on the main
        // menu.
        mainMenu();
        tap(DOWN);
        tap(FIVE);
        assertEquals("没有进度", message());
        assertEquals(1, c.screenState);

        newGame(1);
        // Buys one unit and hands it over, then marches on and takes 火云城, so the save holds a
        // changed pool, city owner and banner.
        order(1, 0);
        tap(LEFT);
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        tap(DOWN);
        tap(FIVE);
        walk(20, 12);
        tap(FIVE);
        tap(FIVE);
        tap(SOFT_LEFT);
        assertEquals("成功占领火云城", message());
        endMonth();
        // Opens the system menu with the left soft key; the entry one row down saves.
        tap(SOFT_LEFT);
        tap(DOWN);
        tap(FIVE);
        assertEquals("保存成功", message());
        short[][] cities = copy(c.cityTable);
        byte[][] generals = copy(c.unitTable);
        byte[][] pools = copy(c.tradeStock);

        // Starting as ruler 0 overwrites the tables, so matching values after the load can only
        // come from the save.
        newGame(0);
        mainMenu();
        tap(DOWN);
        tap(FIVE);
        waitFor(() -> c.screenState == 2 && c.subState == 0, 10000);
        assertEquals(1, c.playerFaction);
        assertEquals(1, c.turnCount);
        assertEquals(25, c.cursorX);
        assertEquals(10, c.cursorY);
        for (int city = 1; city <= 20; city++) {
            assertArrayEquals(c.cityNames[city], cities[city], c.cityTable[city]);
        }
        for (int i = 0; i < generals.length; i++) {
            assertArrayEquals(c.unitNames[i], generals[i], c.unitTable[i]);
        }
        // Pools run from index 0, while cities are compared from 1 to 20.
        for (int city = 0; city <= 20; city++) {
            assertArrayEquals(pools[city], c.tradeStock[city]);
        }
        assertEquals("火云城's banner is 罗马大帝's", 11, c.mapOverlay[21][13]);
        assertEquals(1, c.tradeStock[13][0]);
    }
}
