/*
 * Tests items end to end: drops are put at the player's pixel position so the game loop picks them
 * up, and rewards, quick slots, quests and the item panel are driven through applyReward and keys.
 * killUntil kills one unadded monster directly many times with the loop paused, until a drop
 * passes a check, and hands back the last drop for later use. Counts are read from column 2 of
 * itemStats rows.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest extends Play {

    static void drop(AppContext w, int id, int type, int count) {
        GameScene p = AppContext.player;
        // A drop is {id, x, y, type, count}, here on the player's own position.
        w.map.drops.addElement(new short[]{(short) id, p.stats[0], p.stats[1], (short) type, (short) count});
    }

    @Test
    public void goldMaterialAndItemArePickedUp() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        // Gold of type 4 adds its id, 50, to p.gold; material 0 of type 5 goes to the row at
        // fruitIndexBase.
        drop(w, 50, 4, 1);
        drop(w, 0, 5, 1);
        drop(w, 95, 6, 2);
        waitFor("the pick-ups", () -> w.map.drops.isEmpty());
        assertEquals(50, p.gold);
        assertEquals(1, p.itemStats[p.fruitIndexBase][2]);
        // Item id 95 lands on row 1 of itemStats, as id 94 lands on row 0 in the test below.
        assertEquals(2, p.itemStats[1][2]);
        assertEquals("quest 11 counts the herb", 1, w.questData[11][4]);
    }

    @Test
    public void aFullBagLeavesTheDropOnTheMap() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        // Each new stack of item 2 takes a slot until slotsUsed equals bagSlots.
        while (w.map.slotsUsed() < p.bagSlots) {
            assertTrue(p.applyReward(2, 1, 1, false));
        }
        assertTrue("a stack already held still grows", p.applyReward(94, 6, 1, false));
        // The three starting potions of row 0 plus the one added.
        assertEquals(4, p.itemStats[0][2]);
        assertFalse("a new stack does not fit", p.applyReward(95, 6, 1, false));
        drop(w, 3, 1, 1);
        // Time for the loop to try the pick-up of the type 1 drop, which has no slot left.
        Thread.sleep(500);
        assertEquals("the drop stays", 1, w.map.drops.size());
        assertEquals(p.bagSlots, w.map.slotsUsed());
    }

    @Test
    public void quickSlotsUseTheirPotionsUntilNoneAreLeft() throws Exception {
        newGame(false);
        GameScene p = AppContext.player;
        // skillSlots[4] holds the itemStats row of the quick slot under key 42.
        assertEquals("three potions to start", 3, p.itemStats[p.skillSlots[4]][2]);
        p.hp = 10;
        press(42);
        assertTrue("healed", p.hp > 10);
        // One of the three potions spent.
        assertEquals(2, p.itemStats[0][2]);
        p.stats[20] = 0;
        // Key 35 uses a slot that restores energy, stats[20].
        press(35);
        assertTrue("energy", p.stats[20] > 0);
        press(42);
        press(42);
        // The last two potions leave 0, and the slot is set to -1.
        assertEquals("slot cleared at 0", -1, p.skillSlots[4]);
        int hp = p.hp = 10;
        press(42);
        assertEquals("an empty slot does nothing", hp, p.hp);
    }

    @Test
    public void aQuestReachesItsTargetAndMarksItsGift() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        // Quest 12 state 1, which five of material 1 move to 2, done.
        w.questData[12][0] = 1;
        p.applyReward(1, 5, 5, false);
        assertEquals("done", 2, w.questData[12][0]);
        waitFor("the notice", () -> DialogView.lines != null);
        Thread.sleep(600);
        press(53);
        waitFor("the notice to close", () -> w.noticeId == 0 && DialogView.lines == null);
        // Column 3 of gift row 1 marks the gift of quest 12 as chosen.
        assertEquals("gift of quest 12 chosen", 1, p.giftTable[1][3]);
        assertEquals(1, p.giftChoice);
    }

    /** Kills a level-one monster at the player's cell until a drop passes the check; the loop is paused meanwhile. */
    static short[] killUntil(AppContext w, Check found) throws Exception {
        GameScene p = AppContext.player;
        // Never added to actors, so only the direct calls to killed below act on it.
        Screen m = new Screen(w);
        m.spawn(p.attrs[0], p.attrs[1], 1);
        // the herb quest put back, so that no quest notice waits on the map afterwards
        w.questData[11][0] = 0;
        pause();
        // At most 1000 kills; the assertion after the loop fails if none passed the check.
        for (int i = 0; i < 1000 && !found.ok(); i++) {
            w.map.killed(m);
        }
        assertTrue(found.ok());
        // The last drop is kept before the drops are cleared, so that the resumed loop picks
        // nothing up from this loop.
        short[] last = w.map.drops.isEmpty() ? null : (short[]) w.map.drops.lastElement();
        w.map.drops.removeAllElements();
        CatMID.instance.startApp();
        return last;
    }

    @Test
    public void killedMonstersOfLevelOneLeaveHerbsOnly() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        killUntil(w, () -> p.itemStats[p.fruitIndexBase][2] > 1);
        // Every material row past the first stays at 0.
        for (int i = 1; i < p.itemStats.length - p.fruitIndexBase; i++) {
            assertEquals("no material of another quality", 0, p.itemStats[p.fruitIndexBase + i][2]);
        }
    }

    @Test
    public void aDroppedStoneEnchantsTheWeaponThroughThePanel() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        // A weapon as the first bag item, the one the enchantment is checked on.
        p.applyReward(0, 1, 1, false);
        // Column 1 of the data table equal to 11 marks a stone; its column 2 is the level the
        // weapon's fifth byte gets.
        short[] stone = killUntil(w, () -> !w.map.drops.isEmpty() && GameCanvas.readData(canvas.dataTable,
                ((short[]) w.map.drops.lastElement())[0], 1, 0, null, false) == 11);
        int level = GameCanvas.readData(canvas.dataTable, stone[0], 2, 0, null, false);
        w.map.drops.addElement(stone);
        waitFor("the stone picked up", () -> w.map.drops.isEmpty());
        assertTrue(ScreensTest.open(1) instanceof ItemPanel);
        // Keys that walk the item panel to the weapon and then to the stone, and confirm the
        // enchantment.
        press(-2);
        press(-2);
        press(-2);
        press(53);
        press(-2);
        press(53);
        press(53);
        press(53);
        assertEquals("the weapon enchanted", level, ((byte[]) p.bagItems.elementAt(0))[4]);
        assertEquals("the stone used", 0, p.itemStats[stone[0] - p.itemIndexOffset][2]);
        press(-7);
        ScreensTest.backToTheMap();
    }
}
