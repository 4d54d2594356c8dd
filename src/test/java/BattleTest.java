/*
 * Drives an attack from 库巴 on the neighbouring 冷影城 through the phone's keys, then checks both ends
 * of the battle. In one, the attackers win every duel and take the city. In the other, they lose
 * and retreat with their army emptied. The shared setup writes the attacking general's unit counts
 * into unitTable columns 8 to 10 before the march. It then replaces the canvas's random source so
 * the enemy side behaves the same on every run.
 */
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BattleTest extends Phone {

    /**
     * Counts combat slots in the half-open range [from, to) whose column 3 is still positive;
     * slots 0 to 11 hold the attacker's units and 12 to 23 the defender's.
     */
    static int alive(int from, int to) {
        int n = 0;
        for (int i = from; i < to; i++) {
            if (c.combatUnits[i][3] > 0) {
                n++;
            }
        }
        return n;
    }

    /** As 死亡魔王: 出征 from 库巴 (18) to 冷影城 (17) of 精灵女王, 亡灵法师 picked; on the duel's setup screen. */
    static void attackTheElfQueensCity(int spearmen, int swordsmen, int archers) {
        newGame(2);
        // These three bytes set the attacker's unit counts; for example 2, 3 and 4 give 9 units,
        // which the winning case then sees as 9 live slots on the left side.
        c.unitTable[16][8] = (byte) spearmen;
        c.unitTable[16][9] = (byte) swordsmen;
        c.unitTable[16][10] = (byte) archers;
        walk(17, 16);
        order(1, 1);
        walk(13, 16);
        tap(FIVE);
        tap(FIVE);
        tap(SOFT_LEFT);
        // The march and the switch to the battle screen take real time, so this waits up to 8
        // seconds before checking which general stands first on each side.
        waitFor(() -> c.screenState == 3 && c.subState == 2, 8000);
        assertEquals(16, c.leftArmy[0]);
        assertEquals("林歌 defends", 20, c.rightArmy[0]);
        // nextRandom(1000) stays above 8: the enemy casts no magic while the keys work the battle menu
        c.random = new Random() {
            public int nextInt() {
                return 500;
            }
        };
    }

    @Test
    public void winningEveryDuelTakesTheCity() {
        attackTheElfQueensCity(2, 3, 4);
        // Leaves the defending general a single unit of the third type, so the right side has
        // exactly one live slot.
        c.unitTable[20][8] = 0;
        c.unitTable[20][9] = 0;
        c.unitTable[20][10] = 1;
        tap(FIVE);
        assertEquals(3, c.subState);
        assertEquals("亡灵法师's 900 soldiers", 9, alive(0, 12));
        assertEquals("林歌's 100", 1, alive(12, 24));

        // With column 2 at 40, the entry four rows down is refused and the value is left
        // untouched. One row up then picks the skill recorded in combatSkill[2].
        c.unitTable[16][2] = 40;
        tap(DOWN, 4);
        tap(FIVE);
        assertEquals("魔法值不足", message());
        assertEquals(40, c.unitTable[16][2]);
        tap(UP);
        tap(FIVE);
        assertEquals("射手冲锋", 1, c.combatSkill[2]);
        assertEquals(1, c.combatRunning);

        // The lone defender falls once combat runs, so the city's owner column becomes 2, the
        // ruler picked by newGame(2), and the general's column 13 becomes city 17.
        assertEquals("成功占领冷影城", message());
        assertEquals(2, c.cityTable[17][4]);
        assertEquals("the banner of 死亡魔王", 13, c.mapOverlay[14][17]);
        assertEquals(0, c.armyValue(20));
        assertEquals("亡灵法师 moved in", 17, c.unitTable[16][13]);
        assertEquals(2, c.screenState);
    }

    @Test
    public void losingEveryDuelRetreats() {
        // One unit of the third type against an untouched defender loses every duel.
        attackTheElfQueensCity(0, 0, 1);
        tap(FIVE);
        tap(FIVE);
        assertEquals("返回战场", 1, c.combatRunning);
        assertEquals("兵力不足，我方从冷影城撤退", message());
        assertEquals(0, c.armyValue(16));
        assertTrue(c.armyValue(20) > 0);
        // After the retreat the city keeps owner 3, and the general's column 13 stays at 18, the
        // city it set out from.
        assertEquals(3, c.cityTable[17][4]);
        assertEquals(18, c.unitTable[16][13]);
    }
}
