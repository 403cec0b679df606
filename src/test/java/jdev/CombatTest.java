/*
 * Plays combat through the running MIDlet: each test starts a new game, places monsters with
 * Play.monster, presses keys on the shared canvas and sleeps or waits so the game loop thread can
 * act, then reads the player's and monsters' state. The tests cover the combo of strikes up to a
 * kill, level-ups and spent stat points, a monster's own attack, and a skill that costs a stone
 * and then cools down.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest extends Play {

    @Test
    public void comboHitsTurnAndKillAMonsterForExperienceAndADrop() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        // A level-one monster one cell to the right of the player.
        Screen m = monster(w, p.attrs[0] + 1, p.attrs[1], 1);
        // out of its bite's reach, so that only the hits turn it
        m.stats[0] += 6;
        // Key -4 turns the player to facing 1, toward the monster, so that the strikes land on it.
        press(-4);
        int exp = p.expBar[0];
        // The sum of everything a kill can add; a larger sum after the kill shows that something
        // dropped.
        int drops = w.map.drops.size() + p.bagItems.size() + w.map.slotsUsed() + p.gold;
        int combo = 0;
        int counted = 0;
        int turned = -1;
        // Ends early once the dead monster leaves the actors, after at most 80 presses of about
        // 200 ms each.
        for (int i = 0; i < 80 && w.actors.contains(m); i++) {
            canvas.keyPressed(53);
            Thread.sleep(100);
            canvas.keyReleased(53);
            Thread.sleep(100);
            combo = Math.max(combo, p.attrs[12]);
            counted = Math.max(counted, p.comboCount);
            // Records the monster's facing at the first damage it takes (stats[13] above 0), and
            // only once.
            turned = turned < 0 && m.stats[13] > 0 ? m.attrs[9] : turned;
        }
        assertFalse("killed", w.actors.contains(m));
        // Facing 3 is the one Screen.facing picks when the target lies at a smaller x.
        assertEquals("turned to the player on its left", 3, turned);
        assertTrue("the combo went on", combo > 0);
        assertTrue("hits counted", counted > 0);
        assertTrue("experience", p.expBar[0] > exp || p.attrs[5] > 1);
        assertTrue("a drop or a material", w.map.drops.size() + p.bagItems.size() + w.map.slotsUsed() + p.gold > drops);
        waitFor("the hit counter to go", () -> p.comboCount == 0);
    }

    @Test
    public void levelUpGivesAStatPointThatStaysSpent() throws Exception {
        newGame(false);
        GameScene p = AppContext.player;
        int maxHp = p.maxHp;
        p.addExp(100, true);
        assertEquals(2, p.attrs[5]);
        assertEquals(1, p.statPoints);
        assertTrue(p.maxHp > maxHp);
        // expBar[1] holds the experience needed for the next level.
        assertEquals("threshold grows by level*10+100", 210, p.expBar[1]);
        short str = p.stats[7];
        assertTrue(ScreensTest.open(0) instanceof StatsScreen);
        press(53);
        ScreensTest.backToTheMap();
        p.addExp(210, true);
        assertEquals(3, p.attrs[5]);
        // Screen.setLevel's level-up mode adds only the difference between level rows, so the
        // point spent on the stats screen stays.
        assertEquals("the level's strength and the spent point", str + 2, p.stats[7]);
        p.addExp(1000, true);
        assertTrue("several level-ups from one gain", p.attrs[5] > 4);
    }

    @Test
    public void aMonsterNextToThePlayerHurtsIt() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        // Within 18 pixels, think attacks on ticks divisible by 25, so waitFor's 5 s allow several
        // bites.
        monster(w, p.attrs[0] + 1, p.attrs[1], 2);
        waitFor("a monster's hit", () -> p.hp < p.maxHp);
    }

    @Test
    public void skillSixteenCastsWithAStoneAndCoolsDown() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        // Two stones, which the assertions find at itemStats[fruitIndexBase - 1].
        p.applyReward(127, 6, 2, false);
        // an item slot holding row 16 leaves the skill's cooldown alone
        p.skillSlots[4] = 16;
        press(49);
        assertEquals("one stone spent", 1, p.itemStats[p.fruitIndexBase - 1][2]);
        // Column 4 of a skill row is set from column 2 by setLevel, and reads 0 while the skill
        // cools down.
        assertEquals("cooling down", 0, p.skills[16][4]);
        press(49);
        assertEquals("not again while cooling down", 1, p.itemStats[p.fruitIndexBase - 1][2]);
    }
}
