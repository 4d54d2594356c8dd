import org.microemu.app.Headless;

import javax.microedition.lcdui.Display;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** Runs AppMidlet in MicroEmulator in this JVM and presses the phone's keys on WarCanvas. */
public class Phone {

    /**
     * Key codes as the canvas receives them: 53 and 42 are '5' and '*', the negative ones are
     * device codes for arrows and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    /**
     * One emulator and canvas shared by every test in the JVM; start() launches it only once.
     */
    static WarCanvas c;

    static Display display;

    interface Condition {
        boolean holds();
    }

    static void start() {
        if (c == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "AppMidlet"});
            waitFor(() -> WarCanvas.instance != null, 10000);
            c = WarCanvas.instance;
            display = Display.getDisplay(AppMidlet.instance);
        }
    }

    /**
     * Polls every 20 ms and fails the test once the time is up.
     */
    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("the game did not get there in time", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs an action on the phone's event thread, between two paints, as the phone hands on its keys. */
    static void serially(Runnable action) {
        // callSerially runs the action between paints; the latch makes the test thread wait,
        // failing after 2 seconds.
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            action.run();
            done.countDown();
        });
        try {
            assertTrue("the phone did not take the key", done.await(2, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key once the game has taken it (on the map: once the cursor starts to move). */
    static void tap(int key) {
        serially(() -> c.keyPressed(key));
        // Holds the key up to 1.5 s while pendingKey still equals it and moveState is not 2, then
        // releases and waits for moveState 1 plus 130 ms so the next tap starts from rest.
        long end = System.currentTimeMillis() + 1500;
        while (c.pendingKey == key && c.moveState != 2 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        serially(() -> c.keyReleased(key));
        waitFor(() -> c.moveState == 1, 2000);
        sleep(130);
    }

    static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            tap(key);
        }
    }

    /** Presses 5 until the message box closes, and returns what it said. */
    static String message() {
        // Only the text shown first is returned; pages or messages that follow while 5 is pressed
        // are not.
        waitFor(() -> c.messageActive, 15000);
        String text = c.messageText;
        while (c.messageActive) {
            tap(FIVE);
        }
        return text;
    }

    /** Goes to the main menu: past the logos and title, or from the map through the system menu's 回主菜单. */
    static void mainMenu() {
        start();
        if (c.screenState == 2) {
            toMap();
            tap(SOFT_LEFT);
            // Steps up to item 4, 回主菜单, whatever item was selected before.
            while (c.systemMenuIndex != 4) {
                tap(UP);
            }
            tap(FIVE);
        }
        long end = System.currentTimeMillis() + 20000;
        while (c.screenState != 1 || c.subState != 0) {
            assertTrue("no main menu", System.currentTimeMillis() < end);
            // Presses 5 only on the early start states (subState 0 or 1) or on the ready title
            // (subState 4, animFrame 1); otherwise lets the screens run.
            if (c.screenState == 0 && (c.subState < 2 || c.subState == 4 && c.animFrame == 1)) {
                tap(FIVE);
            } else {
                sleep(50);
            }
        }
    }

    /** From the main menu: 新的战争, skip the story, pick the ruler, 确定; returns on the world map. */
    static void newGame(int ruler) {
        mainMenu();
        while (c.menuIndex != 0) {
            tap(UP);
        }
        tap(FIVE);
        waitFor(() -> c.subState == 10, 3000);
        tap(SOFT_RIGHT);
        waitFor(() -> c.subState == 11 && c.animFrame == -1, 5000);
        // ruler is the zero-based row in the ruler list; the two 5s pick it and confirm.
        tap(DOWN, ruler);
        tap(FIVE);
        tap(FIVE);
        waitFor(() -> c.screenState == 2 && c.subState == 0, 10000);
    }

    /** On an own city of the map: 5, then a group of the city menu and an order of that group. */
    static void order(int group, int action) {
        tap(FIVE);
        waitFor(() -> c.subState == 1 && c.actionMode == 0 && c.panelSlide == 0, 3000);
        tap(DOWN, group);
        tap(FIVE);
        waitFor(() -> c.actionMode == 3 && c.panelSlide == 0, 3000);
        tap(DOWN, action);
        tap(FIVE);
    }

    /** Backs out of the city menus to the world map with the right soft key. */
    static void toMap() {
        // Open messages are closed with 5; otherwise the right soft key backs out one level until
        // the plain map shows.
        while (c.screenState != 2 || c.subState != 0 || c.messageActive) {
            if (c.messageActive) {
                tap(FIVE);
                continue;
            }
            // Never presses while the city panel is still sliding.
            waitFor(() -> c.subState != 1 || c.panelSlide == 0, 3000);
            if (c.subState != 0) {
                tap(SOFT_RIGHT);
            }
        }
    }

    /** Right soft key on the map and 确定: the rulers act; returns the month's report. */
    static String endMonth() {
        toMap();
        tap(SOFT_RIGHT);
        tap(FIVE);
        String report = message();
        // The report can close before the month has finished, so this waits for subState 0.
        waitFor(() -> c.subState == 0, 5000);
        return report;
    }

    /** Walks the map cursor to a tile. */
    static void walk(int x, int y) {
        // Moves x first, then y, one tap per tile.
        while (c.cursorX != x) {
            tap(c.cursorX < x ? RIGHT : LEFT);
        }
        while (c.cursorY != y) {
            tap(c.cursorY < y ? DOWN : UP);
        }
    }
}
