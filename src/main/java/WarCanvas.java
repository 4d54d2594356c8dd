/*
 * Runs the whole turn-based strategy game on one full-screen canvas. The constructor starts a
 * thread whose run loop repaints about every 120 ms, and each paint dispatches first on
 * screenState (splash, main menu, world map, battle) and then on subState. Input reaches the
 * screens through keyPressed, which sets the shared pendingKey; screens reset it to the no-key
 * value 8888 with clearKey. Cities live in cityTable rows filled by initCities and generals in
 * unitTable rows read by loadMap. Battles turn the chosen generals' soldier lots into combatUnits,
 * which stepBattle simulates. Progress is saved to and loaded from a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class WarCanvas extends FullCanvas implements Runnable {

    /**
     * Points at the most recently built canvas; the constructor assigns it before it starts the
     * game thread.
     */
    public static WarCanvas instance = null;
    /**
     * Drawable area in pixels. The constructor fixes both at 128, and drawScreen paints white over
     * anything to the right of or below it, up to 176x208.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Whole 16-pixel tiles that fit across and down the view, so 8 and 8 for a 128-pixel screen.
     * drawWorld draws two more of each so scrolling leaves no gap.
     */
    public static int visibleCols;
    public static int visibleRows;
    /**
     * How close, in tiles, the cursor may get to the view's edge before the camera follows.
     * loadMap places the camera this far plus one up and left of the cursor, and scrollRegion
     * compares against it.
     */
    public static int cityMarginX;
    public static int cityMarginY;
    /**
     * Loop flag for the game thread. The last main menu entry clears it; run then leaves its loop
     * and asks the midlet to destroy itself.
     */
    public static boolean running;
    int idx;
    int idx2;
    int tmp;
    int tmpValue;
    int tmpIndex;
    int tmpValue2;
    Image logoImage;
    Image groundTile;
    Image overlayTile;
    Image turnImage;
    Image spareImage;
    Image numberImage;
    Image nameImage;
    Image extraImage;
    Image cachedImage;
    Image pendingImage;
    Image reserveImage;
    Image titleImage;
    Image[] menuImages = new Image[2];
    Image headImage;
    Image turnImage3;
    Image[] soldierImages = new Image[3];
    Image battleExtraImage;
    Image standbyImage;
    Image leftoverImage;
    Image idleImage;
    /**
     * screenState picks the top-level screen drawn by drawScreen: 0 splash, 1 main menu, 2 world,
     * 3 battle. subState is the step within that screen, and each draw method advances it.
     */
    int screenState;
    int subState;
    /**
     * While true, the roaming step of drawGame skips scrolling and the soft-key handling.
     */
    boolean showCityPanel = false;
    /**
     * Set by showMessage. While it is true, drawScreen hides the pressed key from the screen
     * underneath and hands it to the message box instead.
     */
    boolean messageActive = false;
    /**
     * Latest key code from keyPressed, already mapped onto the KEY_ constants; 8888 means no key
     * is waiting. On the map, arrow keys stay set until keyReleased clears them, so holding one
     * keeps the cursor walking.
     */
    int pendingKey = 0;
    int unusedCounter = 0;
    /**
     * The negative codes are the arrow, fire and soft keys as the canvas reports them; KEY_5 and
     * KEY_POUND are the character codes of '5' and '#'. keyPressed maps the 2/4/6/8 digit keys
     * onto the arrows and maps fire onto KEY_5.
     */
    public static final byte KEY_UP = -1;
    public static final byte KEY_DOWN = -2;
    public static final byte KEY_LEFT = -3;
    public static final byte KEY_RIGHT = -4;
    public static final byte KEY_SOFT_LEFT = -6;
    public static final byte KEY_SOFT_RIGHT = -7;
    public static final byte KEY_FIRE = -5;
    public static final byte KEY_UP_ALT = -1;
    public static final byte KEY_5 = 53;
    public static final byte KEY_POUND = 35;
    /**
     * Graphics anchor masks: 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 17 is TOP|HCENTER.
     */
    public static final byte ANCHOR_TOP_LEFT = 20;
    public static final byte ANCHOR_BOTTOM_LEFT = 36;
    public static final byte ANCHOR_TOP_HCENTER = 17;
    /**
     * Help text. '\n' forces a line break; '&' is not drawn and restarts the per-line character
     * count (see drawWrappedText).
     */
    static final String introText = "\u6e38\u620f\u7b80\u4ecb\n\u672c\u6e38\u620f\u4e3a\u5927\u578b\u6a21\u62df\u7b56\u7565\u7c7b\u6e38\u620f,\u6e38\u620f\u6545\u4e8b\u4ee5\u81ea\u9009\u79cd\u65cf\u65b9\u5f0f\u5f00\u59cb\u7cfb\u5217\u52c7\u58eb\u5386\u9669,\u73a9\u5bb6\u4ece\u5f00\u59cb\u4ec5\u4ec5\u662f\u4e2a\u62e5\u6709\u6570\u4e2a\u6709\u9650\u57ce\u6c60\u7684\u57ce\u4e3b,\u5728\u7ecf\u5386\u5f88\u591a\u6218\u4e89\u540e,\u4e0d\u65ad\u5efa\u7acb\u6218\u529f\u6210\u957f\u4e3a\u4e00\u65b9\u9738\u4e3b,\u6700\u7ec8\u6d88\u706d\u5176\u4ed6\u79cd\u65cf,\u800c\u6210\u4e3a\u9b54\u517d\u5927\u9646\u7684\u7edf\u6cbb\u8005.\u6e38\u620f\u8fdb\u7a0b\u7ed3\u5408\u519b\u4e8b\u6218\u4e89\u548c\u5185\u653f\u5efa\u8bbe,\u4f7f\u5f97\u6e38\u620f\u73a9\u5bb6\u5728\u6e38\u620f\u65f6\u4e0d\u4ec5\u8981\u5173\u6ce8\u5185\u653f,\u6cbb\u7406\u56fd\u5bb6,\u4f7f\u56fd\u5bb6\u5f3a\u5927;\u8fd8\u9700\u8981\u7ecf\u5e38\u51fa\u5f81\u6765\u83b7\u53d6\u571f\u5730,\u6269\u5f20\u81ea\u5df1\u7684\u52bf\u529b\u8303\u56f4,\u589e\u52a0\u4e86\u6e38\u620f\u7684\u53ef\u73a9\u6027.\n\u64cd\u4f5c\u8bf4\u660e\n\u65b9\u5411\u6309\u952e/\n\u6570\u5b57\u952e2/4&/6/8\uff1a\n\u57ce\u9547\u9009\u62e9/\n\u63a7\u5236\u83dc\u5355\u9009\u9879\n\u5de6\u8f6f\u5065\uff1a\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u5065\uff1a\n\u8fd4\u56de/\u7ed3\u675f\u56de\u5408\n\u6570\u5b57\u952e5\uff1a\u786e\u5b9a\n";
    static final String aboutText = "\u6e38\u620f\u5173\u4e8e\n\u6e38\u620f-\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u793a\u4f8b\u79d1\u6280\u6709\u9650\u516c\u53f8\n\u5ba2\u670d\u7535\u8bdd\uff1a\n10000&000000\n\u90ae\u7bb1\uff1a\nsupport@\nstudio.&example";
    static final String storyText = "\u5728\u9057\u5931\u4e16\u754c\u91cc,\u53e4\u8001\u7684\u9b54\u517d\u5927\u9646\u56e0\u4e3a\u56fd\u738b\u7a81\u7136\u53bb\u4e16,\u7fa4\u9f99\u65e0\u9996,\u4f17\u79cd\u65cf\u95f4\u53c8\u5f00\u59cb\u4e86\u65b0\u7684\u6218\u4e89.\u6570\u767e\u5e74\u95f4,\u4eba\u65cf\u3001\u9b54\u65cf\u3001\u7cbe\u7075\u65cf\u3001\u4ea1\u7075\u65cf\u4e92\u76f8\u95f4\u4e3a\u4e89\u593a\u9b54\u517d\u5927\u9646\u7edf\u6cbb\u6743\u800c\u5c61\u5c61\u6df7\u6218,\u7531\u4e8e\u5f7c\u6b64\u52bf\u529b\u5747\u8861,\u9b54\u517d\u5927\u9646\u9677\u5165\u6218\u4e89\u50f5\u6301\u72b6\u6001.\u4f46\u5728\u8fd9\u4e2a\u65f6\u671f,\u5404\u4e2a\u79cd\u65cf\u738b\u56fd\u90fd\u5728\u6697\u4e2d\u9646\u7eed\u5efa\u8bbe\u5185\u653f\u53d1\u5c55\u7ecf\u6d4e\u79ef\u805a\u519b\u529b,\u4e3a\u5373\u5c06\u5230\u6765\u7684\u6218\u4e89\u4f5c\u597d\u51c6\u5907";
    byte spareByte = 0;
    byte spareState = 0;
    byte[][] mapDataUnused;
    byte[][] bkTilesUnused;
    short mapWidth = 0;
    short mapHeight = 0;
    /**
     * Per-cell map layers read by loadMap and indexed [x][y]: a tile index into bk1.png, a city id
     * (0 for none), and an overlay index into bk2.png (negative for none). initCities sets all
     * three to null, which makes the next loadMap read the map file again.
     */
    byte[][] mapTiles = null;
    byte[][] mapCities = null;
    byte[][] mapOverlay = null;
    byte[] scratchBytes = new byte[5];
    byte placeholderByte;
    short unusedShort = 0;
    byte spareMode;
    /**
     * Width of the tile sheets in tiles; tile index n is cut from column n % 8, row n / 8.
     */
    int tilesPerRow = 8;
    /**
     * One row of 15 bytes per general, as read from the map file, with the name in unitNames at
     * the same index. Column 13 is the home city and 14 the status: -2 ready, -1 left out of city
     * lists, 0 or more hidden until that month, or an order code minus 50 while an order is
     * pending. Columns 8 to 10 hold soldier lots of 100 per kind, 1 current stamina with 0 its
     * maximum, and 2 magic points.
     */
    byte[][] unitTable;
    String[] unitNames;
    /**
     * Faction 0 to 4 that the player rules, compared with cityTable column 4. Defeat sets it to 5
     * so that endingTexts[5] is shown.
     */
    int playerFaction = 0;
    /**
     * Cursor cell on the map. cameraX/cameraY hold the map cell drawn one tile left of and above
     * the screen.
     */
    short cursorX = 0;
    short cursorY = 0;
    /**
     * selectedCity is the city under the cursor, or the target being picked. activeCity is the
     * city whose generals are listed and which issues the order.
     */
    byte selectedCity = 0;
    byte activeCity = 0;
    /**
     * Cursor position saved when target picking begins; returnToCityMenu restores it.
     */
    short savedCursorX = 0;
    short savedCursorY = 0;
    /**
     * Pixel offset within the current one-tile step. updateScroll moves it 8 pixels per frame and
     * resets it to 0 when the step lands.
     */
    byte scrollOffsetX = 0;
    byte scrollOffsetY = 0;
    /**
     * moveState is 1 when idle and 2 while a step animates. scrollDir is 1 down, 2 up, 3 right, 4
     * left. moveStep counts the two 8-pixel frames of a step.
     */
    byte moveState = 1;
    byte scrollDir = 4;
    byte moveStep = 0;
    /**
     * Months elapsed. drawCityPanel shows it as year 130 + turnCount / 12 and month turnCount % 12
     * + 1.
     */
    short turnCount;
    /**
     * Rows 1 to 20 are cities; row 0 is never filled. Columns 0 to 3 are the values shown beside
     * cityStatLabels 0 to 3, 4 the owning faction (-1 for none), 5 to 8 neighbouring city ids (-1
     * for none), 9 gold and 10 food.
     */
    short[][] cityTable = new short[21][11];
    String[] cityNames = new String[21];
    long tmpLong = 0L;
    int spareCount = 0;
    int spareTotal = 0;
    /**
     * frameStart marks the end of the last sleep; run subtracts the time used since then from 120
     * ms to get frameSleep.
     */
    long frameStart;
    long frameSleep = 0L;
    boolean unusedFlag = false;
    int savedKey;
    /**
     * Timer and frame counter shared by several screens: splash timing, the menu slide-in, the
     * ruler list and its confirm box, the fades in drawMessage, and the one-second turn step.
     */
    long animTimeStamp;
    byte animFrame = 0;
    /**
     * x position of a sliding main-menu item on each of its first eight frames. It ends at 45,
     * where items rest (drawn at 42 after the -3).
     */
    byte[] menuOffsets = {125, 109, 81, 58, 35, 38, 40, 45};
    boolean savedVisibility = false;
    int spareValue = 0;
    /**
     * hideNotify clears this flag and stores its old value in savedVisibility; showNotify puts
     * that value back.
     */
    public boolean visibleFlag = true;
    byte hiddenFlag = 0;
    byte menuIndex = 0;
    String[] mainMenuItems = {"\u65b0\u7684\u6218\u4e89", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    String currentItem;
    /**
     * Per faction: the starting cursor x and y, and the overlay tile that flags a city as owned by
     * that faction. setCityOwner writes that tile and findCityOwnerIdx reads it back.
     */
    byte[][] playerStartPos = {
            {6, 5, 10},
            {25, 10, 11},
            {21, 18, 13},
            {11, 13, 14},
            {3, 20, 15}
    };
    /**
     * Cities each faction owns at the start. initCities gives factions 0 to 4 exactly 3, 1, 2, 2
     * and 1 cities.
     */
    byte[] rulerCityCounts = {3, 1, 2, 2, 1};
    String[] rulerNames = {
            "\u4e07\u517d\u4e4b\u738b",
            "\u7f57\u9a6c\u5927\u5e1d",
            "\u6b7b\u4ea1\u9b54\u738b",
            "\u7cbe\u7075\u5973\u738b",
            "\u73ab\u7470\u5973\u738b"
    };
    /**
     * confirmChoice is the highlighted button of drawConfirm (0 the first, 1 the second).
     * confirmShown must be set to true before drawConfirm draws anything.
     */
    byte confirmChoice = 0;
    boolean confirmShown = false;
    /**
     * menuTimer is the upward scroll of drawMessage in pixels. Both fields go back to 0 when the
     * text is closed.
     */
    int messageLines = 0;
    int menuTimer = 0;
    int spareTimer = 0;
    /**
     * panelSlide is the slide step of menus and panels, in 8- or 12-pixel units; in the loading
     * steps it also serves as an already-loaded flag. turnPhase is the faction whose turn is being
     * processed; it runs from -1 up past 4.
     */
    byte panelSlide = 0;
    byte turnPhase = 0;
    /**
     * Entries 0 to 4 are the victory texts of each faction; entry 5 is the defeat text.
     */
    String[] endingTexts = {
            "\u7531\u4e8e\u5404\u9886\u4e3b\u4eec\u7684\u91ce\u5fc3\u4f7f\u5f97\u8d6b\u62c9\u514b\u5e1d\u56fd\u6e10\u6e10\u56db\u5206\u4e94\u88c2\uff0c\u4f5c\u4e3a\u8d6b\u62c9\u514b\u5e1d\u56fd\u7684\u6b63\u7edf\u7ee7\u627f\u4eba\uff0c\u8d6b\u62c9\u514b\u738b\u6700\u7ec8\u51ed\u501f\u81ea\u5df1\u7684\u52aa\u529b\u593a\u56de\u4e86\u5e94\u6709\u7684\u6743\u5229\uff01\n",
            "\u4ece\u9ed1\u9053\u5c71\u8d3c\u8d77\u5bb6\u7684\u9ed1\u98ce\u9886\u4e3b\u7ecf\u8fc7\u4e0d\u65ad\u5730\u52aa\u529b\u594b\u6597\uff0c\u6700\u7ec8\u6253\u4e0b\u4e86\u81ea\u5df1\u7684\u6c5f\u5c71\uff0c\u7edf\u4e00\u4e86\u5854\u5229\u65af\u8482\u5c9b\uff0c\u6210\u4e3a\u4e86\u5386\u53f2\u4e0a\u7684\u4f20\u5947\u4eba\u7269\n",
            "\u7687\u5ba4\u51fa\u8eab\u7684\u8d6b\u8fea\u4eb2\u738b\u59cb\u7ec8\u8ba4\u4e3a\u53ea\u6709\u81ea\u5df1\u624d\u6709\u8d44\u683c\u6210\u4e3a\u8d6b\u62c9\u514b\u5e1d\u56fd\u771f\u6b63\u7edf\u6cbb\u8005\uff0c\u6700\u7ec8\u4ed6\u7528\u5b9e\u529b\u8bc1\u660e\u4e86\u4e00\u5207\n",
            "\u94a2\u94c1\u516c\u7235\u4e0d\u613f\u5c48\u5c45\u4eba\u4e0b\u5f53\u4e00\u540d\u5c06\u519b\uff0c\u51ed\u7740\u81ea\u5df1\u7684\u91ce\u5fc3\u548c\u5f3a\u5927\u7684\u529b\u91cf\uff0c\u4ed6\u541e\u5e76\u4e86\u5404\u6d3e\u52bf\u529b\uff0c\u6700\u7ec8\u7edf\u4e00\u4e86\u5854\u5229\u65af\u8482\u5c9b\n",
            "\u4ece\u5c0f\u63a5\u53d7\u4e25\u683c\u8bad\u7ec3\u7684\u73ab\u7470\u5973\u738b\u5c55\u793a\u4e86\u81ea\u5df1\u5f3a\u5927\u7684\u5b9e\u529b\uff0c\u5854\u5229\u65af\u8482\u5c9b\u4e0a\u7b2c\u4e00\u4f4d\u5973\u6027\u7edf\u6cbb\u8005\u8bde\u751f\u4e86\uff0c\u5979\u8c31\u5199\u4e86\u5854\u5229\u65af\u8482\u5386\u53f2\u65b0\u7684\u7bc7\u7ae0\n",
            "\u5728\u60e8\u70c8\u7684\u6218\u4e89\u4e2d\uff0c\u4f60\u6700\u7ec8\u5931\u8d25\u4e86\uff0c\u8bf7\u4e0d\u8981\u6cc4\u6c14\uff0c\u518d\u6765\u4e00\u6b21\uff01"};
    /**
     * The two cities of an AI attack on the player, kept so the defence selection can call
     * beginBattle with them.
     */
    byte attackerCity;
    byte defenderCity;
    public Random random = new Random();
    /**
     * Column headers of the general list. Entry 0 heads the name column and entries 1 to 10 head
     * unitTable columns 1 to 10; drawTrade also uses entries 8 to 10 to label the three soldier
     * kinds.
     */
    String[] statLabels = {"\u5c06\u9886", "\u4f53\u529b", "\u9b54\u529b", "\u6b66\u529b", "\u667a\u529b", "\u9b45\u529b", "\u9b54\u6cd5", "\u7b49\u7ea7", "\u67aa\u5175", "\u5251\u58eb", "\u5c04\u624b"};
    /**
     * statPage chooses the pair of unitTable columns the list shows (statPage + 1 and + 2, for
     * statPage 0 to 8). armyScroll is the first general listed and armySelect the highlighted row
     * (0 to 3).
     */
    byte statPage = 0;
    byte armyScroll = 0;
    byte armySelect = 0;
    /**
     * Up to five generals chosen for an order or a battle, with -1 in empty slots. Orders for a
     * single general use slot 0 only.
     */
    byte[] selectedUnits = new byte[5];
    /**
     * Monthly report text; applyResults appends to it and it is shown with the new month's
     * message.
     */
    String turnReport = "";
    /**
     * Orders are coded as cityMenuIdx * 10 + cityActionIdx over these lists, giving 0-2, 10-12,
     * 20-23 and 30-31.
     */
    String[] cityMenuItems = {"\u5efa\u8bbe", "\u519b\u4e8b", "\u5c06\u9886", "\u884c\u4f1a"};
    String[] cityStatLabels = {"\u519c\u4e1a", "\u5546\u4e1a", "\u4eba\u53e3", "\u6c11\u5fe0", "\u6b66\u5c06", "\u58eb\u5175"};
    String[][] cityActionItems = {
            {"\u519c\u4e1a", "\u5546\u4e1a", "\u6551\u6d4e"},
            {"\u5f81\u5175", "\u51fa\u5f81", "\u5206\u914d"},
            {"\u4efb\u547d", "\u641c\u7d22", "\u4f11\u6574", "\u79fb\u52a8"},
            {"\u4e70\u7cae", "\u5356\u7cae"}
    };
    /**
     * Hint line shown under the order list, one per entry of cityActionItems.
     */
    String[][] cityActionHints = {
            {"\u53ef\u589e\u52a0\u7cae\u98df\u6536\u5165", "\u53ef\u589e\u52a0\u91d1\u5e01\u6536\u5165", "\u53ef\u589e\u52a0\u6c11\u5fe0"},
            {"\u5f81\u96c6\u58eb\u5175", "\u653b\u6253\u5bf9\u65b9\u57ce\u6c60", "\u91cd\u65b0\u5206\u914d\u58eb\u5175"},
            {"\u4efb\u547d\u57ce\u4e3b", "\u5bfb\u627e\u8be5\u57ce\u6b66\u5c06", "\u6062\u590d\u4f53\u529b\u548c\u9b54\u529b", "\u5728\u5df1\u65b9\u57ce\u6c60\u4e4b\u95f4\u79fb\u52a8"},
            {"\u7528\u91d1\u5e01\u6362\u7cae\u98df", "\u7528\u7cae\u98df\u6362\u91d1\u5e01"}
    };
    byte cityMenuIdx = 0;
    byte cityActionIdx = 0;
    byte savedCityMenuIdx = 0;
    byte savedCityActionIdx = 0;
    /**
     * Step of the city screen: 0 city menu sliding in, 1 leaving for the map, 2 opening the order
     * list, 3 order list. While an order's dialog runs it holds that order's code (10, 11, 12, 23,
     * 30 or 31).
     */
    byte actionMode = 0;
    /**
     * Step of the soldier orders: 0 buying soldier lots, 1 picking a general, 2 moving lots
     * between the city's stock and that general.
     */
    byte tradeKind;
    /**
     * Soldier lots per city and kind that have been bought but not yet given to a general.
     */
    byte[][] tradeStock = new byte[21][3];
    byte tradeIndex;
    /**
     * Number of 100-food lots in the buy or sell dialog.
     */
    int tradeAmount = 0;
    int cameraX = 0;
    int savedCameraX;
    int cameraY = 0;
    int savedCameraY;
    /**
     * Scratch cell coordinates for the tile loop in drawTiles; findCityPos and drawUnits also use
     * them.
     */
    short tileX;
    short tileY;
    short tileDrawX = 0;
    short tileDrawY = 0;
    int tileCol;
    int tileRow;
    /**
     * Camera cell range drawn this frame: viewStart is the camera cell and maxTile lies two cells
     * past the visible count. scrollX/scrollY are the pixel origin of the first tile drawn.
     */
    short viewStartX;
    short viewStartY;
    short maxTileX;
    short maxTileY;
    short scrollX;
    short scrollY;
    byte spareIndex = 0;
    /**
     * cityPanelState is 0 hidden, 1 sliding in, 2 sliding out, 3 shown. cityPanelAnim counts the
     * 5-pixel steps the panel sits above its resting place.
     */
    byte cityPanelState = 0;
    byte cityPanelAnim = 0;
    /**
     * Frame 0 to 3 of the turn.png cursor strip, advanced by drawTurnAnim. Its parity also makes
     * the city ring pulse.
     */
    byte spriteFrame = 0;
    int drawX;
    int drawY;
    int spareOffset;
    byte spareLeft = 0;
    byte spareRight = 0;
    /**
     * findCityPos leaves the map cell of a city id here.
     */
    byte cityCol;
    byte cityRow;
    byte systemMenuIndex = 0;
    String[] systemMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    /**
     * Battle line-ups of five general indices each, -1 for an empty slot. beginBattle may swap the
     * two arrays so that leftArmy always holds the attacker and armyTmp the player's generals.
     */
    byte[] leftArmy = new byte[5];
    byte[] rightArmy = new byte[5];
    byte[] armyTmp;
    byte armySide = 0;
    /**
     * One row per sprite pose, indexed by kind * 2, plus 1 in the attack pose and plus 6 for the
     * right army. Each pair is (x offset into the soldier strip, frame width); the frame shown is
     * the tick modulo the number of pairs.
     */
    short[][] spriteOffsets = {
            {0, 21, 21, 22},
            {43, 24},
            {0, 20, 20, 22},
            {44, 27},
            {25, 19},
            {0, 25},
            {113, 21, 91, 22},
            {67, 24},
            {122, 20, 100, 22},
            {71, 29},
            {44, 19},
            {63, 25}
    };
    /**
     * Per soldier kind: move step in pixels, attack cooldown in frames, hit points, horizontal and
     * vertical reach, and damage per hit. Example: a kind-1 hit does 15, so a kind-0 soldier with
     * 70 hit points falls after five hits.
     */
    byte[][] unitStats = {
            {2, 3, 70, 20, 15, 10},
            {1, 5, 100, 20, 15, 15},
            {1, 3, 40, 80, 80, 4}
    };
    /**
     * Battle slots 0 to 23, each holding [kind, x, y, hit points, cooldown]. Zero hit points marks
     * an empty or dead slot; a cooldown of 100 flags a hit for the one frame in which it is drawn.
     */
    short[][] combatUnits = new short[24][5];
    /**
     * unitSlot is the player's highlighted general in the line-up; armyIndex is the opponent's
     * general now fighting.
     */
    byte unitSlot = 0;
    byte armyIndex = 0;
    /**
     * Starting x,y for each combat slot: slots 0-11 are on the left, 12-23 on the right.
     */
    short[][] unitSpawnPos = {
            {5, 48}, {7, 66}, {5, 84}, {7, 102},
            {34, 45}, {36, 63}, {34, 81}, {36, 99},
            {56, 48}, {58, 66}, {56, 84}, {58, 102},
            {104, 48}, {102, 66}, {104, 84}, {102, 102},
            {97, 45}, {99, 63}, {97, 81}, {99, 99},
            {104, 48}, {102, 66}, {104, 84}, {102, 102}
    };
    /**
     * 1 while the simulation runs, 0 while the pause menu is shown.
     */
    byte combatRunning = 0;
    /**
     * Skill animation table with five rows for each value of unitTable column 12. drawUnits picks
     * row (stage - target) % 5 + column 12 * 5.
     */
    short[][] attackPattern = {
            {-41, -56, 0, -5, 23, 23}, {-64, -55, -1, -4, 21, 24}, {-41, -56, 0, -5, 23, 23}, {-64, -55, -1, -4, 21, 24},
            {-85, -51, 0, 0, 23, 28}, {-108, -60, 0, 0, 28, 26}, {-107, -32, 1, 1, 30, 28}, {-106, 0, 2, 2, 32, 32},
            {-107, -32, 1, 1, 30, 28}, {-108, -60, 0, 0, 28, 26}, {-152, -79, 0, 0, 16, 33}, {0, -56, 0, 0, 38, 20},
            {-152, -79, 0, 0, 16, 33}, {0, -56, 0, 0, 38, 20}, {-75, -79, 0, 0, 34, 33}, {-138, -27, 0, 0, 30, 20},
            {-138, -12, 0, 0, 30, 35}, {-138, 0, 0, 0, 30, 47}, {-138, -12, 0, 0, 30, 35}, {-138, -27, 0, 0, 30, 20},
            {-138, -52, 0, -4, 30, 31}, {-138, -52, 0, -4, 30, 31}, {-138, -52, 0, -4, 30, 31},
            {-41, -84, -4, -5, 38, 33}, {-5, -83, -1, -6, 33, 35},
            {-107, -119, 4, -30, 7, 8}, {-119, -110, 0, -23, 16, 16}, {-119, -102, 0, -15, 16, 16},
            {-136, -87, 0, -7, 16, 31}, {-136, -80, 0, 0, 16, 31}
    };
    byte combatChoice = 0;
    byte combatAiFlag = 0;
    /**
     * Set to 1 when the player orders that soldier kind to advance; while it is 0 the player's
     * soldiers of that kind stand still.
     */
    byte[] combatSkill = new byte[3];
    /**
     * combatStage is -2 when idle (the AI may start a skill) and 0 to 11 while a skill's frames
     * play. combatSide is the side that cast it.
     */
    byte combatStage = -1;
    byte combatSide = -1;
    String[] combatMenuItems = {"\u8fd4\u56de\u6218\u573a", "\u67aa\u5175\u51b2\u950b", "\u5251\u58eb\u51b2\u950b", "\u5c04\u624b\u51b2\u950b", "\u9b54\u6cd5\u6280\u80fd"};
    /**
     * General whose skill stats (columns 6 and 12) apply to the running skill.
     */
    byte combatUnit = 0;
    int combatTick = 0;
    /**
     * Damage numbers shown for each side. Entry 0 takes this frame's losses and drawUnits shifts
     * older values down to entry 2.
     */
    int[] combatDamageLeft = new int[3];
    int[] combatDamageRight = new int[3];
    byte spareSide = 0;
    /**
     * Marks slots already painted in this frame's pass, which sorts soldiers by y.
     */
    short[] combatUnitDrawn = new short[24];
    short[][] combatTargets = {
            {32, 99}, {34, 134}, {85, 113}, {126, 106}, {23, 146}, {67, 161}, {125, 164}, {135, 150}
    };
    /**
     * Progress 0 to 14 of fadeTransition; it goes back to 0 when a fade finishes.
     */
    int fadeStep = 0;
    /**
     * Groups of rectangles stored as x, y, width, height quadruples; drawPixelMap draws group i in
     * pixelMapColors[i].
     */
    short[][] pixelMapRects = {
            {0, 0, 176, 2, 0, 0, 2, 208, 174, 0, 2, 208, 0, 207, 176, 2},
            {3, 1, 170, 1, 2, 2, 1, 1, 1, 3, 1, 203, 2, 206, 1, 1, 3, 207, 170, 1, 173, 206, 1, 1, 173, 2, 1, 203},
            {4, 2, 168, 1, 3, 3, 1, 1, 2, 4, 1, 201, 3, 205, 1, 1, 4, 206, 168, 1, 172, 205, 1, 1, 172, 4, 1, 201},
            {4, 3, 168, 2, 3, 4, 2, 201, 4, 204, 168, 2, 171, 4, 2, 201, 5, 5, 1, 1, 5, 203, 1, 1, 170, 203, 1, 1, 170, 5, 1, 1},
            {6, 5, 164, 5, 5, 6, 5, 197, 166, 6, 5, 197, 6, 198, 164, 6, 10, 10, 1, 1, 10, 197, 1, 1, 165, 197, 1, 1, 165, 10, 1, 1},
            {10, 11, 2, 186, 11, 196, 154, 2, 164, 11, 2, 186, 11, 10, 154, 2, 12, 12, 1, 1, 12, 195, 1, 1, 163, 195, 1, 1, 163, 12, 1, 1},
    };
    int[] pixelMapColors = {0, 11384493, 3550465, 8547885, 5655829, 4076800};
    byte spareColumn;
    byte spareRow;
    /**
     * Last cell triple read by loadMap, reused when a run repeats it.
     */
    byte[] chunkBuffer = new byte[3];
    /**
     * Pending message text. showMessage appends to it, so several messages in one frame are shown
     * one after another; messageScroll is the line now shown.
     */
    String messageText = "";
    int messageScroll;
    int messageMode;
    /**
     * Characters per line in drawMessageBox.
     */
    public static int messageCharsPerLine = 9;

    void initHook() {
    }

    /**
     * Resets city rows 1 to 20 to their starting values, owners, neighbours, gold and food, sets
     * the month counter to 0, and drops the map arrays so the next loadMap reloads the map and the
     * generals. Example, row 1: owner 0, neighbours 6 and 2 in columns 6 and 8, gold 300, food
     * 500.
     */
    void initCities() {
        int cityId1 = 1;
        cityTable[cityId1][0] = 800;
        cityTable[cityId1][1] = 1000;
        cityTable[cityId1][2] = 1000;
        cityTable[cityId1][3] = 800;
        cityTable[cityId1][4] = 0;
        cityTable[cityId1][5] = -1;
        cityTable[cityId1][6] = 6;
        cityTable[cityId1][7] = -1;
        cityTable[cityId1][8] = 2;
        cityTable[cityId1][9] = 300;
        cityTable[cityId1][10] = 500;
        cityNames[cityId1] = "\u5361\u65af\u7f57";
        int cityId2 = 2;
        cityTable[cityId2][0] = 810;
        cityTable[cityId2][1] = 1000;
        cityTable[cityId2][2] = 1000;
        cityTable[cityId2][3] = 800;
        cityTable[cityId2][4] = 0;
        cityTable[cityId2][5] = -1;
        cityTable[cityId2][6] = -1;
        cityTable[cityId2][7] = 1;
        cityTable[cityId2][8] = 3;
        cityTable[cityId2][9] = 310;
        cityTable[cityId2][10] = 400;
        cityNames[cityId2] = "\u5929\u4f7f\u4e4b\u57ce";
        int cityId3 = 3;
        cityTable[cityId3][0] = 900;
        cityTable[cityId3][1] = 800;
        cityTable[cityId3][2] = 1000;
        cityTable[cityId3][3] = 500;
        cityTable[cityId3][4] = -1;
        cityTable[cityId3][5] = -1;
        cityTable[cityId3][6] = 8;
        cityTable[cityId3][7] = 2;
        cityTable[cityId3][8] = -1;
        cityTable[cityId3][9] = 400;
        cityTable[cityId3][10] = 400;
        cityNames[cityId3] = "\u9053\u6797\u683c";
        int cityId4 = 4;
        cityTable[cityId4][0] = 700;
        cityTable[cityId4][1] = 600;
        cityTable[cityId4][2] = 1000;
        cityTable[cityId4][3] = 500;
        cityTable[cityId4][4] = -1;
        cityTable[cityId4][5] = -1;
        cityTable[cityId4][6] = 12;
        cityTable[cityId4][7] = 8;
        cityTable[cityId4][8] = 13;
        cityTable[cityId4][9] = 250;
        cityTable[cityId4][10] = 500;
        cityNames[cityId4] = "\u5361\u7eb3";
        int cityId5 = 5;
        cityTable[cityId5][0] = 800;
        cityTable[cityId5][1] = 500;
        cityTable[cityId5][2] = 1000;
        cityTable[cityId5][3] = 500;
        cityTable[cityId5][4] = -1;
        cityTable[cityId5][5] = -1;
        cityTable[cityId5][6] = 13;
        cityTable[cityId5][7] = -1;
        cityTable[cityId5][8] = -1;
        cityTable[cityId5][9] = 500;
        cityTable[cityId5][10] = 500;
        cityNames[cityId5] = "\u6000\u7279";
        int cityId6 = 6;
        cityTable[cityId6][0] = 900;
        cityTable[cityId6][1] = 900;
        cityTable[cityId6][2] = 1000;
        cityTable[cityId6][3] = 500;
        cityTable[cityId6][4] = 0;
        cityTable[cityId6][5] = 1;
        cityTable[cityId6][6] = -1;
        cityTable[cityId6][7] = -1;
        cityTable[cityId6][8] = 7;
        cityTable[cityId6][9] = 300;
        cityTable[cityId6][10] = 500;
        cityNames[cityId6] = "\u94a2\u5792";
        int cityId7 = 7;
        cityTable[cityId7][0] = 400;
        cityTable[cityId7][1] = 300;
        cityTable[cityId7][2] = 1000;
        cityTable[cityId7][3] = 500;
        cityTable[cityId7][4] = -1;
        cityTable[cityId7][5] = -1;
        cityTable[cityId7][6] = 9;
        cityTable[cityId7][7] = 6;
        cityTable[cityId7][8] = -1;
        cityTable[cityId7][9] = 200;
        cityTable[cityId7][10] = 350;
        cityNames[cityId7] = "\u4e9a\u59c6\u7279";
        int cityId8 = 8;
        cityTable[cityId8][0] = 500;
        cityTable[cityId8][1] = 600;
        cityTable[cityId8][2] = 1000;
        cityTable[cityId8][3] = 600;
        cityTable[cityId8][4] = -1;
        cityTable[cityId8][5] = 3;
        cityTable[cityId8][6] = 4;
        cityTable[cityId8][7] = 11;
        cityTable[cityId8][8] = -1;
        cityTable[cityId8][9] = 200;
        cityTable[cityId8][10] = 250;
        cityNames[cityId8] = "\u65af\u7279\u5229\u5fb7";
        int cityId9 = 9;
        cityTable[cityId9][0] = 500;
        cityTable[cityId9][1] = 300;
        cityTable[cityId9][2] = 1000;
        cityTable[cityId9][3] = 500;
        cityTable[cityId9][4] = -1;
        cityTable[cityId9][5] = 7;
        cityTable[cityId9][6] = 15;
        cityTable[cityId9][7] = 10;
        cityTable[cityId9][8] = 17;
        cityTable[cityId9][9] = 300;
        cityTable[cityId9][10] = 300;
        cityNames[cityId9] = "\u79ef\u5c14\u8fbe";
        int cityId10 = 10;
        cityTable[cityId10][0] = 1000;
        cityTable[cityId10][1] = 1000;
        cityTable[cityId10][2] = 1000;
        cityTable[cityId10][3] = 800;
        cityTable[cityId10][4] = 3;
        cityTable[cityId10][5] = 11;
        cityTable[cityId10][6] = 17;
        cityTable[cityId10][7] = 9;
        cityTable[cityId10][8] = 18;
        cityTable[cityId10][9] = 300;
        cityTable[cityId10][10] = 300;
        cityNames[cityId10] = "\u6e7f\u5730\u57ce";
        int cityId11 = 11;
        cityTable[cityId11][0] = 700;
        cityTable[cityId11][1] = 500;
        cityTable[cityId11][2] = 1000;
        cityTable[cityId11][3] = 500;
        cityTable[cityId11][4] = -1;
        cityTable[cityId11][5] = 8;
        cityTable[cityId11][6] = 18;
        cityTable[cityId11][7] = 10;
        cityTable[cityId11][8] = -1;
        cityTable[cityId11][9] = 300;
        cityTable[cityId11][10] = 250;
        cityNames[cityId11] = "\u9ea6\u6070\u7eb3";
        int cityId12 = 12;
        cityTable[cityId12][0] = 600;
        cityTable[cityId12][1] = 300;
        cityTable[cityId12][2] = 1000;
        cityTable[cityId12][3] = 500;
        cityTable[cityId12][4] = -1;
        cityTable[cityId12][5] = 8;
        cityTable[cityId12][6] = 4;
        cityTable[cityId12][7] = 13;
        cityTable[cityId12][8] = -1;
        cityTable[cityId12][9] = 250;
        cityTable[cityId12][10] = 180;
        cityNames[cityId12] = "\u706b\u4e91\u57ce";
        int cityId13 = 13;
        cityTable[cityId13][0] = 900;
        cityTable[cityId13][1] = 1000;
        cityTable[cityId13][2] = 1000;
        cityTable[cityId13][3] = 700;
        cityTable[cityId13][4] = 1;
        cityTable[cityId13][5] = 12;
        cityTable[cityId13][6] = 5;
        cityTable[cityId13][7] = 14;
        cityTable[cityId13][8] = -1;
        cityTable[cityId13][9] = 500;
        cityTable[cityId13][10] = 300;
        cityNames[cityId13] = "\u7c73\u65af\u7279";
        int cityId14 = 14;
        cityTable[cityId14][0] = 800;
        cityTable[cityId14][1] = 600;
        cityTable[cityId14][2] = 1000;
        cityTable[cityId14][3] = 600;
        cityTable[cityId14][4] = -1;
        cityTable[cityId14][5] = 13;
        cityTable[cityId14][6] = 12;
        cityTable[cityId14][7] = 19;
        cityTable[cityId14][8] = -1;
        cityTable[cityId14][9] = 400;
        cityTable[cityId14][10] = 200;
        cityNames[cityId14] = "\u9a91\u9f99\u57ce";
        int cityId15 = 15;
        cityTable[cityId15][0] = 100;
        cityTable[cityId15][1] = 200;
        cityTable[cityId15][2] = 1000;
        cityTable[cityId15][3] = 250;
        cityTable[cityId15][4] = -1;
        cityTable[cityId15][5] = 16;
        cityTable[cityId15][6] = 9;
        cityTable[cityId15][7] = -1;
        cityTable[cityId15][8] = -1;
        cityTable[cityId15][9] = 100;
        cityTable[cityId15][10] = 100;
        cityNames[cityId15] = "\u67af\u57ce";
        int cityId16 = 16;
        cityTable[cityId16][0] = 900;
        cityTable[cityId16][1] = 800;
        cityTable[cityId16][2] = 1000;
        cityTable[cityId16][3] = 900;
        cityTable[cityId16][4] = 4;
        cityTable[cityId16][5] = 15;
        cityTable[cityId16][6] = -1;
        cityTable[cityId16][7] = -1;
        cityTable[cityId16][8] = -1;
        cityTable[cityId16][9] = 300;
        cityTable[cityId16][10] = 240;
        cityNames[cityId16] = "\u7ef4\u514b\u65af";
        int cityId17 = 17;
        cityTable[cityId17][0] = 700;
        cityTable[cityId17][1] = 800;
        cityTable[cityId17][2] = 1000;
        cityTable[cityId17][3] = 760;
        cityTable[cityId17][4] = 3;
        cityTable[cityId17][5] = 10;
        cityTable[cityId17][6] = 18;
        cityTable[cityId17][7] = -1;
        cityTable[cityId17][8] = -1;
        cityTable[cityId17][9] = 350;
        cityTable[cityId17][10] = 280;
        cityNames[cityId17] = "\u51b7\u5f71\u57ce";
        int cityId18 = 18;
        cityTable[cityId18][0] = 800;
        cityTable[cityId18][1] = 800;
        cityTable[cityId18][2] = 1000;
        cityTable[cityId18][3] = 690;
        cityTable[cityId18][4] = 2;
        cityTable[cityId18][5] = 17;
        cityTable[cityId18][6] = 19;
        cityTable[cityId18][7] = 14;
        cityTable[cityId18][8] = 12;
        cityTable[cityId18][9] = 300;
        cityTable[cityId18][10] = 310;
        cityNames[cityId18] = "\u5e93\u5df4";
        int cityId19 = 19;
        cityTable[cityId19][0] = 1000;
        cityTable[cityId19][1] = 1200;
        cityTable[cityId19][2] = 1000;
        cityTable[cityId19][3] = 900;
        cityTable[cityId19][4] = 2;
        cityTable[cityId19][5] = 18;
        cityTable[cityId19][6] = 20;
        cityTable[cityId19][7] = 12;
        cityTable[cityId19][8] = 14;
        cityTable[cityId19][9] = 600;
        cityTable[cityId19][10] = 600;
        cityNames[cityId19] = "\u5bcc\u5c14\u683c";
        int cityId20 = 20;
        cityTable[cityId20][0] = 600;
        cityTable[cityId20][1] = 600;
        cityTable[cityId20][2] = 1000;
        cityTable[cityId20][3] = 100;
        cityTable[cityId20][4] = -1;
        cityTable[cityId20][5] = 19;
        cityTable[cityId20][6] = -1;
        cityTable[cityId20][7] = -1;
        cityTable[cityId20][8] = -1;
        cityTable[cityId20][9] = 300;
        cityTable[cityId20][10] = 450;
        cityNames[cityId20] = "\u8003\u7eb3\u65af\u987f";
        turnCount = 0;
        mapTiles = null;
        mapCities = null;
        mapOverlay = null;
    }

    /**
     * Sets up a 128x128 view with an 8x8 tile grid and 4-tile margins, then starts the game
     * thread. The thread can paint at once, so every field it reads must be set before the start
     * call.
     */
    public WarCanvas() {
        instance = this;
        running = true;
        clearKey();
        cursorX = 3;
        cursorY = 3;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        moveState = 1;
        moveStep = 0;
        screenHeight = 128;
        screenWidth = 128;
        visibleRows = screenHeight / 16;
        visibleCols = screenWidth / 16;
        cityMarginX = 4;
        cityMarginY = 4;
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        drawScreen(g);
    }

    /**
     * Game loop. Each pass draws one frame synchronously, then sleeps whatever is left of a 120 ms
     * budget, or 20 ms if the frame already ran over; a 70 ms frame, for example, sleeps 50 ms.
     * Exceptions are printed and the loop goes on. When running turns false, the midlet is
     * destroyed.
     */
    public void run() {
        initHook();
        screenState = 0;
        subState = 0;
        while (running) {
            try {
                repaint();
                serviceRepaints();
                frameSleep = 120L - (System.currentTimeMillis() - frameStart);
                if (frameSleep <= 0L) {
                    frameSleep = 20L;
                }
                Thread.sleep(frameSleep);
                frameStart = System.currentTimeMillis();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (AppMidlet.instance != null) {
            AppMidlet.instance.destroyApp(true);
        }
    }

    /**
     * Draws one frame: the small system font, the screen named by screenState, then the message
     * box on top. While a message is up, the key is taken away before the screen draws and given
     * back only to the message box, so the screen underneath never reacts to it.
     */
    private void drawScreen(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (messageActive) {
            savedKey = pendingKey;
            clearKey();
        }
        switch (screenState) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawMainMenu(g);
                break;
            case 2:
                drawGame(g);
                break;
            case 3:
                drawBattleScreen(g);
                break;
        }
        if (messageActive) {
            // 8888 means no key was saved, so nothing is given back.
            if (savedKey != 8888) {
                pendingKey = savedKey;
            }
            updateMessage();
            drawMessageBox(g);
            savedKey = 8888;
        }
        // Covers everything to the right of and below the play area, up to 176x208, in white.
        g.setClip(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        g.fillRect(screenWidth, 0, 176, 208);
        g.fillRect(0, screenHeight, 176, 208);
    }

    /**
     * Intro sequence stepped by subState. Two logos are shown for 1.5 s each or until a key is
     * pressed; then a loading frame, the title image load, a title fade in and a fade out on a
     * key. Last comes the main menu sliding in over 13 frames before screenState 1 takes over.
     */
    private void drawSplash(Graphics g) {
        switch (subState) {
            case 0:
                try {
                    if (animFrame == 0) {
                        logoImage = Image.createImage("/logo1.png");
                        animTimeStamp = System.currentTimeMillis();
                        animFrame = 1;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, ANCHOR_TOP_LEFT);
                    // Stays on this logo while less than 1500 ms have passed and no key is
                    // waiting; either condition ends it.
                    if (1500L - (System.currentTimeMillis() - animTimeStamp) > 0L && pendingKey == 8888) {
                        break;
                    }
                    subState++;
                    animFrame = 0;
                    // The key that ended the logo is consumed so it does not also skip the next
                    // step.
                    clearKey();
                } catch (Exception ex) {
                }
                break;
            case 1:
                try {
                    if (animFrame == 0) {
                        logoImage = Image.createImage("/logo2.png");
                        animTimeStamp = System.currentTimeMillis();
                        animFrame = 1;
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, ANCHOR_TOP_LEFT);
                    if (1500L - (System.currentTimeMillis() - animTimeStamp) > 0L && pendingKey == 8888) {
                        break;
                    }
                    subState++;
                    animFrame = 0;
                    clearKey();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 2:
                // The loading text is drawn on this frame and the heavy load runs on the next one,
                // so the text is already on screen while loadTitle works.
                subState++;

                try {
                    logoImage = null;
                    System.gc();
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.drawString("\u6b63\u5728\u8f7d\u5165", screenWidth >> 1, (screenHeight >> 1) - 10, ANCHOR_TOP_HCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 3:
                subState++;

                try {
                    loadTitle();
                    animFrame = 0;
                    clearKey();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 4:
                g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);
                // animFrame 0 fades in (fadeTransition returns true until it is done), 1 waits for
                // a key, and 2 fades out, after which the menu animation starts.
                if (animFrame == 0 && fadeTransition(g, true)) {
                    break;
                }
                if (animFrame == 0) {
                    animFrame = 1;
                    clearKey();
                }
                if (pendingKey != 8888) {
                    animFrame = 2;
                }
                if (animFrame != 2 || fadeTransition(g, false)) {
                    break;
                }
                subState++;
                animFrame = 0;
                titleImage = null;
                clearKey();
                break;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The game-name image moves 5 px per frame from y=-19 for frames 0 to 8, then
                // rests at y=8.
                g.drawImage(nameImage, 12, animFrame < 9 ? -19 + 5 * animFrame : 8, ANCHOR_TOP_LEFT);
                g.setColor(14800005);
                // Item idx starts sliding idx frames late and takes menuOffsets[frame - idx] as
                // its x. Example: at frame 6, item 2 is at menuOffsets[4] - 3 = 32. After eight
                // frames it stays at menuOffsets[7].
                for (idx = mainMenuItems.length - 1; idx >= 0; idx--) {
                    if (animFrame - idx < 0) {
                        continue;
                    }
                    currentItem = mainMenuItems[idx];
                    g.drawString(currentItem, (animFrame - idx < 8 ? menuOffsets[animFrame - idx] : menuOffsets[7]) - 3, 48 + 12 * idx, ANCHOR_TOP_LEFT);
                }
                animFrame++;
                // By frame 12 the last item (index 4) has reached its resting place, so the real
                // menu takes over.
                if (animFrame > 12) {
                    screenState = 1;
                    subState = 0;
                    menuIndex = 0;
                    clearKey();
                }
                break;
        }
    }

    /**
     * Called when the canvas is hidden. It drops the waiting key so nothing fires on return and
     * keeps the visibility flag for showNotify.
     */
    protected void hideNotify() {
        clearKey();
        savedVisibility = visibleFlag;
        visibleFlag = false;
        hiddenFlag = 1;
    }

    protected void showNotify() {
        visibleFlag = savedVisibility;
    }

    /**
     * Main menu and where its entries lead. Step 0 draws and navigates the list, wrapping at both
     * ends, and 5 or the left soft key jumps to subState menuIndex + 1. Step 1 starts a new game
     * through the story (10) and the ruler choice (11); 2 loads a save; 3 and 4 show the help and
     * about texts; 5 ends the run loop.
     */
    private void drawMainMenu(Graphics g) {
        switch (subState) {
            case 0:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(nameImage, 12, 0, ANCHOR_TOP_LEFT);
                g.setColor(14800005);
                for (tmp = 0; tmp < 5; tmp++) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    currentItem = mainMenuItems[tmp];
                    g.drawString(currentItem, menuOffsets[7] - 3, 53 + 12 * tmp, ANCHOR_TOP_LEFT);
                }
                drawTurnAnim(g, 5, 50 + 12 * menuIndex - 5, true);

                switch (pendingKey) {
                    case KEY_SOFT_LEFT:
                    case KEY_5:
                        subState = menuIndex + 1;
                        clearKey();
                        break;
                    case KEY_DOWN:
                        if (menuIndex < 4) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        clearKey();
                        break;
                    case KEY_UP:
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 4;
                        }
                        clearKey();
                        break;
                }
                break;
            case 1:
                // Frees the title images; the story scroll runs from the next frame in subState
                // 10.
                subState = 10;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                animFrame = 0;
                unloadTitle();
                break;
            case 2:
                // loadGame returns 0 only when there is no save, and then the menu comes back; on
                // success it has already switched to the world screen. The map images are loaded
                // in both cases.
                if (loadGame() == 0) {
                    subState = 0;
                }

                loadImages();
                break;
            case 3:
                if (drawMessage(g, introText, 0) != 0) {
                    subState = 0;
                }
                break;
            case 4:
                if (drawMessage(g, aboutText, 0) != 0) {
                    subState = 0;
                }
                break;
            case 5:
                running = false;
                break;
            case 10:
                if (drawMessage(g, storyText, 0) != 0) {
                    // New game: faction 0 is preselected, animFrame 5 makes drawRulerSelect slide
                    // its rows in over six frames, and the city table and map images are reset.
                    subState = 11;
                    playerFaction = 0;
                    animFrame = 5;
                    initCities();
                    loadImages();
                }
                break;
            case 11:
                if (drawRulerSelect(g)) {
                    break;
                }
                // Ruler confirmed: the cursor goes to the faction's start cell, and world step 3
                // shows the loading frame before loadMap runs.
                cursorX = playerStartPos[playerFaction][0];
                cursorY = playerStartPos[playerFaction][1];
                cityPanelState = 3;
                screenState = 2;
                subState = 3;
                break;
        }
    }

    /**
     * Asks the midlet to destroy itself and tells the platform it is done; any exception is
     * ignored.
     */
    void quitGame() {
        try {
            AppMidlet.instance.destroyApp(false);
            AppMidlet.instance.notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    /**
     * Ruler choice list. Returns true while the player is still choosing and false once the choice
     * is confirmed. While animFrame is 0 or more, the five rows slide in from the right and keys
     * are dropped; at -1 the list takes input; at -2 a confirm box is open.
     */
    boolean drawRulerSelect(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (animFrame >= 0) {
            for (idx = 0; idx < 5; idx++) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(4539717);
                g.fillRoundRect(50 + animFrame * 25, 3 + idx * 25, 50, 15, 10, 10);
                g.fillRoundRect(105 + animFrame * 25, 3 + idx * 25, 20, 15, 10, 10);
                g.setColor(15718144);
                g.drawString(rulerNames[idx], 37 + animFrame * 25, 2 + idx * 25 + 2, ANCHOR_TOP_LEFT);
                g.setColor(4539717);
                g.fillArc(22 - animFrame * 8, 0 + idx * 25, 25, 25, 0, 360);
                // The portrait strip holds one 22-pixel head per faction, so head n is drawn
                // shifted left by 22 * n under a 22x30 clip.
                drawImageClip(g, headImage, 22 - animFrame * 8, 1 + idx * 25, 22, 30, 22 - 22 * idx - 8 * animFrame, 1 + idx * 25);
                drawNumber(g, rulerCityCounts[idx], 105 + animFrame * 30 + 5, 1 + idx * 25 + 4);
            }

            animFrame--;
            clearKey();
            return true;
        }

        for (idx = 0; idx < 5; idx++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(4539717);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.fillRoundRect(50, 3 + idx * 25, 53, 15, 10, 10);
            g.fillRoundRect(105, 3 + idx * 25, 20, 15, 10, 10);
            g.setColor(15718144);
            g.drawString(rulerNames[idx], 58, 2 + idx * 25 + 2, ANCHOR_TOP_LEFT);
            g.setColor(4539717);
            g.fillArc(22, 0 + idx * 25, 25, 25, 0, 360);
            drawImageClip(g, headImage, 22, 1 + idx * 25, 22, 30, 22 - 22 * idx, 1 + idx * 25);
            drawNumber(g, rulerCityCounts[idx], 111, 1 + idx * 25 + 4);
        }
        drawTurnAnim(g, 0, 5 + playerFaction * 22, true);
        // drawConfirm gives 0 for the first button, 1 for the second button or the right soft key,
        // and -1 while still open; a result of 1 reopens the list.
        if (animFrame == -2) {
            tmpValue = drawConfirm(g, 80, true);
            switch (tmpValue) {
                case 0:
                    return false;
                case 1:
                    animFrame = -1;
            }
        }
        if (animFrame != -2) {
            switch (pendingKey) {
                case KEY_DOWN:
                    if (playerFaction < 4) {
                        playerFaction++;
                    } else {
                        playerFaction = 0;
                    }
                    break;
                case KEY_UP:
                    if (playerFaction > 0) {
                        playerFaction--;
                    } else {
                        playerFaction = 4;
                    }
                    break;
                case KEY_5:
                    confirmChoice = 0;
                    animFrame = -2;
                    confirmShown = true;
                    break;
            }
        }
        clearKey();
        return true;
    }

    /**
     * Two-button box at height y. Left and right toggle the highlight, 5 returns the highlighted
     * index, and the right soft key returns 1. Returns -1 when no box is open or no choice came
     * this frame, and clears confirmShown whenever it returns a choice. With act false, keys are
     * ignored but still cleared.
     */
    byte drawConfirm(Graphics g, int y, boolean act) {
        if (!confirmShown) {
            return -1;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, 7, y, 117, 33, 8547885, 0);
        g.setColor(8750469);
        g.fillRoundRect(22 + confirmChoice * 60, y + 6, 30, 22, 10, 10);
        g.setColor(16770578);
        g.drawString("\u786e\u5b9a", 24, y + 9, ANCHOR_TOP_LEFT);
        g.drawString("\u53d6\u6d88", 85, y + 9, ANCHOR_TOP_LEFT);
        if (act) {
            switch (pendingKey) {
                case KEY_SOFT_RIGHT:
                    clearKey();
                    confirmShown = false;
                    return 1;
                case KEY_RIGHT:
                case KEY_LEFT:
                    confirmChoice = (byte) ((confirmChoice + 1) % 2);
                    break;
                case KEY_5:
                    clearKey();
                    confirmShown = false;
                    return confirmChoice;
            }
        }
        clearKey();
        return -1;
    }

    /**
     * Full-screen scrolling text. The text starts at y 180 and rises 2 px per frame as menuTimer
     * grows; down, fire, 5 or the left soft key push it 10 px further and up pulls it back 40 px.
     * Returns 1 when the right soft key closes it (resetting the scroll), otherwise 0. Mode 0
     * clips text above y 22; mode 1 clips above y 80 and runs a fade sequence in the top 80
     * pixels.
     */
    byte drawMessage(Graphics g, String msg, int mode) {
        int limit = 1000;
        int startY = 180;
        int textX = 15;
        int textY = startY - menuTimer;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int lineCount = 0, charCount = 0, endIdx;
        // Skips messageLines wrapped lines, breaking every 9 characters or at '\n' (a doubled '\n'
        // counts once), to find where drawing starts. With messageLines at 0, drawing starts at
        // the first character.
        for (endIdx = 0; endIdx < msg.length() && lineCount / limit < messageLines; endIdx++) {
            if (msg.charAt(endIdx) == '&') {
                charCount = 0;
            }
            if (++charCount >= 9 || msg.charAt(endIdx) == '\n') {
                lineCount++;
                charCount = 0;
                if (endIdx < msg.length() - 1 && msg.charAt(endIdx + 1) == '\n') {
                    endIdx++;
                }
            }
        }

        if (endIdx < msg.length()) {
            if (mode == 0) {
                g.setClip(0, 22, screenWidth, screenHeight);
            } else {
                g.setClip(0, 80, screenWidth, screenHeight);
            }
            g.setColor(6577456);
            drawWrappedText(g, msg, textX, textY, endIdx, limit, 8);
        }
        menuTimer += 2;
        if (mode == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Mode 1 fade sequence held in animFrame: 0 fade in, 1 hold until menuTimer passes
            // about 200 (100 after halving), 2 fade out, 3 fade in again, 4 done.
            if (menuTimer >> 1 > 100 && animFrame == 1) {
                animFrame = 2;
            }
            if (animFrame == 2) {
                g.setClip(0, 0, screenWidth, 80);
                if (!fadeTransition(g, false)) {
                    animFrame = 3;
                }
            }
            if (animFrame == 3) {
                g.setClip(0, 0, screenWidth, 80);
                if (!fadeTransition(g, true)) {
                    animFrame = 4;
                }
            }
            if (animFrame == 0) {
                g.setClip(0, 0, screenWidth, 80);
                if (!fadeTransition(g, true)) {
                    animFrame = 1;
                }
            }
        }
        if (mode == 0) {
            switch (pendingKey) {
                case KEY_SOFT_LEFT:
                case KEY_DOWN:
                case KEY_FIRE:
                case KEY_5:
                    clearKey();
                    menuTimer += 10;
                    break;
                case KEY_UP:
                    clearKey();
                    menuTimer -= 40;
                    break;
            }
        }
        switch (pendingKey) {
            case KEY_SOFT_RIGHT:
                clearKey();
                messageLines = 0;
                menuTimer = 0;
                return 1;
        }
        return 0;
    }

    /**
     * World screen, stepped by subState: 0 roaming the map, 1 city orders, 2 system menu, 3 and 4
     * loading and fading in the map, 5 help, 6 choosing generals, 7 end-of-month confirm, 8 each
     * faction's turn, 9 choosing defenders against an attack, 10 the ending text.
     */
    private void drawGame(Graphics g) {
        // Battle sprites are freed on every world frame, and any world images a battle freed are
        // loaded again, so returning from a battle needs no explicit reload.
        unloadSprites();
        ensureImages();
        switch (subState) {
            case 0:
                // Map input runs only when no message or city panel is up, and the soft keys act
                // only between steps (moveState 1).
                if (!messageActive && !showCityPanel) {
                    updateScroll();
                    if (moveState == 1) {
                        switch (pendingKey) {
                            case KEY_SOFT_RIGHT:
                                subState = 7;
                                confirmChoice = 0;
                                confirmShown = true;
                                clearKey();
                                break;
                            case KEY_SOFT_LEFT:
                                subState = 2;
                                menuIndex = 0;
                                clearKey();
                                break;
                        }
                    }
                }
                drawWorld(g);
                break;
            case 1:
                drawCityAction(g);
                break;
            case 2:
                drawSystemMenu(g);
                break;
            case 3:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString("\u6b63\u5728\u8f7d\u5165", screenWidth >> 1, (screenHeight >> 1) - 10, ANCHOR_TOP_HCENTER);
                subState = 4;
                panelSlide = 0;
                break;
            case 4:
                // panelSlide doubles as a loaded flag here: 0 means loadMap still has to run. The
                // end-of-month path has already run it and set the flag to 1.
                if (panelSlide == 0) {
                    loadMap();
                    panelSlide++;
                    fadeStep = 0;
                }
                drawWorld(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Stays in this step until the fade-in reports that it has finished.
                if (!fadeTransition(g, true)) {
                    subState = 0;
                }
                break;
            case 5:
                if (drawMessage(g, introText, 0) != 0) {
                    subState = 2;
                }
                break;
            case 6:
                drawCityMenu(g, 0);
                break;
            case 7:
                drawWorld(g);
                // Confirm (0) starts turn processing with turnPhase -1 and a zero timestamp, so
                // the first step runs at once; cancel (1) returns to the map.
                switch (drawConfirm(g, 80, true)) {
                    case 0:
                        subState = 8;
                        turnPhase = -1;
                        animTimeStamp = 0L;
                        break;
                    case 1:
                        subState = 0;
                        break;
                }
                drawFrame(g, -7, screenHeight - 29, 250, 29, 7171437, 0);
                g.setColor(16777215);
                g.drawString("\u662f\u5426\u7ed3\u675f\u672c\u6708\u6307\u4ee4\uff1f", screenWidth >> 1, screenHeight - 29 + 6, ANCHOR_TOP_HCENTER);
                break;
            case 8:
                // One faction is processed per second.
                if (1000L - (System.currentTimeMillis() - animTimeStamp) <= 0L) {
                    animTimeStamp = System.currentTimeMillis();
                    // every third month each owned city collects gold, food and population
                    if (turnPhase == -1 && turnCount % 3 == 2) {
                        // Gold grows by column 1 x population x column 3 / 20,000,000 and food by
                        // the same product with column 0, each capped at 9999. Example: 1000 x
                        // 1000 x 800 / 20,000,000 = 40 gold. The products are taken as long
                        // because three values of up to 9999 overflow int. Population then grows
                        // by column 3 / 10 plus a random 0 to population / 80.
                        for (idx = 1; idx < cityTable.length; idx++) {
                            if (cityTable[idx][4] >= 0) {
                                tmpLong = (long) cityTable[idx][1] * cityTable[idx][2] * cityTable[idx][3] / 20000000L;
                                cityTable[idx][9] += tmpLong;
                                if (cityTable[idx][9] > 9999) {
                                    cityTable[idx][9] = 9999;
                                }
                                tmpLong = (long) cityTable[idx][0] * cityTable[idx][2] * cityTable[idx][3] / 20000000L;
                                cityTable[idx][10] += tmpLong;
                                if (cityTable[idx][10] > 9999) {
                                    cityTable[idx][10] = 9999;
                                }
                                cityTable[idx][2] += cityTable[idx][3] / 10 + nextRandom(cityTable[idx][2] / 80);
                                if (cityTable[idx][2] > 9999) {
                                    cityTable[idx][2] = 9999;
                                }
                            }
                        }
                    }
                    // Moves on to the next faction that still owns a city, skipping factions that
                    // own none; turnPhase can end up above 4.
                    tmpValue = 0;
                    turnPhase++;
                    while (tmpValue == 0 && turnPhase <= 4) {
                        tmpValue = 0;
                        for (idx = 1; idx < cityTable.length; idx++) {
                            if (cityTable[idx][4] == turnPhase) {
                                tmpValue = 1;
                            }
                        }
                        if (tmpValue == 1) {
                            break;
                        }
                        turnPhase++;
                    }
                    // When the player's turn comes round, the player's pending orders are
                    // resolved; every other faction runs cityTurn for each city it owns.
                    if (turnPhase == playerFaction) {
                        applyResults();
                    } else {
                        for (idx = 1; idx < cityTable.length; idx++) {
                            if (cityTable[idx][4] == turnPhase) {
                                cityTurn(idx);
                            }
                        }
                    }
                    // All five factions are done: the report is shown, the cursor goes back to the
                    // player's start cell, the camera is placed again, the month advances, and
                    // generals whose orders have run become ready.
                    if (turnPhase > 4) {
                        if (!turnReport.equals("")) {
                            turnReport = new StringBuffer().append("\u4e0a\u6708\u4efb\u52a1\u7ed3\u679c\u62a5\u544a\uff1a").append(turnReport).toString();
                        }
                        // The month message is queued; drawScreen shows it over the reloaded map.
                        showMessage(new StringBuffer().append(turnReport).append("\u65b0\u7684\u56de\u5408\u5f00\u59cb\u4e86").toString(), -1);
                        cursorX = playerStartPos[playerFaction][0];
                        cursorY = playerStartPos[playerFaction][1];
                        cityPanelState = 3;
                        loadMap();
                        subState = 4;
                        panelSlide = 1;
                        turnReport = "";
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        turnCount++;
                        // Orders are stored as code - 50, so every one sits below -10 and returns
                        // to -2 (ready) here; a status of -1 is left as it is.
                        for (idx2 = 0; idx2 < unitTable.length; idx2++) {
                            if (unitTable[idx2][14] < -10) {
                                unitTable[idx2][14] = -2;
                            }
                        }
                        break;
                    }
                }
                drawWorld(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawFrame(g, 30, 39, screenWidth - 60, 81, 7274496, 3538944);
                drawFrame(g, -7, screenHeight - 29, 250, 29, 7171437, 0);
                g.setColor(16777215);
                g.drawString(new StringBuffer().append(rulerNames[turnPhase]).append("\u6b63\u5728\u884c\u52a8").toString(), screenWidth >> 1, screenHeight - 29 + 6, ANCHOR_TOP_HCENTER);
                drawImageClip(g, turnImage3, 45, 60, 37, 37, 45 - spriteFrame * 37, 60);
                break;
            case 9:
                drawCityMenu(g, 2);
                break;
            case 10:
                if (drawMessage(g, new StringBuffer().append(endingTexts[playerFaction]).append("\n\n\u6e38\u620f\u7ed3\u675f").toString(), 0) != 0) {
                    screenState = 1;
                    subState = 0;
                }
                break;
        }
    }

    /**
     * Scans owned cities. Returns 1 when the player owns some and no other faction owns any, -1
     * when the player owns none but another faction does, and 0 otherwise, including when no city
     * is owned. The two flags are left in tmpIndex and tmpValue2.
     */
    int checkVictory() {
        tmpIndex = 0;
        tmpValue2 = 0;
        for (idx2 = 1; idx2 < cityTable.length; idx2++) {
            if (cityTable[idx2][4] >= 0) {
                if (cityTable[idx2][4] == playerFaction) {
                    tmpIndex = 1;
                } else {
                    tmpValue2 = 1;
                }
            }
        }
        return tmpIndex - tmpValue2;
    }

    /**
     * Looks at a city's generals with status -2 or below (ready or holding an order). Sets
     * tmpIndex to their count and tmpValue2 to their total soldiers, and returns the count for
     * mode 0 and the soldier total for mode 1. Callers read tmpIndex afterwards, so any later call
     * that reuses tmpIndex changes what they see.
     */
    int countArmy(int id, int mode) {
        tmpIndex = 0;
        tmpValue2 = 0;
        for (idx2 = 0; idx2 < unitTable.length; idx2++) {
            if (unitTable[idx2][13] == id && unitTable[idx2][14] <= -2) {
                tmpIndex++;
                tmpValue2 += armyValue(idx2);
            }
        }
        return mode == 0 ? tmpIndex : tmpValue2;
    }

    /**
     * One AI city's month: it develops in proportion to its generals, reveals hidden generals, and
     * buys soldiers with gold. Then, on odd months with at least three generals, it acts against
     * the first neighbour not held by the acting faction. It returns after that first neighbour,
     * whatever happened there.
     */
    void cityTurn(int id) {
        countArmy(id, 0);
        // Each general adds up to 30 to columns 0 and 1 and up to 11 to column 3; three generals
        // give 0 to 90 and 0 to 33.
        cityTable[id][0] += nextRandom(tmpIndex * 30);
        cityTable[id][1] += nextRandom(tmpIndex * 30);
        cityTable[id][3] += nextRandom(tmpIndex * 11);
        if (cityTable[id][0] > 9999) {
            cityTable[id][0] = 9999;
        }
        if (cityTable[id][1] > 9999) {
            cityTable[id][1] = 9999;
        }
        if (cityTable[id][3] > 2000) {
            cityTable[id][3] = 2000;
        }
        for (idx2 = 0; idx2 < unitTable.length; idx2++) {
            if (unitTable[idx2][13] != id) {
                continue;
            }
            // A general hidden until this month or earlier joins the city with a 50% chance.
            if (unitTable[idx2][14] >= 0 && unitTable[idx2][14] <= turnCount) {
                if (nextRandom(10) < 5) {
                    unitTable[idx2][14] = -2;
                }
            }
            // tmpValue is the number of lots the general lacks below 12, at 60 gold each. When
            // gold is short, only gold / 60 + 1 lots are bought and gold floors at 0. Example: 4
            // lots held and 100 gold means 8 wanted, cut to 2, and gold 100 - 120 becomes 0. The
            // lots are split at random over the three kinds.
            tmpValue = 12 - armyValue(idx2) / 100;
            if (unitTable[idx2][14] == -2 && cityTable[id][9] > 0 && tmpValue > 0) {
                if (tmpValue * 60 > cityTable[id][9]) {
                    tmpValue = cityTable[id][9] / 60 + 1;
                }
                cityTable[id][9] -= tmpValue * 60;
                if (cityTable[id][9] < 0) {
                    cityTable[id][9] = 0;
                }
                tmp = nextRandom(tmpValue);
                unitTable[idx2][8] += tmp;
                tmpValue -= tmp;
                tmp = nextRandom(tmpValue);
                unitTable[idx2][9] += tmp;
                tmpValue -= tmp;
                unitTable[idx2][10] += tmpValue;
            }
        }
        countArmy(id, 0);
        if (tmpIndex >= 3 && turnCount % 2 == 1) {
            for (idx2 = 5; idx2 <= 8; idx2++) {
                tmp = cityTable[id][idx2];
                // The first existing neighbour (columns 5 to 8) not held by the acting faction.
                // Marching there costs 80 food when more than 80 is stored.
                if (tmp >= 0 && cityTable[tmp][4] != turnPhase) {
                    if (cityTable[id][10] > 80) {
                        cityTable[id][10] -= 80;
                    }
                    if (cityTable[tmp][4] >= 0) {
                        // Attacks only when its soldiers at least match the target's.
                        if (countArmy(id, 1) >= countArmy(tmp, 1)) {
                            // The target is the player's: hand over to the defence screen
                            // (subState 9) with the target selected and no defenders chosen yet.
                            if (cityTable[tmp][4] == playerFaction) {
                                resetSelection();
                                subState = 9;
                                showMessage(new StringBuffer().append(cityNames[id]).append("\u8fdb\u653b\u6211\u65b9\u57ce\u5e02").toString(), -1);
                                attackerCity = (byte) id;
                                defenderCity = (byte) tmp;
                                activeCity = defenderCity;
                                selectedCity = defenderCity;
                                for (tmpIndex = 0; tmpIndex < 5; tmpIndex++) {
                                    selectedUnits[tmpIndex] = -1;
                                }
                                return;
                            }
                            // 20% of the time the fight ends even and halves every soldier count
                            // of both cities' generals.
                            if (nextRandom(10) < 2) {
                                for (tmpIndex = 0; tmpIndex < unitTable.length; tmpIndex++) {
                                    if (unitTable[tmpIndex][13] == id || unitTable[tmpIndex][13] == tmp) {
                                        unitTable[tmpIndex][8] /= 2;
                                        unitTable[tmpIndex][9] /= 2;
                                        unitTable[tmpIndex][10] /= 2;
                                    }
                                }
                                return;
                            }
                            // Otherwise the attacker wins. The target changes owner, at most two
                            // of the attacker's generals move in, and every general now in the
                            // target, the newcomers included, is set to -1.
                            tmpValue2 = 0;
                            setCityOwner(cityTable[id][4], tmp);
                            for (tmpIndex = 0; tmpIndex < unitTable.length; tmpIndex++) {
                                if (unitTable[tmpIndex][13] == id && tmpValue2 < 2) {
                                    unitTable[tmpIndex][13] = (byte) tmp;
                                    tmpValue2++;
                                }
                                if (unitTable[tmpIndex][13] == tmp) {
                                    unitTable[tmpIndex][14] = -1;
                                }
                            }
                        }
                        return;
                    }
                    // An unowned target is taken without a fight, and the first of the city's
                    // generals in table order moves in.
                    setCityOwner(cityTable[id][4], tmp);
                    for (tmpIndex = 0; tmpIndex < unitTable.length; tmpIndex++) {
                        if (unitTable[tmpIndex][13] == id) {
                            unitTable[tmpIndex][13] = (byte) tmp;
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Resolves pending orders of generals in the player's cities. 0 and 1 raise columns 0 and 1 by
     * (column 4 - 40) / (4 or 5) x 5. 2 raises column 3 by (column 5 - 40) / (4 or 5) x 2, capped
     * at 2000. 21 searches for a hidden general, and 22 refills stamina and sets magic to 100.
     * Example: column 4 at 80 gives 40 / 4 x 5 = 50 or 40 / 5 x 5 = 40. Every result is appended
     * to turnReport.
     */
    void applyResults() {
        for (idx = 0; idx < unitTable.length; idx++) {
            if (cityTable[unitTable[idx][13]][4] == playerFaction && unitTable[idx][14] < -2) {
                // pending orders are stored as (order code - 50)
                switch (50 + unitTable[idx][14]) {
                    case 0:
                        tmpValue = (unitTable[idx][4] - 40) / (4 + nextRandom(2)) * 5;
                        // Near the cap, only the remaining room is added and reported.
                        if (cityTable[unitTable[idx][13]][0] + tmpValue > 9999) {
                            tmpValue = 9999 - cityTable[unitTable[idx][13]][0];
                            cityTable[unitTable[idx][13]][0] = 9999;
                        } else {
                            cityTable[unitTable[idx][13]][0] += tmpValue;
                        }
                        turnReport = new StringBuffer().append(turnReport).append(cityNames[unitTable[idx][13]]).append("-").append(unitNames[idx]).append("\uff1a\u519c\u4e1a\u503c\u4e0a\u5347").append(tmpValue).append("\u70b9\n").toString();
                        break;
                    case 1:
                        tmpValue = (unitTable[idx][4] - 40) / (4 + nextRandom(2)) * 5;
                        if (cityTable[unitTable[idx][13]][1] + tmpValue > 9999) {
                            tmpValue = 9999 - cityTable[unitTable[idx][13]][1];
                            cityTable[unitTable[idx][13]][1] = 9999;
                        } else {
                            cityTable[unitTable[idx][13]][1] += tmpValue;
                        }
                        turnReport = new StringBuffer().append(turnReport).append(cityNames[unitTable[idx][13]]).append("-").append(unitNames[idx]).append("\uff1a\u5546\u4e1a\u503c\u4e0a\u5347").append(tmpValue).append("\u70b9\n").toString();
                        break;
                    case 2:
                        tmpValue = (unitTable[idx][5] - 40) / (4 + nextRandom(2)) * 2;
                        if (cityTable[unitTable[idx][13]][3] + tmpValue > 2000) {
                            tmpValue = 2000 - cityTable[unitTable[idx][13]][3];
                            cityTable[unitTable[idx][13]][3] = 2000;
                        } else {
                            cityTable[unitTable[idx][13]][3] += tmpValue;
                        }
                        turnReport = new StringBuffer().append(turnReport).append(cityNames[unitTable[idx][13]]).append("-").append(unitNames[idx]).append("\uff1a\u6c11\u5fe0\u4e0a\u5347").append(tmpValue).append("\u70b9\n").toString();
                        break;
                    case 21:
                        // The search succeeds only when a roll from 0 to column 5 reaches 45; it
                        // then takes the last general of the city whose hidden month has already
                        // come.
                        tmpValue = nextRandom(unitTable[idx][5]);
                        tmpIndex = -1;
                        if (tmpValue >= 45) {
                            for (idx2 = 0; idx2 < unitTable.length; idx2++) {
                                if (unitTable[idx2][13] == unitTable[idx][13] && unitTable[idx2][14] >= 0 && unitTable[idx2][14] <= turnCount) {
                                    tmpIndex = idx2;
                                }
                            }
                        }
                        if (tmpIndex == -1) {
                            turnReport = new StringBuffer().append(turnReport).append(cityNames[unitTable[idx][13]]).append("-").append(unitNames[idx]).append("\uff1a\u6ca1\u6709\u627e\u5230\u5c06\u9886\n").toString();
                            break;
                        }
                        turnReport = new StringBuffer().append(turnReport).append(cityNames[unitTable[idx][13]]).append("-").append(unitNames[idx]).append("\uff1a\u627e\u5230").append(unitNames[tmpIndex]).append("\n").toString();
                        unitTable[tmpIndex][14] = -2;
                        break;
                    case 22:
                        unitTable[idx][1] = unitTable[idx][0];
                        unitTable[idx][2] = 100;
                        break;
                }
            }
        }
    }

    /**
     * Returns a value from 0 to mod inclusive; nextRandom(1), for example, gives 0 or 1.
     */
    public int nextRandom(int mod) {
        return Math.abs(random.nextInt()) % (mod + 1);
    }

    /**
     * General list of activeCity, drawn over the map four rows at a time. Mode 0 picks generals
     * for an order, mode 1 picks one to receive soldiers, and mode 2 picks defenders against an
     * attack. The left soft key carries out the order, 5 adds the highlighted general, and left
     * and right page through the stat columns.
     */
    void drawCityMenu(Graphics g, int mode) {
        drawWorld(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, 0, 35, screenWidth, 141, 7274496, 3538944);
        g.setColor(16769223);
        g.drawString(statLabels[0], 17, 37, ANCHOR_TOP_LEFT);
        g.drawString(statLabels[statPage + 1], 70, 37, ANCHOR_TOP_LEFT);
        g.drawString(statLabels[statPage + 2], 103, 37, ANCHOR_TOP_LEFT);
        short rowY = 49;

        for (idx = 0; idx < 4; idx++) {
            // findUnit counts only generals with status below -1, so the list holds ready generals
            // and those holding an order.
            tmpValue = findUnit(activeCity, armyScroll + idx);
            if (tmpValue < 0) {
                break;
            }
            g.setColor(7274496);
            for (idx2 = 0; idx2 < 5; idx2++) {
                if (selectedUnits[idx2] >= 0 && selectedUnits[idx2] == tmpValue) {
                    g.fillRect(5, rowY - 2, 167, 15);
                }
            }
            // Generals that are not ready (status other than -2) are drawn dim, except when
            // choosing one to receive soldiers.
            if (unitTable[tmpValue][14] != -2 && mode != 1) {
                g.setColor(9335407);
            } else {
                g.setColor(13480862);
            }

            for (idx2 = 1; idx2 < 3; idx2++) {
                // Value shown per column: 1 to 6 as stored, 7 divided by 10, and 8 to 10 (soldier
                // lots) times 100.
                switch (statPage + idx2) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        tmpIndex = unitTable[tmpValue][statPage + idx2];
                        break;
                    case 7:
                        tmpIndex = unitTable[tmpValue][statPage + idx2] / 10;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        tmpIndex = unitTable[tmpValue][statPage + idx2] * 100;
                        break;
                }
                g.drawString(String.valueOf(tmpIndex), 73 + (idx2 - 1) * 33, rowY, ANCHOR_TOP_HCENTER);
            }
            g.drawString(unitNames[tmpValue], 17, rowY, ANCHOR_TOP_LEFT);
            rowY += 15;
        }
        // The cursor sprite animates only in mode 1.
        drawTurnAnim(g, -3, 47 + armySelect * 20 - 9, mode != 0 && mode != 2);

        g.setClip(0, 0, screenWidth, screenHeight);
        if (statPage > 0) {
            drawIcon(g, 56, 50, 0, 11565848, 16767875);
        }
        if (statPage < 8) {
            drawIcon(g, 115, 50, 1, 11565848, 16767875);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, 0, 150, 44, 29, 7274496, 3538944);
        if (mode == 0) {
            drawFrame(g, screenWidth - 47, 150, 44, 29, 7274496, 3538944);
        }
        g.setColor(16769223);
        g.drawString("\u786e\u5b9a", 6, 115, ANCHOR_TOP_LEFT);
        if (mode == 0) {
            g.drawString("\u8fd4\u56de", screenWidth - 25, 115, ANCHOR_TOP_LEFT);
        }

        switch (pendingKey) {
            case KEY_SOFT_RIGHT:
                subState = 1;
                clearKey();
                break;
            case KEY_SOFT_LEFT:
                clearKey();
                if (mode == 1) {
                    // In mode 1 the left soft key goes back to the order list; in mode 2 it starts
                    // the defence battle.
                    actionMode = 3;
                } else if (mode == 2) {
                    beginBattle(attackerCity, defenderCity);
                } else if (selectedUnits[0] == -1) {
                    showMessage("\u8bf7\u9009\u62e9\u6b66\u5c06", -1);
                } else {
                    // Order code = cityMenuIdx * 10 + cityActionIdx; the second entry of the
                    // second menu, for example, is 11.
                    switch (cityMenuIdx * 10 + cityActionIdx) {
                        case 0:
                        case 1:
                        case 2:
                        case 21:
                            showMessage("\u4efb\u52a1\u5b89\u6392\u6210\u529f", -1);
                            break;
                        case 11:
                            // An attack costs 200 food up front. An unowned target is taken at
                            // once by moving the chosen generals in; an owned target starts a
                            // battle.
                            if (cityTable[activeCity][10] < 200) {
                                showMessage("\u7cae\u98df\u4e0d\u591f\u53d1\u52a8\u6218\u4e89\uff0c\u9700\u8981\u4e24\u767e\u5355\u4f4d\u7cae\u98df", -1);
                                return;
                            }
                            cityTable[activeCity][10] -= 200;
                            if (cityTable[selectedCity][4] >= 0) {
                                beginBattle(activeCity, selectedCity);
                                break;
                            }
                            for (idx = 0; idx < 5; idx++) {
                                if (selectedUnits[idx] >= 0) {
                                    unitTable[selectedUnits[idx]][13] = selectedCity;
                                }
                            }
                            showMessage(new StringBuffer().append("\u6210\u529f\u5360\u9886").append(cityNames[selectedCity]).toString(), -1);
                            setCityOwner(playerFaction, selectedCity);
                            returnToCityMenu();
                            break;
                        case 20:
                            showMessage(new StringBuffer().append(unitNames[selectedUnits[0]]).append("\u4efb\u547d\u4e3a\u57ce\u4e3b").toString(), -1);
                            break;
                        case 22:
                            showMessage(new StringBuffer().append(unitNames[selectedUnits[0]]).append("\u5c06\u8fdb\u884c\u4f11\u6574").toString(), -1);
                            break;
                        case 23:
                            for (idx = 0; idx < 5; idx++) {
                                if (selectedUnits[idx] >= 0) {
                                    unitTable[selectedUnits[idx]][13] = selectedCity;
                                }
                            }
                            returnToCityMenu();
                            showMessage("\u79fb\u52a8\u6210\u529f", -1);
                            break;
                    }

                    // every order except resting costs stamina
                    switch (cityMenuIdx * 10 + cityActionIdx) {
                        // Each order spends 32 stamina, floored at 3. Attackers are set to 5
                        // first, so they always end at 3.
                        case 0:
                        case 1:
                        case 2:
                        case 11:
                        case 20:
                        case 21:
                        case 23:
                            for (idx = 0; idx < 5; idx++) {
                                if (selectedUnits[idx] >= 0) {
                                    if (cityMenuIdx * 10 + cityActionIdx == 11) {
                                        unitTable[selectedUnits[idx]][1] = 5;
                                    }
                                    unitTable[selectedUnits[idx]][1] -= 32;
                                    if (unitTable[selectedUnits[idx]][1] < 3) {
                                        unitTable[selectedUnits[idx]][1] = 3;
                                    }
                                }
                            }
                            break;
                    }
                    // A single-general order is stored on slot 0's general as code - 50 and the
                    // slot is cleared. A move stores the code on every chosen general and clears
                    // all five slots. applyResults reads the code back by adding 50.
                    switch (cityMenuIdx * 10 + cityActionIdx) {
                        case 0:
                        case 1:
                        case 2:
                        case 20:
                        case 21:
                        case 22:
                            unitTable[selectedUnits[0]][14] = (byte) (cityMenuIdx * 10 + cityActionIdx - 50);
                            selectedUnits[0] = -1;
                            break;
                        case 23:
                            for (idx = 0; idx < 5; idx++) {
                                if (selectedUnits[idx] >= 0) {
                                    unitTable[selectedUnits[idx]][14] = (byte) (cityMenuIdx * 10 + cityActionIdx - 50);
                                }
                                selectedUnits[idx] = -1;
                            }
                            break;
                    }
                }
                break;
            case KEY_RIGHT:
                clearKey();
                if (statPage + 1 < 9) {
                    statPage++;
                }
                break;
            case KEY_LEFT:
                clearKey();
                if (statPage > 0) {
                    statPage--;
                }
                break;
            case KEY_DOWN:
                clearKey();
                if (findUnit(activeCity, armyScroll + armySelect + 1) >= 0) {
                    if (armySelect < 3) {
                        armySelect++;
                    } else {
                        armyScroll++;
                    }
                }
                break;
            case KEY_UP:
                clearKey();
                if (armySelect > 0) {
                    armySelect--;
                } else if (armyScroll > 0 && findUnit(activeCity, armyScroll - 1) >= 0) {
                    armyScroll--;
                }
                break;
            case KEY_5:
                clearKey();
                tmpValue = findUnit(activeCity, armyScroll + armySelect);
                // Continues only for a real, ready general; an empty row or a general with status
                // other than -2 stops here.
                if ((tmpValue >= 0 && unitTable[tmpValue][14] != -2) != (tmpValue < 0)) {
                    break;
                }
                if (mode == 1) {
                    tradeIndex = 0;
                    tradeKind = 2;
                    break;
                }
                // Every order except resting needs at least 32 stamina.
                if (cityMenuIdx * 10 + cityActionIdx != 22 && unitTable[tmpValue][1] - 32 < 0) {
                    showMessage("\u4eba\u7269\u4f53\u529b\u4e0d\u8db3", -1);
                    break;
                }
                // Attack, move and defence gather up to five different generals in the first free
                // slots. A general already chosen is not added twice, and a sixth is ignored.
                // Other orders simply replace slot 0.
                if (cityMenuIdx == 1 && cityActionIdx == 1 || cityMenuIdx == 2 && cityActionIdx == 3 || mode == 2) {
                    tmp = 0;
                    for (idx2 = 0; idx2 < 5; idx2++) {
                        if (selectedUnits[idx2] >= 0 && selectedUnits[idx2] == tmpValue) {
                            tmp = 1;
                        }
                    }
                    if (tmp == 1) {
                        break;
                    }
                    for (idx2 = 0; idx2 < 5; idx2++) {
                        if (selectedUnits[idx2] < 0) {
                            selectedUnits[idx2] = (byte) tmpValue;
                            break;
                        }
                    }
                    break;
                }
                selectedUnits[0] = (byte) tmpValue;
                break;
        }
    }

    /**
     * Changes a city's owner and redraws its flag: the owner's overlay tile from playerStartPos
     * goes one cell right of and below the city cell that findCityPos finds.
     */
    void setCityOwner(int owner, int id) {
        findCityPos(id);
        cityTable[id][4] = (short) owner;
        mapOverlay[cityCol + 1][cityRow + 1] = playerStartPos[owner][2];
    }

    /**
     * Goes back to the order list of the city that gave the order, restoring the cursor, camera
     * and menu positions saved when target picking began.
     */
    void returnToCityMenu() {
        screenState = 2;
        subState = 1;
        actionMode = 3;
        selectedCity = activeCity;
        cursorX = savedCursorX;
        cursorY = savedCursorY;
        panelSlide = 0;
        cityActionIdx = savedCityActionIdx;
        cityMenuIdx = savedCityMenuIdx;
        cameraX = savedCameraX;
        cameraY = savedCameraY;
    }

    /**
     * Walks unitTable in order over generals of cityId whose status is below -1. For slot 0 or
     * more it returns the index of the slot-th such general, or -1 if there are fewer; for a
     * negative slot it returns their count. Example: if generals 3, 7 and 9 qualify, slot 1 gives
     * 7, slot 3 gives -1 and slot -1 gives 3. tmp and tmpValue serve as scratch.
     */
    int findUnit(int cityId, int slot) {
        tmpValue = 0;
        for (tmp = 0; tmp < unitTable.length; tmp++) {
            if (unitTable[tmp][13] == cityId && unitTable[tmp][14] < -1) {
                if (slot >= 0 && tmpValue == slot) {
                    return tmp;
                }
                tmpValue++;
            }
        }
        return slot < 0 ? tmpValue : -1;
    }

    /**
     * City screen over the map, driven by actionMode. Steps 0 to 2 show the four-entry city menu
     * with the city's values and soldier totals, 3 the order list, and 10/12, 11/23 and 30/31 the
     * dialogs for soldiers, target choice on the map and food trade.
     */
    void drawCityAction(Graphics g) {
        drawWorld(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (actionMode) {
            case 0:
            case 1:
            case 2:
                for (idx = 0; idx < 4; idx++) {
                    // The highlighted entry sticks out 8 px to the left. In modes 1 and 2 the
                    // other entries slide 8 px per frame to the left while the stats panel slides
                    // right.
                    tmpValue = cityMenuIdx == idx && panelSlide == 0 ? 8 : 0;
                    if (cityMenuIdx == idx && actionMode == 2) {
                        drawFrame(g, 11 - tmpValue, 40 + idx * 20, 65, 20, 2181475, cityMenuIdx == idx ? 2181475 : 2172994);
                        g.setColor(16777191);
                        g.drawString(cityMenuItems[idx], 22 - tmpValue, 40 + idx * 20 + 6, ANCHOR_TOP_LEFT);
                    } else {
                        drawFrame(g, 11 - tmpValue - panelSlide * 8, 40 + idx * 20, 65, 20, 2181475, cityMenuIdx == idx ? 2181475 : 2172994);
                        g.setColor(16777191);
                        g.drawString(cityMenuItems[idx], 22 - tmpValue - panelSlide * 8, 40 + idx * 20 + 6, ANCHOR_TOP_LEFT);
                    }
                }

                drawFrame(g, 59 + panelSlide * 8, 30, 111, 129, 2181475, 2172994);
                g.setColor(16777191);

                for (idx = 0; idx < 6; idx++) {
                    switch (idx) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            tmpValue = cityTable[selectedCity][idx];
                            break;
                        case 4:
                        case 5:
                            tmpValue = 0;
                            for (idx2 = 0; idx2 < unitTable.length; idx2++) {
                                if (unitTable[idx2][13] == selectedCity && unitTable[idx2][14] < -1) {
                                    if (idx == 4) {
                                        tmpValue++;
                                    } else {
                                        tmpValue += armyValue(idx2);
                                    }
                                }
                            }
                            break;
                    }
                    g.drawString(new StringBuffer().append(cityStatLabels[idx]).append(" ").append(tmpValue).toString(), 70 + panelSlide * 8, 32 + idx * 13, ANCHOR_TOP_LEFT);
                }
                // Mode 0 slides in until panelSlide reaches 0. Modes 1 and 2 slide out to 8; then
                // mode 1 returns to the map and mode 2 opens the order list with its own slide
                // from step 4.
                if (panelSlide > 0) {
                    if (actionMode == 0) {
                        panelSlide--;
                    } else {
                        if (panelSlide < 8) {
                            panelSlide++;
                        } else {
                            switch (actionMode) {
                                case 1:
                                    subState = 0;
                                    break;
                                case 2:
                                    actionMode = 3;
                                    panelSlide = 4;
                                    cityActionIdx = 0;
                                    break;
                            }
                        }
                    }
                }
                // Keys act only when the panel is still, and the key is cleared every frame either
                // way.
                if (panelSlide == 0) {
                    switch (pendingKey) {
                        case KEY_UP:
                            if (cityMenuIdx > 0) {
                                cityMenuIdx--;
                            }
                            break;
                        case KEY_DOWN:
                            if (cityMenuIdx < 3) {
                                cityMenuIdx++;
                            }
                            break;
                        case KEY_5:
                            panelSlide = 1;
                            actionMode = 2;
                            break;
                        case KEY_SOFT_RIGHT:
                            actionMode = 1;
                            panelSlide = 1;
                            break;
                    }
                }
                clearKey();
                break;
            case 3:
                drawFrame(g, 11, 40 + cityMenuIdx, 37, 20, 2181475, 2181475);
                g.setColor(16777191);
                g.drawString(cityMenuItems[cityMenuIdx], 19, 40 + cityMenuIdx + 4, ANCHOR_TOP_LEFT);
                drawFrame(g, 56 + panelSlide * 12, 32, 73, 110, 4800585, 0);
                for (idx = 0; idx < cityActionItems[cityMenuIdx].length; idx++) {
                    if (idx == cityActionIdx) {
                        g.setColor(7274496);
                        g.fillRect(61 + panelSlide * 12, 36 + idx * 15, 65, 13);
                    }
                    g.setColor(16777191);
                    g.drawString(cityActionItems[cityMenuIdx][idx], 70 + panelSlide * 12, 37 + idx * 15, ANCHOR_TOP_LEFT);
                }
                // The order list slides in while actionMode stays 3; with any other actionMode
                // here it slides out and then returns to the map.
                if (panelSlide > 0) {
                    if (actionMode == 3) {
                        panelSlide--;
                    } else if (panelSlide < 8) {
                        panelSlide++;
                    } else {
                        subState = 0;
                    }
                }
                if (panelSlide == 0) {
                    drawFrame(g, -7, screenHeight - 29, 250, 29, 7171437, 0);
                    g.setColor(16777215);
                    g.drawString(cityActionHints[cityMenuIdx][cityActionIdx], 8, screenHeight - 29 + 6, ANCHOR_TOP_LEFT);
                    switch (pendingKey) {
                        case KEY_UP:
                            if (cityActionIdx > 0) {
                                cityActionIdx--;
                            }
                            break;
                        case KEY_DOWN:
                            if (cityActionIdx < cityActionItems[cityMenuIdx].length - 1) {
                                cityActionIdx++;
                            }
                            break;
                        case KEY_SOFT_RIGHT:
                            actionMode = 0;
                            panelSlide = 5;
                            break;
                        case KEY_5:
                            // Single-general orders open the general list. 10 and 12 open the
                            // soldier dialogs starting at the soldier columns (statPage 7). 11 and
                            // 23 pick a target on the map, and 30 and 31 open the food trade.
                            switch (cityMenuIdx * 10 + cityActionIdx) {
                                case 0:
                                case 1:
                                case 2:
                                case 20:
                                case 21:
                                case 22:
                                    resetSelection();
                                    break;
                                case 10:
                                    actionMode = (byte) (cityMenuIdx * 10 + cityActionIdx);
                                    if (actionMode == 10) {
                                        tradeKind = 0;
                                    } else {
                                        tradeKind = 1;
                                    }
                                    statPage = 7;
                                    tradeIndex = 0;
                                    // A recruit starts with an empty stock for this city;
                                    // allocation keeps what is already there.
                                    tradeStock[selectedCity][0] = 0;
                                    tradeStock[selectedCity][1] = 0;
                                    tradeStock[selectedCity][2] = 0;
                                    for (idx = 0; idx < 5; idx++) {
                                        selectedUnits[idx] = 0;
                                    }
                                    break;
                                case 12:
                                    actionMode = (byte) (cityMenuIdx * 10 + cityActionIdx);
                                    if (actionMode == 10) {
                                        tradeKind = 0;
                                    } else {
                                        tradeKind = 1;
                                    }
                                    statPage = 7;
                                    tradeIndex = 0;
                                    tradeStock[selectedCity][0] += 0;
                                    tradeStock[selectedCity][1] += 0;
                                    tradeStock[selectedCity][2] += 0;
                                    for (idx = 0; idx < 5; idx++) {
                                        selectedUnits[idx] = 0;
                                    }
                                    break;
                                case 11:
                                    actionMode = 11;
                                // 11 falls through so both orders save the same state; the check
                                // keeps 11 from turning into 23.
                                case 23:
                                    // pick the target city on the map; remember where we came from
                                    if (actionMode != 11) {
                                        actionMode = 23;
                                    }
                                    activeCity = selectedCity;
                                    savedCursorX = cursorX;
                                    savedCursorY = cursorY;
                                    savedCityActionIdx = cityActionIdx;
                                    savedCityMenuIdx = cityMenuIdx;
                                    savedCameraX = cameraX;
                                    savedCameraY = cameraY;
                                    break;
                                case 30:
                                    actionMode = 30;
                                    tradeAmount = 0;
                                    break;
                                case 31:
                                    actionMode = 31;
                                    tradeAmount = 0;
                                    break;
                            }
                            break;
                    }
                    clearKey();
                }
                break;
            case 10:
            case 12:
                // Soldier order flow: tradeKind 0 buys lots, 1 picks a general, 2 moves lots
                // between the stock and that general.
                switch (tradeKind) {
                    case 0:
                        drawTrade(g, 0);
                        break;
                    case 1:
                        drawCityMenu(g, 1);
                        break;
                    case 2:
                        drawTrade(g, 1);
                }
                break;
            case 11:
            case 23:
                // Target picking reuses the map scrolling. The choice itself is handled in
                // updateScroll, where the right soft key returns to this menu.
                updateScroll();
                g.setClip(0, 0, screenWidth, screenHeight);
                drawFrame(g, -7, screenHeight - 29, 250, 29, 7171437, 0);
                g.setColor(16777215);
                if (actionMode == 11) {
                    g.drawString("\u8bf7\u9009\u62e9\u8981\u653b\u6253\u7684\u57ce\u5e02", screenWidth >> 1, screenHeight - 29 + 6, ANCHOR_TOP_HCENTER);
                } else {
                    g.drawString("\u8bf7\u9009\u62e9\u79fb\u52a8\u76ee\u7684\u5730", screenWidth >> 1, screenHeight - 29 + 6, ANCHOR_TOP_HCENTER);
                }
                break;
            case 30:
                drawAmountDialog(g, -1);
                break;
            case 31:
                drawAmountDialog(g, 1);
        }
    }

    /**
     * Soldier dialog for three kinds. Kind 0 buys lots into the city's stock at 40, 50 and 60 gold
     * per lot and shows the gold left; kind 1 moves lots between the chosen general and the stock.
     * Left adds, right takes back, and up and down pick the kind. The left soft key commits and
     * moves on to choosing a general.
     */
    void drawTrade(Graphics g, int kind) {
        drawFrame(g, 0, 35, 157, 145, 7274496, 3538944);
        g.setColor(16777215);
        g.drawString(kind == 0 ? "\u6570\u91cf" : "\u5f53\u524d", 50, 40, ANCHOR_TOP_LEFT);
        g.drawString(kind == 0 ? "\u91d1\u5e01" : "\u5269\u4f59", 92, 40, ANCHOR_TOP_LEFT);
        tmpValue = 0;
        for (idx = 0; idx < 3; idx++) {
            if (tradeIndex == idx) {
                g.setColor(7274496);
                g.fillRect(4, 50 + 22 * idx, 149, 14);
            }
            g.setColor(16777215);
            g.drawString(statLabels[8 + idx], 5, 50 + 22 * idx, ANCHOR_TOP_LEFT);
            switch (kind) {
                case 0:
                    g.drawString(String.valueOf(tradeStock[selectedCity][idx] * 100), 60, 52 + 22 * idx, ANCHOR_TOP_HCENTER);
                    // Example: 3 lots of the second kind cost 3 x 50 = 150 and are shown as 300
                    // soldiers.
                    tmp = tradeStock[selectedCity][idx] * (40 + idx * 10);
                    g.drawString(String.valueOf(tmp), 95, 52 + 22 * idx, ANCHOR_TOP_LEFT);
                    tmpValue += tmp;
                    break;
                case 1:
                    tmpValue = findUnit(activeCity, armyScroll + armySelect);
                    g.drawString(String.valueOf(unitTable[tmpValue][8 + idx] * 100), 60, 52 + 22 * idx, ANCHOR_TOP_HCENTER);
                    g.drawString(String.valueOf(tradeStock[selectedCity][idx] * 100), 95, 52 + 22 * idx, ANCHOR_TOP_LEFT);
                    break;
            }
            drawIcon(g, 35, 53 + 22 * idx, 0, 11565848, 16767875);
            drawIcon(g, 73, 53 + 22 * idx, 1, 11565848, 16767875);
        }
        if (kind == 0) {
            // tmpValue now holds the gold that would remain. Another lot is bought only if that
            // covers its price, and committing writes the value back to column 9.
            tmpValue = cityTable[selectedCity][9] - tmpValue;
            g.drawString(new StringBuffer().append("\u5269\u4f59\u91d1\u94b1").append(tmpValue).toString(), screenWidth >> 1, 135, ANCHOR_TOP_HCENTER);
        }
        drawFrame(g, 0, 160, 44, 29, 7274496, 3538944);
        if (kind == 0) {
            drawFrame(g, screenWidth - 47, 160, 44, 29, 7274496, 3538944);
        }
        g.setColor(16769223);
        g.drawString("\u786e\u5b9a", 6, 115, ANCHOR_TOP_LEFT);
        if (kind == 0) {
            g.drawString("\u8fd4\u56de", screenWidth - 25, 115, ANCHOR_TOP_LEFT);
        }

        switch (pendingKey) {
            case KEY_SOFT_RIGHT:
                if (kind == 0) {
                    actionMode = 3;
                }
                break;
            case KEY_SOFT_LEFT:
                if (kind == 0) {
                    cityTable[selectedCity][9] = (short) tmpValue;
                }
                tradeKind = 1;
                break;
            case KEY_LEFT:
                if (kind == 0) {
                    if (tmpValue - (40 + tradeIndex * 10) >= 0) {
                        tradeStock[selectedCity][tradeIndex]++;
                    }
                } else if (tradeStock[selectedCity][tradeIndex] > 0) {
                    tmpValue = findUnit(activeCity, armyScroll + armySelect);
                    // A general holds at most 12 lots (armyValue under 1200 before adding), which
                    // matches the 12 combat slots per side.
                    if (armyValue(tmpValue) < 1200) {
                        tradeStock[selectedCity][tradeIndex]--;
                        unitTable[tmpValue][tradeIndex + 8]++;
                    }
                }
                break;
            case KEY_RIGHT:
                if (kind == 0) {
                    if (tradeStock[selectedCity][tradeIndex] > 0) {
                        tradeStock[selectedCity][tradeIndex]--;
                    }
                } else {
                    tmpValue = findUnit(activeCity, armyScroll + armySelect);
                    if (unitTable[tmpValue][8 + tradeIndex] > 0) {
                        unitTable[tmpValue][8 + tradeIndex]--;
                        tradeStock[selectedCity][tradeIndex]++;
                    }
                }
                break;
            case KEY_DOWN:
                if (tradeIndex < 2) {
                    tradeIndex++;
                }
                break;
            case KEY_UP:
                if (tradeIndex > 0) {
                    tradeIndex--;
                }
                break;
        }
        clearKey();
    }

    /**
     * Draws a non-negative number from the digit strip number.png, 8 px per glyph at a 9-px pitch,
     * most significant digit first. A negative value draws four copies of the glyph 96 px into the
     * strip instead. Example: 305 is split into 5, 0, 3 and drawn as 3, 0, 5 at x, x + 9 and x +
     * 18.
     */
    void drawNumber(Graphics g, int value, int x, int y) {
        tmpIndex = 0;
        if (value < 0) {
            while (tmpIndex < 4) {
                drawImageClip(g, numberImage, x + tmpIndex * 9, y, 8, 11, x + tmpIndex * 9 - 96, y);
                tmpIndex++;
            }
        }
        if (value == 0) {
            drawImageClip(g, numberImage, x + tmpIndex * 9, y, 8, 11, x + tmpIndex * 9, y);
        }

        // digits[9] holds the digit count
        byte[] digits = new byte[10];
        // Digits go in least significant first from digits[0]; digits[9] counts them and then
        // counts back down while they are drawn.
        while (value > 0) {
            digits[digits[9]] = (byte) (value % 10);
            value /= 10;
            digits[9]++;
        }

        tmpIndex = 0;
        while (digits[9] > 0) {
            digits[9]--;
            drawImageClip(g, numberImage, x + tmpIndex * 9, y, 8, 11, x + tmpIndex * 9 - digits[digits[9]] * 8, y);
            tmpIndex++;
        }
    }

    /**
     * Food trade: kind -1 buys 100 food for 120 gold per lot, and kind 1 sells 100 food for 80
     * gold. Up adds a lot only if the city can pay for it or has the food; down removes one but
     * not below 1. 5 or the left soft key settles the trade and the right soft key cancels it.
     * Example: buying 3 lots costs 360 gold for 300 food.
     */
    void drawAmountDialog(Graphics g, int kind) {
        drawFrame(g, 0, 42, screenWidth, 83, 7274496, 3538944);
        g.setColor(0);
        g.setColor(16777215);
        g.drawString("\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u6570\u91cf", screenWidth >> 1, 56, ANCHOR_TOP_HCENTER);
        g.drawString(new StringBuffer().append("\u4ea4\u6613\u91d1\u5e01 ").append(tradeAmount * (kind == -1 ? 120 : 80)).toString(), screenWidth >> 1, 77, ANCHOR_TOP_HCENTER);
        g.drawString(new StringBuffer().append("\u7cae\u98df\u6570\u91cf ").append(tradeAmount * 100).toString(), screenWidth >> 1, 98, ANCHOR_TOP_HCENTER);
        switch (pendingKey) {
            case KEY_UP:
                switch (kind) {
                    case -1:
                        if ((1 + tradeAmount) * 120 <= cityTable[selectedCity][9]) {
                            tradeAmount++;
                        } else {
                            showMessage("\u91d1\u5e01\u4e0d\u8db3\uff0c\u4e0d\u80fd\u589e\u52a0", -1);
                        }
                        break;
                    case 1:
                        if ((1 + tradeAmount) * 100 <= cityTable[selectedCity][10]) {
                            tradeAmount++;
                        } else {
                            showMessage("\u7cae\u98df\u4e0d\u8db3\uff0c\u4e0d\u80fd\u589e\u52a0", -1);
                        }
                }
                break;
            case KEY_DOWN:
                if (tradeAmount > 1) {
                    tradeAmount--;
                }
                break;
            case KEY_5:
            case KEY_SOFT_LEFT:
                actionMode = 3;
                switch (kind) {
                    case 1:
                        cityTable[selectedCity][9] += tradeAmount * 80;
                        cityTable[selectedCity][10] -= tradeAmount * 100;
                        break;
                    case -1:
                        cityTable[selectedCity][9] -= tradeAmount * 120;
                        cityTable[selectedCity][10] += tradeAmount * 100;
                        break;
                }
                showMessage("\u4ea4\u6613\u6210\u529f", -1);
                break;
            case KEY_SOFT_RIGHT:
                actionMode = 3;
                break;
        }
        // Every key is consumed here, so a held key does not repeat.
        pendingKey = 8888;
    }

    /**
     * Draws the map, the cursor and the city panel. The first tile goes one cell left of and above
     * the screen, at -16 px minus the scroll offset, and two extra columns and rows are drawn so a
     * scroll step never shows a gap.
     */
    void drawWorld(Graphics graphics) {
        tileDrawX = (short) (-scrollOffsetX - 16);
        tileDrawY = (short) (-scrollOffsetY - 16);
        scrollX = tileDrawX;
        scrollY = tileDrawY;
        viewStartX = (short) cameraX;
        viewStartY = (short) cameraY;
        maxTileX = (short) (viewStartX + visibleCols + 2);
        maxTileY = (short) (viewStartY + visibleRows + 2);
        drawTiles(graphics);
        drawCursor(graphics);
        drawCityPanel(graphics);
    }

    /**
     * Top panel for selectedCity: its name, gold and food for the player's own cities (masked for
     * others), and the owner's portrait, raised 5 px per cityPanelAnim step. States 1 and 2
     * animate the panel down and up. The year and month are drawn every frame, panel or not.
     */
    void drawCityPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (cityPanelState != 0) {
            tmpValue = findCityOwnerIdx(selectedCity);
            g.setColor(16770578);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(cityNames[selectedCity], 54, 4 - 5 * cityPanelAnim, ANCHOR_TOP_HCENTER);
            if (cityTable[selectedCity][4] == playerFaction) {
                drawNumber(g, cityTable[selectedCity][9], 45, 21 - 5 * cityPanelAnim);
                drawNumber(g, cityTable[selectedCity][10], 93, 21 - 5 * cityPanelAnim);
            } else {
                drawNumber(g, -1, 39, 21 - 5 * cityPanelAnim);
                drawNumber(g, -1, 87, 21 - 5 * cityPanelAnim);
            }
            drawImageClip(g, numberImage, 32, 21 - 5 * cityPanelAnim, 8, 11, -48, 21 - 5 * cityPanelAnim);
            drawImageClip(g, numberImage, 80, 21 - 5 * cityPanelAnim, 8, 11, -8, 21 - 5 * cityPanelAnim);
            drawImageClip(g, headImage, 5, 6 - 5 * cityPanelAnim, 22, 30, 5 - 22 * tmpValue, 6 - 5 * cityPanelAnim);
        }
        switch (cityPanelState) {
            case 1:
                cityPanelAnim--;
                if (cityPanelAnim <= 0) {
                    cityPanelState = 3;
                    cityPanelAnim = 0;
                }
                break;
            case 2:
                cityPanelAnim++;
                if (cityPanelAnim >= 8) {
                    cityPanelState = 0;
                    cityPanelAnim = 0;
                }
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16770578);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The month counter reads as year 130 + turnCount / 12 and month 1 to 12; turnCount 14,
        // for example, shows 131 and 3.
        g.drawString("" + (130 + turnCount / 12), 92, 7, 0);
        g.drawString("" + (turnCount % 12 + 1), 118, 7, 0);
        g.drawLine(110, 11, 113, 11);
    }

    // 0/2: the map scrolls horizontally/vertically with the cursor, 1/3: the camera steps a tile
    int scrollRegion() {
        // For the current scrollDir, decides whether this step moves the camera (1 across, 3 down
        // or up) or only moves the cursor over a still map (0, 2). The camera follows once the
        // cursor reaches the margin, unless it would leave the map. Returns -1 when no direction
        // is set.
        switch (scrollDir) {
            case 1:
                if (maxTileY <= mapHeight && (cameraY >= 0 || cursorY - cameraY >= cityMarginY + 1)) {
                    return 3;
                }
                return 2;
            case 2:
                if (cameraY >= 0 && cursorY - cameraY <= cityMarginY + 1) {
                    return 3;
                }
                return 2;
            case 3:
                if (cameraX < 0 && cursorX - cameraX < cityMarginX + 1 || maxTileX > mapWidth) {
                    return 0;
                }
                return 1;
            case 4:
                if (cameraX >= 0 && cursorX - cameraX <= cityMarginX + 1) {
                    return 1;
                }
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Draws the visible cells row by row into 16x16 clips; when a step moves only the cursor, the
     * map is drawn unscrolled at -16. Tile index n comes from sheet column n % 8 and row n / 8, so
     * 19 draws bk1.png shifted by 48 and 32 px. Negative ground tiles and cells outside the map
     * are black, and overlay tiles sit on top.
     */
    void drawTiles(Graphics g) {
        if (scrollRegion() == 0) {
            scrollX = -16;
        }
        if (scrollRegion() == 2) {
            scrollY = -16;
        }
        tileDrawX = scrollX;
        tileDrawY = scrollY;
        tileY = viewStartY;
        while (tileY < maxTileY) {
            tileX = viewStartX;
            while (tileX < maxTileX) {
                g.setClip(tileDrawX, tileDrawY, 16, 16);
                if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
                    tileRow = mapTiles[tileX][tileY] / tilesPerRow;
                    tileCol = mapTiles[tileX][tileY] - tileRow * tilesPerRow;
                    if (mapTiles[tileX][tileY] >= 0) {
                        g.drawImage(groundTile, tileDrawX - (tileCol << 4), tileDrawY - (tileRow << 4), ANCHOR_TOP_LEFT);
                    } else {
                        g.setColor(0);
                        g.fillRect(tileDrawX, tileDrawY, 16, 16);
                    }
                    if (mapOverlay[tileX][tileY] >= 0) {
                        tileRow = mapOverlay[tileX][tileY] / tilesPerRow;
                        tileCol = mapOverlay[tileX][tileY] - tileRow * tilesPerRow;
                        g.drawImage(overlayTile, tileDrawX - (tileCol << 4), tileDrawY - (tileRow << 4), ANCHOR_TOP_LEFT);
                    }
                    // A pulsing ring is drawn when this cell has no overlay, the cell up and to
                    // the left is a city, and the cursor is on that city cell or the one above it.
                    if (tileX > 0 && tileY > 0 && mapOverlay[tileX][tileY] < 0 && mapCities[tileX - 1][tileY - 1] > 0 && (cursorX == tileX - 1 && cursorY == tileY - 1 || cursorX == tileX - 1 && cursorY == tileY - 2)) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16776960);
                        g.drawArc(tileDrawX - 34, tileDrawY - 16, 49, 18, 125, 290);
                        g.setColor(14724608);
                        if (spriteFrame % 2 == 0) {
                            g.drawArc(tileDrawX - 35, tileDrawY - 17, 51, 20, 125, 290);
                        } else {
                            g.drawArc(tileDrawX - 33, tileDrawY - 15, 47, 16, 125, 290);
                        }
                    }
                    tileDrawX += 16;
                } else {
                    g.setColor(0);
                    g.fillRect(tileDrawX, tileDrawY, 16, 16);
                    tileDrawX += 16;
                }
                tileX++;
            }
            tileDrawX = scrollX;
            tileDrawY += 16;
            tileY++;
        }
    }

    /**
     * Draws frame spriteFrame of the 25x32 cursor strip at x,y and, when advance is true, steps to
     * the next of four frames.
     */
    void drawTurnAnim(Graphics g, int x, int y, boolean advance) {
        drawImageClip(g, turnImage, x, y, 25, 32, x - spriteFrame * 25, y);
        if (advance) {
            spriteFrame = (byte) ((spriteFrame + 1) % 4);
        }
    }

    /**
     * Turns the cursor cell into screen pixels: (cursor - camera - 1) x 16 matches drawWorld's -16
     * origin, less 6 and 24 px to centre the sprite. Example: cursorX 5 with cameraX 0 gives 58.
     * When the map stands still, the sprite moves with the scroll offset instead.
     */
    void drawCursor(Graphics g) {
        drawX = (cursorX - viewStartX - 1 << 4) - 6;
        drawY = (cursorY - viewStartY - 1 << 4) - 24;
        if (scrollRegion() == 0) {
            drawX += scrollOffsetX;
        }
        if (scrollRegion() == 2) {
            drawY += scrollOffsetY;
        }
        drawTurnAnim(g, drawX, drawY, true);
    }

    /**
     * Moves the cursor one cell per key over two 8-px frames, then lands it. The cursor cell
     * changes, the camera too when scrollRegion says so, and the city panel opens, switches or
     * closes according to what lies under the new cell. A new step starts only between steps, and
     * arrow keys are not cleared here, so a held key keeps walking until keyReleased clears it.
     */
    void updateScroll() {
        if (moveState == 2) {
            moveStep++;
            switch (scrollDir) {
                case 1:
                    scrollOffsetY += 8;
                    break;
                case 2:
                    scrollOffsetY -= 8;
                    break;
                case 3:
                    scrollOffsetX += 8;
                    break;
                case 4:
                    scrollOffsetX -= 8;
                    break;
            }
            if (moveStep >= 2) {
                moveState = 1;
                moveStep = 0;
                scrollOffsetX = 0;
                switch (scrollDir) {
                    case 1:
                        if (scrollRegion() == 3) {
                            cameraY++;
                        }
                        cursorY++;
                        scrollOffsetY = 0;
                        break;
                    case 2:
                        if (scrollRegion() == 3) {
                            cameraY--;
                        }
                        cursorY--;
                        scrollOffsetY = 0;
                        break;
                    case 3:
                        if (scrollRegion() == 1) {
                            cameraX++;
                        }
                        cursorX++;
                        scrollOffsetX = 0;
                        break;
                    case 4:
                        if (scrollRegion() == 1) {
                            cameraX--;
                        }
                        cursorX--;
                        scrollOffsetX = 0;
                        break;
                }
                // Landing on a city shows its panel (sliding in from 4 steps up) or retargets a
                // panel that was leaving. Landing on a cell with city id 0 starts closing it.
                if (mapCities[cursorX][cursorY] > 0) {
                    if (cityPanelState == 0) {
                        cityPanelAnim = 4;
                        cityPanelState = 1;
                        selectedCity = mapCities[cursorX][cursorY];
                    }
                    if (cityPanelState == 2) {
                        cityPanelState = 1;
                        selectedCity = mapCities[cursorX][cursorY];
                    }
                } else if (mapCities[cursorX][cursorY] == 0) {
                    if (cityPanelState == 3) {
                        cityPanelState = 2;
                        cityPanelAnim = 0;
                    }
                    if (cityPanelState == 1) {
                        cityPanelState = 2;
                    }
                }
            }
        }
        if (moveStep == 0) {
            switch (pendingKey) {
                case KEY_SOFT_RIGHT:
                    if (subState == 1) {
                        returnToCityMenu();
                        clearKey();
                    }
                    break;
                case KEY_RIGHT:
                    if (cursorX + 1 < mapWidth) {
                        scrollOffsetX = 0;
                        moveState = 2;
                        scrollDir = 3;
                    }
                    break;
                case KEY_LEFT:
                    if (cursorX - 1 >= 0) {
                        scrollOffsetX = 0;
                        moveState = 2;
                        scrollDir = 4;
                    }
                    break;
                case KEY_DOWN:
                    if (cursorY + 1 < mapHeight) {
                        scrollOffsetY = 0;
                        moveState = 2;
                        scrollDir = 1;
                    }
                    break;
                case KEY_UP:
                    if (cursorY - 1 >= 0) {
                        scrollOffsetY = 0;
                        moveState = 2;
                        scrollDir = 2;
                    }
                    break;
                // On a city cell, pressing 5 from the map opens the orders of a city the player
                // owns. While picking a target, the city must be a neighbour (columns 5 to 8) of
                // the issuing city: not the player's for an attack, the player's for a move. Then
                // the general list opens.
                case KEY_5:
                    clearKey();
                    if (mapCities[cursorX][cursorY] > 0) {
                        if (subState == 0 && cityTable[selectedCity][4] == playerFaction) {
                            subState = 1;
                            cityMenuIdx = 0;
                            actionMode = 0;
                            panelSlide = 5;
                            activeCity = selectedCity;
                        }
                        if (subState == 1 && actionMode > 10) {
                            idx = 0;
                            for (idx2 = 0; idx2 < 4; idx2++) {
                                if (cityTable[activeCity][5 + idx2] == selectedCity) {
                                    idx = 1;
                                    break;
                                }
                            }
                            if (idx == 0) {
                                showMessage("\u76ee\u6807\u4e0d\u5728\u53ef\u8fbe\u8303\u56f4\u5185", -1);
                            } else {
                                switch (actionMode) {
                                    case 11:
                                        if (cityTable[selectedCity][4] == playerFaction) {
                                            showMessage("\u4e0d\u80fd\u653b\u6253\u5df1\u65b9\u57ce\u6c60", -1);
                                            break;
                                        }
                                        resetSelection();
                                        break;
                                    case 23:
                                        if (cityTable[selectedCity][4] != playerFaction) {
                                            showMessage("\u4e0d\u662f\u5df1\u65b9\u57ce\u6c60", -1);
                                            break;
                                        }
                                        resetSelection();
                                        break;
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Opens the general list (subState 6) at its first page with no generals chosen.
     */
    void resetSelection() {
        subState = 6;
        statPage = 0;
        armyScroll = 0;
        armySelect = 0;
        for (idx2 = 0; idx2 < 5; idx2++) {
            selectedUnits[idx2] = -1;
        }
    }

    /**
     * Scans the map column by column for the first cell holding the city id and leaves that cell
     * in cityCol/cityRow. If none matches, they keep their previous values.
     */
    void findCityPos(int id) {
        for (tileX = 0; tileX < mapWidth; tileX++) {
            for (tileY = 0; tileY < mapHeight; tileY++) {
                if (mapCities[tileX][tileY] == id) {
                    cityCol = (byte) tileX;
                    cityRow = (byte) tileY;
                    return;
                }
            }
        }
    }

    /**
     * Turns the flag overlay one cell right of and below a city back into a portrait index: the
     * five faction flags from playerStartPos give 0 to 4, overlay 6 gives 10, and anything else
     * gives -1.
     */
    int findCityOwnerIdx(int id) {
        findCityPos(id);

        switch (mapOverlay[cityCol + 1][cityRow + 1]) {
            case 6:
                return 10;
            case 10:
                return 0;
            case 11:
                return 1;
            case 13:
                return 2;
            case 14:
                return 3;
            case 15:
                return 4;
        }
        return -1;
    }

    /**
     * In-game menu: resume, save, load, help (subState 5, which returns here) and back to the main
     * menu, wrapping in both directions. The key is cleared every frame.
     */
    void drawSystemMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(nameImage, 12, 8, ANCHOR_TOP_LEFT);
        g.setColor(14800005);
        for (tmp = 0; tmp < 5; tmp++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            currentItem = systemMenuItems[tmp];
            g.drawString(currentItem, menuOffsets[7] - 3, 48 + 12 * tmp, ANCHOR_TOP_LEFT);
        }

        drawTurnAnim(g, 5, 48 + 12 * systemMenuIndex - 5, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (pendingKey) {
            case KEY_DOWN:
                systemMenuIndex = (byte) ((systemMenuIndex + 1) % 5);
                break;
            case KEY_UP:
                systemMenuIndex = systemMenuIndex == 0 ? 4 : (byte) (systemMenuIndex - 1);
                break;
            case KEY_SOFT_RIGHT:
                subState = 0;
                break;
            case KEY_5:
            case KEY_SOFT_LEFT:
                switch (systemMenuIndex) {
                    case 0:
                        subState = 0;
                        menuIndex = 0;
                        break;
                    case 1:
                        saveGame();
                        break;
                    case 2:
                        loadGame();
                        break;
                    case 3:
                        subState = 5;
                        break;
                    case 4:
                        screenState = 1;
                        subState = 0;
                        break;
                }
                break;
        }
        clearKey();
    }

    /**
     * Sets up a battle between firstCity and secondCity. The player's chosen generals go into
     * leftArmy; up to five ready generals of the other city go into rightArmy, each given one lot
     * if it has none, and -1 fills empty slots. When firstCity is not the player's, one fewer
     * general is taken and the two arrays swap so the attacker is on the left, with armySide 1.
     */
    void beginBattle(byte firstCity, byte secondCity) {
        screenState = 3;
        subState = 0;
        unitSlot = 0;
        armyIndex = 0;
        armySide = 0;
        for (idx = 0; idx < 5; idx++) {
            leftArmy[idx] = selectedUnits[idx];
        }
        byte cityPick;
        if (cityTable[firstCity][4] == playerFaction) {
            cityPick = secondCity;
        } else {
            cityPick = firstCity;
        }

        countArmy(cityPick, 0);
        idx = 0;
        while (idx < 6) {
            tmpValue = findUnit(cityPick, idx);
            if (tmpValue >= 0) {
                if (idx == 5) {
                    break;
                }
                rightArmy[idx] = (byte) tmpValue;
                if (armyValue(tmpValue) == 0) {
                    unitTable[tmpValue][8] = 1;
                }
            } else {
                if (idx < 5) {
                    rightArmy[idx] = -1;
                }
                if (cityTable[firstCity][4] != playerFaction && tmpIndex == idx && tmpIndex != 0) {
                    rightArmy[idx - 1] = -1;
                }
            }
            idx++;
        }

        // the player's army always ends up as armyTmp; armySide 1 means the player defends
        armyTmp = leftArmy;
        if (cityTable[firstCity][4] != playerFaction) {
            leftArmy = rightArmy;
            rightArmy = armyTmp;
            armyTmp = rightArmy;
            armySide = 1;
        }
    }

    /**
     * Battle screen: 0 is a loading frame that swaps world images for soldier sprites, 1 fades in,
     * 2 chooses the next general, 3 fights. Steps 1 and 2 check victory every frame; if one side
     * holds every owned city, the world's ending screen is shown, with faction 5 on defeat, which
     * falls through into the same path.
     */
    void drawBattleScreen(Graphics g) {
        ensureSprites();
        switch (subState) {
            case 0:
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString("\u6b63\u5728\u8f7d\u5165", screenWidth >> 1, (screenHeight >> 1) - 10, ANCHOR_TOP_HCENTER);
                subState = 1;
                unloadImages();
                loadSprites();
                panelSlide = 0;
                break;
            case 1:
                if (panelSlide == 0) {
                    panelSlide++;
                    fadeStep = 0;
                }
                drawSetupGeneral(g);
                switch (checkVictory()) {
                    case -1:
                        playerFaction = 5;
                    case 1:
                        screenState = 2;
                        subState = 10;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (!fadeTransition(g, true)) {
                    subState = 2;
                    break;
                }
                break;
            case 2:
                drawSetupGeneral(g);
                switch (checkVictory()) {
                    case -1:
                        playerFaction = 5;
                    case 1:
                        screenState = 2;
                        subState = 10;
                        break;
                }
                break;
            case 3:
                drawBattle(g);
                break;
        }
    }

    /**
     * Line-up screen: attacker on the left, defender on the right, with the opponent's current
     * general and the player's cursor highlighted. A side with no soldiers left ends the battle. 5
     * starts a fight between the player's highlighted general and the opponent's current one, each
     * lot becoming one soldier slot.
     */
    void drawSetupGeneral(Graphics g) {
        int hasLeft;
        int hasRight;

        drawBattleBackground(g);
        drawFrame(g, 0, 34, 85, 146, 8547885, 5655829);
        drawFrame(g, screenWidth - 63, 34, 85, 146, 7274496, 3538944);
        drawFrame(g, -7, screenHeight - 29, 250, 29, 7171437, 0);
        g.setColor(16777215);
        g.drawString("\u8bf7\u9009\u62e9\u51fa\u6218\u5c06\u9886", screenWidth >> 1, screenHeight - 29 + 6, ANCHOR_TOP_HCENTER);

        g.setColor(7274496);
        g.fillRect(5 + (1 - armySide) * 65, 46 + armyIndex * 15, 60, 15);
        hasLeft = 0;
        hasRight = 0;
        for (idx = 0; idx < 5; idx++) {
            if (idx == unitSlot) {
                g.setColor(7274496);
                g.fillRect(5 + armySide * 65, 46 + idx * 15, 60, 15);
            }
            if (leftArmy[idx] >= 0) {
                if (armyValue(leftArmy[idx]) > 0) {
                    g.setColor(15855560);
                    hasLeft = 1;
                } else {
                    g.setColor(9335407);
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(unitNames[leftArmy[idx]], 11, 46 + idx * 15, ANCHOR_TOP_LEFT);
            }
            if (rightArmy[idx] >= 0) {
                if (armyValue(rightArmy[idx]) > 0) {
                    g.setColor(15855560);
                    hasRight = 1;
                } else {
                    g.setColor(9335407);
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(unitNames[rightArmy[idx]], 75, 46 + idx * 15, ANCHOR_TOP_LEFT);
            }
        }

        // Player attacking: with no defenders left, the city is taken (its remaining generals set
        // to -1 and the player's moved in); with no attackers left, the player retreats.
        if (armySide == 0) {
            if (hasRight == 0) {
                for (idx = 0; idx < unitTable.length; idx++) {
                    if (unitTable[idx][13] == selectedCity && unitTable[idx][14] < -1) {
                        unitTable[idx][14] = -1;
                    }
                }
                for (idx = 0; idx < 5; idx++) {
                    if (selectedUnits[idx] >= 0) {
                        unitTable[selectedUnits[idx]][13] = selectedCity;
                    }
                }
                showMessage(new StringBuffer().append("\u6210\u529f\u5360\u9886").append(cityNames[selectedCity]).toString(), -1);
                setCityOwner(playerFaction, selectedCity);
                returnToCityMenu();
                return;
            }
            if (hasLeft == 0) {
                showMessage(new StringBuffer().append("\u5175\u529b\u4e0d\u8db3\uff0c\u6211\u65b9\u4ece").append(cityNames[selectedCity]).append("\u64a4\u9000").toString(), -1);
                returnToCityMenu();
                return;
            }
        }
        // Player defending: if the player's side has no soldiers, the city goes to the attacking
        // faction and its generals move in; if the attackers have none, the defence held. Either
        // way, turn processing resumes.
        if (armySide == 1) {
            if (hasRight == 0) {
                setCityOwner(turnPhase, selectedCity);
                for (idx = 0; idx < unitTable.length; idx++) {
                    if (unitTable[idx][13] == selectedCity && unitTable[idx][14] < -1) {
                        unitTable[idx][14] = -1;
                    }
                }
                for (idx = 0; idx < 5; idx++) {
                    if (leftArmy[idx] >= 0) {
                        unitTable[leftArmy[idx]][13] = selectedCity;
                    }
                }
                screenState = 2;
                subState = 8;
                return;
            }
            if (hasLeft == 0) {
                screenState = 2;
                subState = 8;
                return;
            }
        }
        drawCityInfo(g);
        switch (pendingKey) {
            case KEY_DOWN:
                if (unitSlot < 4 && armyTmp[unitSlot + 1] >= 0) {
                    unitSlot++;
                }
                break;
            case KEY_UP:
                if (unitSlot > 0) {
                    unitSlot--;
                }
                break;
            case KEY_5:
                if (armySide == 0) {
                    tmpValue = leftArmy[unitSlot];
                    tmpIndex = rightArmy[armyIndex];
                    if (armyValue(tmpValue) <= 0) {
                        break;
                    }
                } else {
                    tmpValue = leftArmy[armyIndex];
                    tmpIndex = rightArmy[unitSlot];
                    if (armyValue(tmpIndex) <= 0) {
                        break;
                    }
                }
                // slots 0-11 hold the left army's soldiers, 12-23 the right army's
                tmp = 0;
                tmpValue2 = 12;
                for (idx = 0; idx < 24; idx++) {
                    combatUnits[idx][3] = 0;
                }
                // Kinds are placed from 2 down to 0: the left general's lots in slots from 0, the
                // right general's from 12, each with full hit points at its spawn point. All other
                // slots keep 0 hit points.
                for (idx = 2; idx >= 0; idx--) {
                    for (idx2 = 0; idx2 < unitTable[tmpValue][8 + idx]; idx2++) {
                        combatUnits[tmp][0] = (short) idx;
                        combatUnits[tmp][1] = unitSpawnPos[tmp][0];
                        combatUnits[tmp][2] = unitSpawnPos[tmp][1];
                        combatUnits[tmp][3] = unitStats[idx][2];
                        combatUnits[tmp][4] = 0;
                        tmp++;
                    }
                    for (idx2 = 0; idx2 < unitTable[tmpIndex][8 + idx]; idx2++) {
                        combatUnits[tmpValue2][0] = (short) idx;
                        combatUnits[tmpValue2][1] = unitSpawnPos[tmpValue2][0];
                        combatUnits[tmpValue2][2] = unitSpawnPos[tmpValue2][1];
                        combatUnits[tmpValue2][3] = unitStats[idx][2];
                        combatUnits[tmpValue2][4] = 0;
                        tmpValue2++;
                    }
                }
                combatRunning = 0;
                combatChoice = 0;
                combatAiFlag = 0;
                combatStage = -2;
                combatSkill[0] = 0;
                combatSkill[1] = 0;
                combatSkill[2] = 0;
                subState = 3;
                break;
        }
        clearKey();
    }

    /**
     * Runs one simulation step while the fight is on and no skill is playing, then draws the
     * soldiers and the header; the pause menu shows while paused. A finished fight returns to the
     * line-up and moves to the opponent's next general when the opponent's side lost.
     */
    void drawBattle(Graphics g) {
        drawBattleBackground(g);
        if (combatRunning == 1 && combatStage < 0) {
            switch (stepBattle()) {
                case 0:
                    if (armySide == 0) {
                        armyIndex++;
                    }
                    subState = 2;
                    unitSlot = 0;
                    break;
                case 1:
                    if (armySide == 1) {
                        armyIndex++;
                    }
                    subState = 2;
                    unitSlot = 0;
                    break;
            }
        }
        drawUnits(g, combatTick);
        drawCityInfo(g);
        if (combatRunning == 0) {
            drawCombatMenu(g);
        }
    }

    /**
     * Pause menu: 0 resumes, 1 to 3 order that soldier kind to advance, and 4 casts the general's
     * skill. The skill costs 120 - column 6 in magic, or 90 when magic is under 50; magic 80 with
     * column 6 at 70, for example, costs 50.
     */
    void drawCombatMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, 22, 45, 90, 120, 7274496, 3538944);
        for (idx = 0; idx < 5; idx++) {
            if (idx == combatChoice) {
                g.setColor(7274496);
                g.fillRect(27, 47 + idx * 15 + 3, 81, 15);
            }
            g.setColor(16777215);
            g.drawString(combatMenuItems[idx], 42, 52 + idx * 15, ANCHOR_TOP_LEFT);
        }
        switch (pendingKey) {
            case KEY_DOWN:
                if (combatChoice < 4) {
                    combatChoice++;
                }
                break;
            case KEY_UP:
                if (combatChoice > 0) {
                    combatChoice--;
                }
                break;
            case KEY_5:
                switch (combatChoice) {
                    case 1:
                    case 2:
                    case 3:
                        combatSkill[combatChoice - 1] = 1;
                        break;
                    case 4:
                        combatUnit = armyTmp[unitSlot];
                        if (unitTable[combatUnit][2] < 50) {
                            tmpValue = 90;
                        } else {
                            tmpValue = 120 - unitTable[combatUnit][6];
                        }
                        if (unitTable[combatUnit][2] < tmpValue) {
                            showMessage("\u9b54\u6cd5\u503c\u4e0d\u8db3", -1);
                            break;
                        }
                        unitTable[combatUnit][2] -= tmpValue;
                        if (unitTable[combatUnit][2] < 0) {
                            unitTable[combatUnit][2] = 0;
                        }
                        combatStage = 0;
                        combatRunning = 1;
                        if (armySide == 0) {
                            combatSide = 0;
                        } else {
                            combatSide = 1;
                        }
                        break;
                }
                if (combatChoice < 4) {
                    combatRunning = 1;
                }
                break;
        }
        clearKey();
    }

    /**
     * One frame of combat. Each live soldier finds the nearest enemy by summed x and y distance.
     * When its cooldown is full and the enemy is within reach it hits; otherwise it builds
     * cooldown or moves toward the enemy. Returns 0 when the right side has no soldiers, 1 when
     * the left has none, -1 otherwise; 5 or the right soft key pauses.
     */
    byte stepBattle() {
        switch (pendingKey) {
            case KEY_SOFT_RIGHT:
            case KEY_5:
                combatRunning = 0;
                combatChoice = 0;
                break;
        }
        clearKey();
        combatTick++;
        if (combatTick > 10000 || combatTick < 0) {
            combatTick = 0;
        }
        for (idx = 0; idx < 12; idx++) {
            if (combatUnits[idx][3] > 0) {
                tmpValue = 9999999;
                tmpIndex = -1;
                for (idx2 = 12; idx2 < 24; idx2++) {
                    if (combatUnits[idx2][3] > 0) {
                        tmp = Math.abs(combatUnits[idx][1] - combatUnits[idx2][1]) + Math.abs(combatUnits[idx][2] - combatUnits[idx2][2]);
                        if (tmp < tmpValue) {
                            tmpValue = tmp;
                            tmpIndex = idx2;
                        }
                    }
                }
                if (tmpIndex == -1) {
                    return 0;
                }
                // Cooldown full and target in reach: hit and flag the attack pose (100). A kill
                // removes one lot of that kind from the owning general and adds 100 to the damage
                // shown. A soldier out of reach falls through to moving.
                if (combatUnits[idx][4] >= unitStats[combatUnits[idx][0]][1]) {
                    if (Math.abs(combatUnits[idx][1] - combatUnits[tmpIndex][1]) <= unitStats[combatUnits[idx][0]][3] && Math.abs(combatUnits[idx][2] - combatUnits[tmpIndex][2]) <= unitStats[combatUnits[idx][0]][4]) {
                        combatUnits[idx][4] = 100;
                        combatUnits[tmpIndex][3] -= unitStats[combatUnits[idx][0]][5];
                        if (combatUnits[tmpIndex][3] <= 0) {
                            if (armySide == 0) {
                                unitTable[rightArmy[armyIndex]][8 + combatUnits[tmpIndex][0]]--;
                            } else {
                                unitTable[rightArmy[unitSlot]][8 + combatUnits[tmpIndex][0]]--;
                            }
                            combatUnits[tmpIndex][3] = 0;
                            combatDamageRight[0] += 100;
                        }
                        continue;
                    }
                } else {
                    combatUnits[idx][4]++;
                }
                // The player's soldiers move only after being ordered to advance; the AI's always
                // move. A soldier moves up only while its y is above 70.
                if (armySide != 0 || combatSkill[combatUnits[idx][0]] != 0) {
                    if (combatUnits[idx][1] < combatUnits[tmpIndex][1]) {
                        combatUnits[idx][1] += unitStats[combatUnits[idx][0]][0];
                    } else if (combatUnits[idx][1] > combatUnits[tmpIndex][1]) {
                        combatUnits[idx][1] -= unitStats[combatUnits[idx][0]][0];
                    }
                    if (combatUnits[idx][2] < combatUnits[tmpIndex][2]) {
                        combatUnits[idx][2] += unitStats[combatUnits[idx][0]][0];
                    } else if (combatUnits[idx][2] > combatUnits[tmpIndex][2] && combatUnits[idx][2] > 70) {
                        combatUnits[idx][2] -= unitStats[combatUnits[idx][0]][0];
                    }
                }
            }
        }
        for (idx = 12; idx < 24; idx++) {
            if (combatUnits[idx][3] > 0) {
                tmpValue = 999999999;
                tmpIndex = -1;
                for (idx2 = 0; idx2 < 12; idx2++) {
                    if (combatUnits[idx2][3] > 0) {
                        tmp = Math.abs(combatUnits[idx][1] - combatUnits[idx2][1]) + Math.abs(combatUnits[idx][2] - combatUnits[idx2][2]);
                        if (tmp < tmpValue) {
                            tmpValue = tmp;
                            tmpIndex = idx2;
                        }
                    }
                }
                if (tmpIndex == -1) {
                    return 1;
                }
                if (combatUnits[idx][4] >= unitStats[combatUnits[idx][0]][1]) {
                    if (Math.abs(combatUnits[idx][1] - combatUnits[tmpIndex][1]) <= unitStats[combatUnits[idx][0]][3] && Math.abs(combatUnits[idx][2] - combatUnits[tmpIndex][2]) <= unitStats[combatUnits[idx][0]][4]) {
                        combatUnits[idx][4] = 100;
                        combatUnits[tmpIndex][3] -= unitStats[combatUnits[idx][0]][5];
                        if (combatUnits[tmpIndex][3] <= 0) {
                            if (armySide == 0) {
                                unitTable[leftArmy[unitSlot]][8 + combatUnits[tmpIndex][0]]--;
                            } else {
                                unitTable[leftArmy[armyIndex]][8 + combatUnits[tmpIndex][0]]--;
                            }
                            combatDamageLeft[0] += 100;
                            combatUnits[tmpIndex][3] = 0;
                        }
                        continue;
                    }
                } else {
                    combatUnits[idx][4]++;
                }
                if (armySide != 1 || combatSkill[combatUnits[idx][0]] != 0) {
                    if (combatUnits[idx][1] < combatUnits[tmpIndex][1]) {
                        combatUnits[idx][1] += unitStats[combatUnits[idx][0]][0];
                    }
                    if (combatUnits[idx][1] > combatUnits[tmpIndex][1]) {
                        combatUnits[idx][1] -= unitStats[combatUnits[idx][0]][0];
                    }
                    if (combatUnits[idx][2] < combatUnits[tmpIndex][2]) {
                        combatUnits[idx][2] += unitStats[combatUnits[idx][0]][0];
                    }
                    if (combatUnits[idx][2] > combatUnits[tmpIndex][2] && combatUnits[idx][2] > 70) {
                        combatUnits[idx][2] -= unitStats[combatUnits[idx][0]][0];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Draws soldiers from top to bottom so lower ones overlap upper ones, taking each one's pose
     * and frame from spriteOffsets, and shifts the damage numbers. It also runs skills: the AI
     * starts one with about 9 chances in 1001 per frame, and when the skill's 12 frames end it
     * kills damage / 100 live enemy soldiers.
     */
    void drawUnits(Graphics g, int frame) {
        for (idx = 0; idx < 24; idx++) {
            combatUnitDrawn[idx] = 0;
        }
        tmpIndex = -1;
        // draws live soldiers sorted by y; the damage loop reuses idx, so this only ends when none are left
        for (idx = 0; idx < 24; idx++) {
            tmpValue = 1000;
            tmp = -1;
            for (idx2 = 0; idx2 < 24; idx2++) {
                if (combatUnits[idx2][3] > 0 && combatUnits[idx2][2] <= tmpValue && combatUnits[idx2][2] >= tmpIndex && combatUnitDrawn[idx2] == 0) {
                    tmpValue = combatUnits[idx2][2];
                    tmp = idx2;
                }
            }
            if (tmp == -1) {
                break;
            }
            combatUnitDrawn[tmp] = 1;
            tmpIndex = tmpValue;
            // An attack flag shows the attack pose for this one frame and is reset, which restarts
            // the cooldown.
            if (combatUnits[tmp][4] == 100) {
                tmpValue2 = (combatUnits[tmp][0] << 1) + 1;
                combatUnits[tmp][4] = 0;
            } else {
                tmpValue2 = combatUnits[tmp][0] << 1;
            }
            if (tmp >= 12) {
                tmpValue2 += 6;
            }
            tileX = combatUnits[tmp][1];
            tileY = combatUnits[tmp][2];
            // Example: pose row 0 has two (offset, width) pairs, so even ticks draw 21 px wide at
            // x - 0 and odd ticks 22 px wide at x - 21.
            idx2 = frame % (spriteOffsets[tmpValue2].length >> 1);
            tmpValue = tileX - spriteOffsets[tmpValue2][idx2 << 1];
            tmpValue2 = spriteOffsets[tmpValue2][(idx2 << 1) + 1];
            drawImageClip(g, soldierImages[combatUnits[tmp][0]], tileX, tileY, tmpValue2, screenHeight, tmpValue, tileY);
            g.setClip(0, 0, screenWidth, screenHeight);
            for (idx = 0; idx < 3; idx++) {
                if (combatDamageLeft[idx] > 0) {
                    drawNumber(g, combatDamageLeft[idx], 50, 100 - idx * 5);
                }
                if (combatDamageRight[idx] > 0) {
                    drawNumber(g, combatDamageRight[idx], 117, 100 - idx * 5);
                }
            }
        }
        combatDamageLeft[2] = combatDamageLeft[1];
        combatDamageLeft[1] = combatDamageLeft[0];
        combatDamageLeft[0] = 0;
        combatDamageRight[2] = combatDamageRight[1];
        combatDamageRight[1] = combatDamageRight[0];
        combatDamageRight[0] = 0;
        if (combatStage == -2 && nextRandom(1000) <= 8) {
            combatRunning = 1;
            combatStage = 0;
            if (armySide == 0) {
                combatSide = 1;
                combatUnit = rightArmy[armyIndex];
            } else {
                combatSide = 0;
                combatUnit = leftArmy[armyIndex];
            }
        }
        if (combatStage >= 0) {
            for (idx = 0; idx < combatTargets.length; idx++) {
                if (combatStage >= idx) {
                    tmp = (combatStage - idx) % 5 + unitTable[combatUnit][12] * 5;
                    tileX = (short) (combatTargets[idx][0] - attackPattern[tmp][2]);
                    tileY = (short) (combatTargets[idx][1] - attackPattern[tmp][3]);
                }
            }
            combatStage++;
            if (combatStage >= 12) {
                combatStage = -2;
                // Skill damage is 100 when column 6 is below 50, otherwise (column 6 - 50) x 11. A
                // value of 70, for example, gives 220, which kills 2 soldiers.
                if (unitTable[combatUnit][6] < 50) {
                    tmpValue = 100;
                } else {
                    tmpValue = (unitTable[combatUnit][6] - 50) * 11;
                }
                if (combatSide == 0) {
                    combatDamageRight[0] = tmpValue;
                    tmpIndex = 12;
                    tmpValue2 = 24;
                } else {
                    combatDamageLeft[0] = tmpValue;
                    tmpIndex = 0;
                    tmpValue2 = 12;
                }
                tmpValue = 0;
                for (idx = tmpIndex; idx < tmpValue2; idx++) {
                    if (combatUnits[idx][3] > 0) {
                        if (combatSide == 0) {
                            unitTable[rightArmy[armySide == 0 ? armyIndex : unitSlot]][8 + combatUnits[idx][0]]--;
                        } else {
                            unitTable[leftArmy[armySide == 0 ? unitSlot : armyIndex]][8 + combatUnits[idx][0]]--;
                        }
                        combatUnits[idx][3] = 0;
                        tmpValue++;
                        if (tmpValue >= (combatSide == 0 ? combatDamageRight[0] : combatDamageLeft[0]) / 100) {
                            break;
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    void drawBattleBackground(Graphics g) {
        // Green field while fighting, black while a skill plays.
        if (combatStage < 0) {
            g.setColor(100, 255, 100);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Header: the contested city's name, the soldier totals of the two fighting generals, and
     * their factions' portraits, attacker on the left.
     */
    void drawCityInfo(Graphics g) {
        g.setColor(16770578);
        g.drawString(cityNames[selectedCity], screenWidth >> 1, 5, ANCHOR_TOP_HCENTER);

        if (armySide == 0) {
            tmpIndex = leftArmy[unitSlot];
            tmpValue2 = rightArmy[armyIndex];
            idx = playerFaction;
            idx2 = cityTable[selectedCity][4];
        } else {
            tmpIndex = leftArmy[armyIndex];
            tmpValue2 = rightArmy[unitSlot];
            idx = turnPhase;
            idx2 = playerFaction;
        }
        drawImageClip(g, headImage, 8, 10, 22, 30, 8 - 22 * idx, 8);
        drawImageClip(g, headImage, 106, 10, 22, 30, 106 - 22 * idx2, 8);
        drawNumber(g, armyValue(tmpIndex), 32, 27);
        drawNumber(g, armyValue(tmpValue2), 68, 27);
    }

    /**
     * Soldiers of a general: 100 per lot over all three kinds, or 0 for -1. Example: lots 2, 3 and
     * 1 give 600.
     */
    int armyValue(int unitId) {
        return unitId < 0 ? 0 : 100 * (unitTable[unitId][8] + unitTable[unitId][9] + unitTable[unitId][10]);
    }

    /**
     * Loads the three soldier strips; unloadSprites drops them on every world frame and
     * ensureSprites reloads any that are missing.
     */
    void loadSprites() {
        try {
            soldierImages[0] = Image.createImage("/0.png");
            soldierImages[1] = Image.createImage("/1.png");
            soldierImages[2] = Image.createImage("/2.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void unloadSprites() {
        try {
            soldierImages[0] = null;
            soldierImages[1] = null;
            soldierImages[2] = null;
            battleExtraImage = null;
        } catch (Exception ex) {
        }
    }

    void ensureSprites() {
        try {
            if (soldierImages[0] == null) {
                soldierImages[0] = Image.createImage("/0.png");
            }
            if (soldierImages[1] == null) {
                soldierImages[1] = Image.createImage("/1.png");
            }
            if (soldierImages[2] == null) {
                soldierImages[2] = Image.createImage("/2.png");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Wipes a band of 14 black stripes across the screen, 20 px per call. Fading in, the stripes
     * widen (2 x i) and the black area runs ahead of them; fading out, they narrow and the black
     * area grows behind them. Returns true while running and false on the 15th call, resetting
     * fadeStep; a fade out then blacks the whole screen.
     */
    boolean fadeTransition(Graphics g, boolean fadeIn) {
        g.setColor(0);
        for (idx = 0; idx < 14; idx++) {
            g.fillRect((fadeStep + idx) * 20 - 160, 0, fadeIn ? 2 * idx : 18 - 2 * idx, screenHeight);
        }
        g.fillRect(fadeIn ? (fadeStep + idx) * 20 - 160 : -160, 0, fadeIn ? screenWidth + 50 : fadeStep * 20, screenHeight);
        fadeStep++;
        if (fadeStep > 14) {
            fadeStep = 0;
            if (!fadeIn) {
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            return false;
        }
        return true;
    }

    /**
     * Panel at x,y of size w x h: four nested outlines (dark, light, dark, then color), each drawn
     * both rounded and square, with the inside filled with bg from 5 px in.
     */
    void drawFrame(Graphics g, int x, int y, int w, int h, int color, int bg) {
        g.setColor(bg);
        g.fillRect(x + 5, y + 5, w - 9, h - 9);
        g.setColor(7171437);
        g.drawRoundRect(x, y, w, h, 8, 8);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(11909301);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 8, 8);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(7171437);
        g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(color);
        g.drawRoundRect(x + 3, y + 3, w - 6, h - 6, 8, 8);
        g.drawRect(x + 4, y + 4, w - 8, h - 8);
    }

    void drawPixelMap(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Each group's rectangles are four shorts apiece, so a group of 28 values draws 7
        // rectangles in that group's colour.
        for (idx = 0; idx < pixelMapRects.length; idx++) {
            for (idx2 = 0; idx2 < pixelMapRects[idx].length / 4; idx2++) {
                g.setColor(pixelMapColors[idx]);
                g.fillRect(pixelMapRects[idx][idx2 * 4], pixelMapRects[idx][idx2 * 4 + 1], pixelMapRects[idx][idx2 * 4 + 2], pixelMapRects[idx][idx2 * 4 + 3]);
            }
        }
    }

    /**
     * Draws src with its top-left corner at drawX,drawY but only inside the clip rectangle, which
     * is how single frames are cut from strips. The clip stays set afterwards.
     */
    void drawImageClip(Graphics g, Image src, int clipX, int clipY, int clipW, int clipH, int drawX, int drawY) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(src, drawX, drawY, ANCHOR_TOP_LEFT);
    }

    /**
     * Draws text in color at half brightness per channel; 0xFF8040, for example, becomes 0x7F4020.
     */
    void drawTextColor(Graphics g, String text, int x, int y, int anchor, int color, boolean dim) {
        tmpValue = ((color >> 16) & 0xFF) >> 1;
        tmpIndex = ((color >> 8) & 0xFF) >> 1;
        tmpValue2 = (color & 0xFF) >> 1;
        g.setColor((tmpValue << 16) + (tmpIndex << 8) + tmpValue2);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Reads the map file and the generals when no map is loaded, then resets scrolling and places
     * the camera around the cursor. The file holds width and height bytes, one (tile, city,
     * overlay) triple per cell column by column, then a short general count, and per general 15
     * stat bytes, a name-length byte and a UTF-8 name.
     */
    void loadMap() {
        InputStream is = null;
        DataInputStream dis = null;
        if (mapTiles == null) {
            try {
                is = AppMidlet.instance.getClass().getResourceAsStream("1.m");
                dis = new DataInputStream(is);
                mapWidth = dis.readByte();
                mapHeight = dis.readByte();
                mapTiles = new byte[mapWidth][mapHeight];
                mapCities = new byte[mapWidth][mapHeight];
                mapOverlay = new byte[mapWidth][mapHeight];
                // run-length encoded: -2 followed by a count repeats the previous cell
                short skip = 0;
                for (idx = 0; idx < mapWidth; idx++) {
                    for (idx2 = 0; idx2 < mapHeight; idx2++) {
                        if (skip > 0) {
                            skip--;
                        } else {
                            byte cmd = dis.readByte();
                            if (cmd == -2) {
                                // The count includes the current cell: -2 followed by 5 gives this
                                // cell and the next four the last triple.
                                skip = (short) (dis.readShort() - 1);
                            } else {
                                chunkBuffer[0] = cmd;
                                chunkBuffer[1] = dis.readByte();
                                chunkBuffer[2] = dis.readByte();
                            }
                        }
                        mapTiles[idx][idx2] = chunkBuffer[0];
                        mapCities[idx][idx2] = chunkBuffer[1];
                        mapOverlay[idx][idx2] = chunkBuffer[2];
                    }
                }
                tmpValue = dis.readShort();
                unitTable = new byte[tmpValue][15];
                unitNames = new String[tmpValue];
                for (idx = 0; idx < tmpValue; idx++) {
                    for (idx2 = 0; idx2 < 15; idx2++) {
                        unitTable[idx][idx2] = dis.readByte();
                    }
                    tmpIndex = dis.readByte();
                    byte[] nameBytes = new byte[tmpIndex];
                    dis.read(nameBytes, 0, tmpIndex);
                    unitNames[idx] = new String(nameBytes, "UTF-8");
                }
                dis.close();
                dis = null;
                is = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        scrollOffsetX = 0;
        scrollOffsetY = 0;
        moveState = 1;
        moveStep = 0;
        clearKey();
        selectedCity = mapCities[cursorX][cursorY];
        // The camera goes where the cursor sits margin + 1 cells from its left and top edges,
        // clamped at -1. If the view overruns the far edge, it is pinned to that edge, or, when it
        // was also clamped at the start, shifted back by half the overflow. Example: cursorX 6
        // with margin 4 gives cameraX 1.
        cameraX = cursorX - cityMarginX - 1;
        cameraY = cursorY - cityMarginY - 1;
        idx = 0;
        if (cameraX <= -1) {
            cameraX = -1;
            idx = 1;
        }
        if (cameraX + visibleCols + 2 > mapWidth - 1) {
            if (idx == 1) {
                cameraX -= (visibleCols + 2 - mapWidth) / 2;
            } else {
                cameraX = mapWidth - (visibleCols + 1);
            }
        }
        idx = 0;
        if (cameraY <= -1) {
            cameraY = -1;
            idx = 1;
        }
        if (cameraY + visibleRows + 2 >= mapHeight - 1) {
            if (idx == 1) {
                cameraY -= (visibleRows + 2 - mapHeight) / 2;
            } else {
                cameraY = mapHeight - (visibleRows + 1);
            }
        }
        System.gc();
    }

    /**
     * Loads every map-screen image; unloadImages drops most of them before a battle and
     * ensureImages reloads any that are missing.
     */
    void loadImages() {
        try {
            groundTile = Image.createImage("/bk1.png");
            overlayTile = Image.createImage("/bk2.png");
            nameImage = Image.createImage("/name.png");
            numberImage = Image.createImage("/number.png");
            turnImage = Image.createImage("/turn.png");
            headImage = Image.createImage("/head.png");
            turnImage3 = Image.createImage("/turn3.png");
        } catch (Exception ex) {
        }
    }

    void unloadImages() {
        try {
            groundTile = null;
            overlayTile = null;
            turnImage = null;
            turnImage3 = null;
            nameImage = null;
        } catch (Exception ex) {
        }
    }

    void ensureImages() {
        try {
            if (groundTile == null) {
                groundTile = Image.createImage("/bk1.png");
            }
            if (overlayTile == null) {
                overlayTile = Image.createImage("/bk2.png");
            }
            if (turnImage == null) {
                turnImage = Image.createImage("/turn.png");
            }
            if (turnImage3 == null) {
                turnImage3 = Image.createImage("/turn3.png");
            }
            if (nameImage == null) {
                nameImage = Image.createImage("/name.png");
            }
            if (headImage == null) {
                headImage = Image.createImage("/head.png");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Title-screen images; unloadTitle drops them before the story starts.
     */
    void loadTitle() {
        try {
            titleImage = Image.createImage("/title.png");
            nameImage = Image.createImage("/name.png");
            turnImage = Image.createImage("/turn.png");
        } catch (Exception ex) {
        }
    }

    public void unloadTitle() {
        try {
            titleImage = null;
            nameImage = null;
            turnImage = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Queues text for drawMessageBox, appended to anything still pending, and restarts its scroll.
     * type is stored in messageMode.
     */
    public void showMessage(String msg, int type) {
        messageText = new StringBuffer().append(messageText).append(msg).toString();
        messageMode = type;
        messageActive = true;
        messageScroll = 0;
    }


    /**
     * Up goes back one line. Down, 5 or either soft key goes forward, and going past the last line
     * closes the box.
     */
    void updateMessage() {
        switch (pendingKey) {
            case KEY_UP:
                if (messageScroll > 0) {
                    messageScroll--;
                }
                break;
            case KEY_DOWN:
            case KEY_SOFT_LEFT:
            case KEY_SOFT_RIGHT:
            case KEY_5:
                messageScroll++;
                break;
        }
        clearKey();
    }


    /**
     * Shows one wrapped line of the message, messageScroll lines in, wrapping at
     * messageCharsPerLine. Once scrolled past the end, it clears the text and closes the box.
     */
    void drawMessageBox(Graphics g) {
        int lineUnit = 1;
        int boxY = 84;
        int textX = 3;
        g.setClip(0, 0, screenWidth, screenHeight);

        drawFrame(g, 0, boxY - 4, screenWidth, 33, 8547885, 0);
        int lineNum = 0, charNum = 0, endIdx;
        for (endIdx = 0; endIdx < messageText.length() && lineNum / lineUnit < messageScroll; endIdx++) {
            if (++charNum >= messageCharsPerLine || messageText.charAt(endIdx) == '\n') {
                lineNum++;
                charNum = 0;
                if (endIdx < messageText.length() - 1 && messageText.charAt(endIdx + 1) == '\n') {
                    endIdx++;
                }
            }
        }
        if (endIdx < messageText.length()) {
            g.setColor(15195071);
            drawWrappedText(g, messageText, textX + 3, boxY + 4, endIdx, lineUnit, messageCharsPerLine);
        } else {
            messageScroll = 0;
            messageText = "";
            messageActive = false;
        }
    }

    void setDefaultFont(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    }


    // '&' is a soft break marker: it is not drawn and restarts the character count
    void drawWrappedText(Graphics g, String text, int x, int y, int pos, int maxLines, int maxChars) {
        // Draws at most maxLines lines from pos, each of at most maxChars characters, 18 px apart.
        // A newline ends a line early and a doubled newline counts once. Example with maxChars 8:
        // ABCDEFGHIJ gives ABCDEFGH, then IJ.
        String line = "";
        int lineNum = 0, charCount = 0;
        while (pos < text.length() && lineNum < maxLines) {
            if (text.charAt(pos) != '\n' && text.charAt(pos) != '&') {
                line = new StringBuffer().append(line).append(text.charAt(pos)).toString();
            }
            if (++charCount >= maxChars || text.charAt(pos) == '\n' || pos >= text.length() - 1) {
                g.drawString(line, x, y + lineNum * 18, 0);
                lineNum++;
                charCount = 0;
                line = "";
                if (pos < text.length() - 1 && text.charAt(pos + 1) == '\n') {
                    pos++;
                }
            }
            if (text.charAt(pos) == '&') {
                charCount = 0;
            }
            pos++;
        }
    }

    /**
     * Writes one record: the faction as an int, the month as a short, city rows 1 to 20 (columns
     * 0-4 and 9-10) as shorts, eight bytes per general (columns 1, 2, 7, 8, 9, 10, 13 and 14), and
     * the 21 x 3 stock bytes. Neighbour columns 5 to 8 are not saved because initCities restores
     * them. The first save adds record 1; later saves overwrite it.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(playerFaction);
            dos.writeShort(turnCount);
            for (idx = 1; idx < 21; idx++) {
                for (idx2 = 0; idx2 < 11; idx2++) {
                    if (idx2 < 5 || idx2 > 8) {
                        dos.writeShort(cityTable[idx][idx2]);
                    }
                }
            }
            for (idx = 0; idx < unitTable.length; idx++) {
                dos.writeByte(unitTable[idx][1]);
                dos.writeByte(unitTable[idx][2]);
                dos.writeByte(unitTable[idx][7]);
                dos.writeByte(unitTable[idx][8]);
                dos.writeByte(unitTable[idx][9]);
                dos.writeByte(unitTable[idx][10]);
                dos.writeByte(unitTable[idx][13]);
                dos.writeByte(unitTable[idx][14]);
            }
            for (idx = 0; idx < 21; idx++) {
                for (int k = 0; k < 3; k++) {
                    dos.writeByte(tradeStock[idx][k]);
                }
            }
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            RecordStore rs = RecordStore.openRecordStore("sunx_slg1", true);
            try {
                if (rs.getNumRecords() <= 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            System.gc();
            messageText = "";
            showMessage("\u4fdd\u5b58\u6210\u529f", -1);
        } catch (Exception ex) {
            messageText = "";
            showMessage("\u4fdd\u5b58\u5931\u8d25", -1);
        }
    }

    /**
     * Reads the record written by saveGame in the same order. initCities runs first, restoring the
     * neighbour columns and clearing the map so that loadMap rebuilds the general table that the
     * saved bytes then overwrite; owned cities get their flags back on the overlay. Returns 0 when
     * there is no save; on success it switches to the world's loading step and returns 1.
     */
    public byte loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("sunx_slg1", true);
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                messageText = "";
                showMessage("\u6ca1\u6709\u8fdb\u5ea6", -1);
                return 0;
            }
            initCities();
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            playerFaction = dis.readInt();
            turnCount = dis.readShort();
            if (mapTiles == null) {
                loadMap();
            }
            for (idx = 1; idx < 21; idx++) {
                for (idx2 = 0; idx2 < 11; idx2++) {
                    if (idx2 < 5 || idx2 > 8) {
                        cityTable[idx][idx2] = dis.readShort();
                        if (idx2 == 4 && cityTable[idx][idx2] >= 0) {
                            findCityPos(idx);
                            mapOverlay[cityCol + 1][cityRow + 1] = playerStartPos[cityTable[idx][idx2]][2];
                        }
                    }
                }
            }
            for (idx = 0; idx < unitTable.length; idx++) {
                unitTable[idx][1] = dis.readByte();
                unitTable[idx][2] = dis.readByte();
                unitTable[idx][7] = dis.readByte();
                unitTable[idx][8] = dis.readByte();
                unitTable[idx][9] = dis.readByte();
                unitTable[idx][10] = dis.readByte();
                unitTable[idx][13] = dis.readByte();
                unitTable[idx][14] = dis.readByte();
            }
            for (idx = 0; idx < 21; idx++) {
                for (int k = 0; k < 3; k++) {
                    tradeStock[idx][k] = dis.readByte();
                }
            }
            dis.close();
            bais.close();
            System.gc();
            cursorX = playerStartPos[playerFaction][0];
            cursorY = playerStartPos[playerFaction][1];
            cityPanelState = 3;
            screenState = 2;
            subState = 3;
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    /**
     * 8x8 arrow in two colours: type 0 points left, 1 right, 2 up, 3 down.
     */
    void drawIcon(Graphics g, int x, int y, int type, int color1, int color2) {
        if (type == 0) {
            g.setColor(color1);
            g.drawLine(x + 0, y + 3, x + 7, y + 0);
            g.drawLine(x + 0, y + 4, x + 7, y + 7);
            g.drawLine(x + 7, y + 0, x + 7, y + 7);
            g.setColor(color2);
            g.fillRect(x + 2, y + 3, 2, 2);
            g.fillRect(x + 4, y + 2, 2, 4);
            g.fillRect(x + 6, y + 1, 1, 6);
        }
        if (type == 1) {
            g.setColor(color1);
            g.drawLine(x + 0, y + 0, x + 7, y + 3);
            g.drawLine(x + 0, y + 7, x + 7, y + 4);
            g.drawLine(x + 0, y + 0, x + 0, y + 7);
            g.setColor(color2);
            g.fillRect(x + 4, y + 3, 2, 2);
            g.fillRect(x + 2, y + 2, 2, 4);
            g.fillRect(x + 1, y + 1, 1, 6);
        }
        if (type == 2) {
            g.setColor(color2);
            g.fillRect(x + 1, y + 6, 6, 1);
            g.fillRect(x + 2, y + 4, 4, 2);
            g.fillRect(x + 3, y + 2, 2, 2);
            g.setColor(color1);
            g.drawLine(x + 0, y + 7, x + 7, y + 7);
            g.drawLine(x + 0, y + 7, x + 3, y + 0);
            g.drawLine(x + 4, y + 0, x + 7, y + 7);
        }
        if (type == 3) {
            g.setColor(color1);
            g.drawLine(x + 0, y + 0, x + 7, y + 0);
            g.drawLine(x + 0, y + 0, x + 3, y + 7);
            g.drawLine(x + 4, y + 7, x + 7, y + 0);
            g.setColor(color2);
            g.fillRect(x + 1, y + 1, 6, 1);
            g.fillRect(x + 2, y + 2, 4, 2);
            g.fillRect(x + 3, y + 4, 2, 2);
        }
    }

    /**
     * Single-colour form of the palette swap.
     */
    public void swapPaletteColors(byte[] bytes, int fromColor, int toColor) {
        swapPaletteColors(bytes, new int[]{fromColor}, new int[]{toColor});
    }

    // swaps colours in a PNG's PLTE chunk and rewrites the chunk's CRC
    public void swapPaletteColors(byte[] bytes, int[] fromColors, int[] toColors) {
        // Finds the bytes of 'PLTE' and reads the chunk length from the four bytes before them.
        // Each RGB entry that matches a fromColors entry becomes the toColors entry at the same
        // index, and the CRC is recomputed over type and data, as PNG requires, and stored
        // big-endian after the data. If no chunk is found, the exception is swallowed before
        // anything is written.
        int plteIndex = bytes.length;
        int crc = -1;
        try {
            for (idx = 0; idx < plteIndex; idx++) {
                if (bytes[idx] == 80 && bytes[idx + 1] == 76 && bytes[idx + 2] == 84 && bytes[idx + 3] == 69) {
                    plteIndex = idx;
                    break;
                }
            }
            idx = 0;
            while (idx < 4) {
                crc = crcStep(bytes[plteIndex + idx], crc);
                idx++;
            }
            int paletteLength = (bytes[plteIndex - 4] & 0xFF) << 24 | (bytes[plteIndex - 3] & 0xFF) << 16 | (bytes[plteIndex - 2] & 0xFF) << 8 | bytes[plteIndex - 1] & 0xFF;
            for (int i = 0; i < paletteLength; i += 3) {
                int red = bytes[plteIndex + 4 + i] & 0xFF;
                int green = bytes[plteIndex + 4 + i + 1] & 0xFF;
                int blue = bytes[plteIndex + 4 + i + 2] & 0xFF;
                for (idx2 = 0; idx2 < fromColors.length; idx2++) {
                    if (red == ((fromColors[idx2] >> 16) & 0xFF) && green == ((fromColors[idx2] >> 8) & 0xFF) && blue == (fromColors[idx2] & 0xFF)) {
                        red = (toColors[idx2] >> 16) & 0xFF;
                        green = (toColors[idx2] >> 8) & 0xFF;
                        blue = toColors[idx2] & 0xFF;
                        bytes[plteIndex + 4 + i] = (byte) red;
                        bytes[plteIndex + 4 + i + 1] = (byte) green;
                        bytes[plteIndex + 4 + i + 2] = (byte) blue;
                    }
                }
                crc = crcStep(bytes[plteIndex + 4 + i], crc);
                crc = crcStep(bytes[plteIndex + 4 + i + 1], crc);
                crc = crcStep(bytes[plteIndex + 4 + i + 2], crc);
            }
            int finalCrc = ~crc;
            bytes[plteIndex + 4 + paletteLength] = (byte) (finalCrc >> 24);
            bytes[plteIndex + 4 + paletteLength + 1] = (byte) (finalCrc >> 16);
            bytes[plteIndex + 4 + paletteLength + 2] = (byte) (finalCrc >> 8);
            bytes[plteIndex + 4 + paletteLength + 3] = (byte) finalCrc;
        } catch (Exception ex) {
        }
    }


    /**
     * One byte of the standard reflected CRC-32 with polynomial 0xEDB88320: start from -1, feed
     * each byte, then complement at the end.
     */
    public int crcStep(byte data, int crc) {
        tmpValue = data & 0xFF;
        crc ^= tmpValue;
        idx2 = 0;
        while (idx2 < 8) {
            if ((crc & 1) != 0) {
                crc = (crc >>> 1) ^ 0xEDB88320;
            } else {
                crc >>>= 1;
            }
            idx2++;
        }

        return crc;
    }


    // reads a named entry from a resource pack: [4 skipped bytes][count]{[nameLen][name][size][data]}
    public Image loadPackedImage(String key, String packFile) {
        // Returns the image for the entry named key (names compared as ISO-8859-1), skipping other
        // entries by their size; returns null when the entry is absent or anything fails. The
        // shared tmpValue chooses an optional recolour: at 100 or more, with tmpValue % 100 equal
        // to 1, three palette colours are swapped before decoding.
        try {
            InputStream packStream = AppMidlet.instance.getClass().getResourceAsStream(packFile);
            DataInputStream packedReader = new DataInputStream(packStream);
            packedReader.skipBytes(4);
            byte count = packedReader.readByte();
            int counter = 0;
            while (counter < count) {
                byte nameLen = packedReader.readByte();
                byte[] nameBytes = new byte[nameLen];
                packedReader.read(nameBytes, 0, nameLen);
                String name = new String(nameBytes, "ISO8859_1");
                int size = packedReader.readInt();
                if (!name.equals(key)) {
                    packedReader.skipBytes(size);
                    counter++;
                    continue;
                }
                byte[] buf = new byte[size];
                packedReader.read(buf, 0, size);
                if (tmpValue / 100 > 0) {
                    int[] mapColor1 = new int[3];
                    int[] mapColor2 = new int[3];

                    switch (tmpValue % 100) {
                        case 1:
                            mapColor1[0] = 13355373;
                            mapColor1[1] = 12230483;
                            mapColor1[2] = 11170624;
                            mapColor2[0] = 14656887;
                            mapColor2[1] = 11170624;
                            mapColor2[2] = 11422748;
                            break;
                    }

                    swapPaletteColors(buf, mapColor1, mapColor2);
                }

                Image img = Image.createImage(buf, 0, buf.length);
                packedReader.close();
                return img;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Maps 2, 4, 6 and 8 to the arrows and fire to 5, then stores the result in pendingKey for the
     * next frame; a later press overwrites a key not yet read.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case FullCanvas.KEY_NUM2:
                keyCode = KEY_UP;
                break;
            case FullCanvas.KEY_NUM4:
                keyCode = KEY_LEFT;
                break;
            case FullCanvas.KEY_NUM6:
                keyCode = KEY_RIGHT;
                break;
            case FullCanvas.KEY_NUM8:
                keyCode = KEY_DOWN;
                break;
        }
        pendingKey = keyCode;
        if (keyCode == KEY_FIRE) {
            pendingKey = KEY_5;
        }
        // '*' hands every city not held by faction 0 back to neutral
        if (keyCode == FullCanvas.KEY_STAR) {
            for (idx = 0; idx < cityTable.length; idx++) {
                if (cityTable[idx][4] != 0) {
                    cityTable[idx][4] = -1;
                }
            }
        }
    }


    /**
     * Releasing an arrow while walking the map or picking a target clears the key, which is what
     * stops the cursor. Elsewhere the screens clear keys themselves.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case FullCanvas.KEY_NUM2:
                keyCode = KEY_UP;
                break;
            case FullCanvas.KEY_NUM4:
                keyCode = KEY_LEFT;
                break;
            case FullCanvas.KEY_NUM6:
                keyCode = KEY_RIGHT;
                break;
            case FullCanvas.KEY_NUM8:
                keyCode = KEY_DOWN;
                break;
        }
        if (screenState == 2
                && (subState == 0
                || subState == 1 && (actionMode == 11 || actionMode == 23))
                && !messageActive) {
            switch (keyCode) {
                case KEY_UP:
                case KEY_DOWN:
                case KEY_LEFT:
                case KEY_RIGHT:
                    clearKey();
                    break;
            }
        }
    }

    /**
     * 8888 is the no-key value every screen compares against.
     */
    void clearKey() {
        pendingKey = 8888;
    }
}
