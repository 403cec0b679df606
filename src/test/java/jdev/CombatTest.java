package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest extends Play {

    @Test
    public void comboHitsKillAMonsterForExperienceAndADrop() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        Screen m = monster(w, p.attrs[0] + 1, p.attrs[1], 1);
        press(-4);
        int exp = p.expBar[0];
        int drops = w.map.drops.size() + p.bagItems.size() + w.map.slotsUsed() + p.gold;
        for (int i = 0; i < 20 && w.actors.contains(m); i++) {
            press(53);
        }
        assertFalse("killed", w.actors.contains(m));
        assertTrue("damage shown", m.stats[13] > 0);
        assertTrue("combo counted", p.bubbleCount > 0);
        assertTrue("experience", p.expBar[0] > exp || p.attrs[5] > 1);
        assertTrue("a drop or a material", w.map.drops.size() + p.bagItems.size() + w.map.slotsUsed() + p.gold > drops);
    }

    @Test
    public void levelUpAnnouncesAndGivesAStatPoint() throws Exception {
        newGame(false);
        GameScene p = AppContext.player;
        int maxHp = p.maxHp;
        p.addExp(100, true);
        assertEquals(2, p.attrs[5]);
        assertEquals(1, p.pendingLevels);
        assertTrue(p.maxHp > maxHp);
        assertEquals("threshold grows by level*10+100", 210, p.expBar[1]);
        p.addExp(1000, true);
        assertTrue("several level-ups from one gain", p.attrs[5] > 3);
    }

    @Test
    public void aMonsterNextToThePlayerHurtsIt() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        monster(w, p.attrs[0] + 1, p.attrs[1], 2);
        waitFor("a monster's hit", () -> p.hp < p.maxHp);
    }

    @Test
    public void skillSixteenCastsWithAStoneAndCoolsDown() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        p.applyReward(127, 6, 2, false);
        press(49);
        assertEquals("one stone spent", 1, p.itemStats[p.fruitIndexBase - 1][2]);
        assertEquals("cooling down", 0, p.skills[16][4]);
        press(49);
        assertEquals("not again while cooling down", 1, p.itemStats[p.fruitIndexBase - 1][2]);
    }
}
