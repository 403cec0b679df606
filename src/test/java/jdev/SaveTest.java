/*
 * Saves a game through the menu and checks that a fresh load from storage restores it. The test
 * changes the player's gold, experience, rewards and position, then saves from panel 6. It clears
 * the in-memory save and reloads it with Settings.load, so the title's continue row depends only
 * on the stored data. Continuing must build a new player object that carries the saved values.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Settings;

public class SaveTest extends Play {

    @Test
    public void aSavedGameIsContinuedFromTheTitle() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        hold(-2, 800);
        p.gold = 1234;
        p.addExp(100, true);
        p.applyReward(2, 1, 1, false);
        p.applyReward(0, 5, 1, false);
        // Recorded after the move, so the later comparison shows that the position was restored.
        int x = p.stats[0];
        int y = p.stats[1];
        assertTrue(ScreensTest.open(6) instanceof VolumeScreen);
        press(-2);
        press(53);
        waitFor("the saved message", () -> DialogView.lines != null);
        Thread.sleep(400);
        press(53);
        press(-7);
        press(-7);

        // Emptying both the cached data and the flag means the three title rows below can come
        // only from what load reads back.
        Settings.savedData = "";
        CatMID.hasSave = false;
        Settings.load();
        CatMID.hasSave = Settings.savedData.length() > 0;
        toTitle();
        assertEquals("continue offered", 3, canvas.title.rows().length);
        press(-2);
        press(53);
        Thread.sleep(300);
        GameScene q = AppContext.player;
        // A different object proves that every value checked below came from the loaded save and
        // not from the old player.
        assertTrue(q != p);
        assertEquals(GameCanvas.STATE_MAP, canvas.state);
        assertEquals(2, q.attrs[5]);
        assertEquals(1234, q.gold);
        assertEquals(x, q.stats[0]);
        assertEquals(y, q.stats[1]);
        assertEquals(1, q.bagItems.size());
        assertEquals(1, q.itemStats[q.fruitIndexBase][2]);
        assertEquals("quest progress", 1, canvas.world.questData[11][4]);
        assertEquals(1, canvas.world.questData[11][0]);
    }
}
