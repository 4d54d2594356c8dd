/*
 * Walks the map's system menu through each of its entries in turn and checks where each one leads.
 * 返回游戏 closes it. Loading before a save gives 没有进度, and saving reports success. Help opens and
 * returns to the menu, and 回主菜单 goes to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SystemMenuTest extends Phone {

    @Test
    public void returnSaveLoadHelpAndMainMenu() {
        newGame(0);
        tap(SOFT_LEFT);
        assertEquals(2, c.subState);
        tap(FIVE);
        assertEquals("返回游戏", 0, c.subState);

        tap(SOFT_LEFT);
        // The cursor remembers nothing between openings, so two DOWN presses from the first entry
        // reach the load entry, and one UP then reaches save.
        tap(DOWN, 2);
        tap(FIVE);
        assertEquals("没有进度", message());
        tap(UP);
        tap(FIVE);
        assertEquals("保存成功", message());
        tap(DOWN, 2);
        tap(FIVE);
        assertEquals("游戏帮助", 5, c.subState);
        tap(SOFT_RIGHT);
        assertEquals(2, c.subState);
        tap(DOWN);
        tap(FIVE);
        assertEquals("回主菜单", 1, c.screenState);
        assertEquals(0, c.subState);
    }
}
