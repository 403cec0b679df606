/*
 * Tests the in-game menu panels by pressing keys as a player would and checking the state they
 * change. open and backToTheMap are shared helpers: open walks the menu grid to a panel, and
 * backToTheMap closes the panel and the menu and expects an empty screen stack. SaveTest also
 * calls open, so a change to the grid layout affects both test classes. pixel draws the map's
 * actors into an off-screen image and reads one colour, so that draw order can be checked without
 * the game loop.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreensTest extends Play {

    /** Opens the in-game menu and panel i (two columns, four rows). */
    static BaseScreen open(int panel) throws Exception {
        press(-6);
        assertTrue(AppContext.screens.lastElement() instanceof MenuScreen);
        // Panel i sits in column i % 2 and row i / 2; for example, panel 5 takes one press(-4) and
        // then two press(-2).
        if (panel % 2 == 1) {
            press(-4);
        }
        for (int i = 0; i < panel / 2; i++) {
            press(-2);
        }
        press(53);
        return (BaseScreen) AppContext.screens.lastElement();
    }

    static void backToTheMap() throws Exception {
        press(-7);
        press(-7);
        // An empty stack means both presses of -7 were needed: the first closes the panel and the
        // second closes the menu.
        assertTrue(AppContext.screens.isEmpty());
    }

    @Test
    public void statPointsRaiseStrengthAndAgilityWithHp() throws Exception {
        newGame(false);
        GameScene p = AppContext.player;
        // Two points allow two spends: one goes to stats[7] and one to stats[9], and together they
        // add 3 to maxHp.
        p.statPoints = 2;
        short str = p.stats[7];
        short agi = p.stats[9];
        int maxHp = p.maxHp;
        assertTrue(open(0) instanceof StatsScreen);
        press(53);
        press(-2);
        press(-2);
        press(53);
        press(53);
        assertEquals(str + 1, p.stats[7]);
        assertEquals(agi + 1, p.stats[9]);
        assertEquals(maxHp + 3, p.maxHp);
        assertEquals("no point left to spend", 0, p.statPoints);
        backToTheMap();
    }

    @Test
    public void aWeaponFromTheBagIsEquipped() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        p.applyReward(1, 1, 1, false);
        // Attack before equipping, so the assertion below can show that the weapon raised it.
        short attack = p.stats[21];
        assertTrue(open(1) instanceof ItemPanel);
        press(-2);
        press(-2);
        press(-2);
        press(53);
        press(53);
        waitFor("the message", () -> DialogView.lines != null);
        Thread.sleep(500);
        press(53);
        waitFor("the weapon equipped", () -> p.attrs[14] == 2);
        assertTrue("attack of the weapon", p.stats[21] > attack);
        assertEquals("out of the bag", 0, p.bagItems.size());
        backToTheMap();
        // The game loop is stopped so that pixel draws into its own image; startApp at the end
        // restarts the loop.
        pause();
        // Facing down, the pixel above the anchor matches the one just above it, so no weapon
        // colour shows between them.
        assertEquals("facing down, the body covers the weapon", pixel(w, 0, -10), pixel(w, 0, -1));
        assertEquals("facing up, the weapon is drawn over the body", 0xb0bec5, pixel(w, 2, -14));
        CatMID.instance.startApp();
    }

    /** The colour the map's actors leave dy pixels from the player's anchor, the player facing `facing`. */
    static int pixel(AppContext w, int facing, int dy) {
        GameScene p = AppContext.player;
        // attrs[9] holds the facing that renderEntities uses when it decides draw order.
        p.attrs[9] = (byte) facing;
        Image image = Image.createImage(GameCanvas.width, GameCanvas.height);
        w.mapRenderer.renderEntities(image.getGraphics());
        int[] rgb = new int[1];
        // The view offset in viewInfo[6] and viewInfo[7] turns the player's map anchor into image
        // coordinates, and dy moves up from there.
        image.getRGB(rgb, 0, 1, p.stats[0] + w.viewInfo[6], p.stats[1] + w.viewInfo[7] + dy, 1, 1);
        // The mask drops the alpha byte, so the result can be compared with plain 0xRRGGBB
        // constants such as 0xb0bec5.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void theQuestListShowsTheAcceptedQuest() throws Exception {
        newGame(false);
        BaseScreen s = open(3);
        assertTrue(s instanceof ItemListScreen);
        assertTrue(s.descLines[0].equals("\u91c7\u96c6\u7075\u8349"));
        backToTheMap();
    }

    @Test
    public void onlyAnOwnedUpgradeIsEquipped() throws Exception {
        newGame(false);
        GameScene p = AppContext.player;
        int maxHp = p.maxHp;
        assertTrue(open(5) instanceof UpgradeScreen);
        press(53);
        // Confirming an upgrade the player does not own leaves its slot at 0.
        assertEquals("upgrade 0 is not owned", 0, AppContext.upgrades[0][1]);
        press(-2);
        press(-3);
        press(53);
        assertEquals(1, AppContext.upgrades[7][1]);
        assertEquals("upgrade 7 raises maxHp", maxHp + 20, p.maxHp);
        assertEquals("the text of what it does", "\u751f\u547d\u4e0a\u9650\u63d0\u9ad8 20\u70b9", AppContext.upgradeEffect(7));
        assertEquals("\u836f\u54c1\u6548\u679c\u63d0\u9ad8 10%", AppContext.nextLevelEffect(5));
        // Selecting the equipped upgrade again takes it off and gives back the 20 points of maxHp.
        press(-1);
        press(53);
        assertEquals(0, AppContext.upgrades[7][1]);
        assertEquals(maxHp, p.maxHp);
        backToTheMap();
    }

    @Test
    public void theMusicLevelIsSetAndTheHelpShownFromTheSystemMenu() throws Exception {
        newGame(false);
        // Starting from a known level 1 makes the expected level after the presses a fixed 2.
        canvas.setMusic(true, 1);
        assertTrue(open(6) instanceof VolumeScreen);
        press(-2);
        press(-2);
        press(-4);
        press(53);
        assertEquals(2, canvas.soundLevel);
        press(-4);
        press(53);
        assertTrue("off", !canvas.soundEnabled);
        press(-2);
        press(53);
        waitFor("the help text", () -> DialogView.lines != null);
        assertTrue(DialogView.lines[0].startsWith("\u65b9\u5411\u952e"));
        Thread.sleep(400);
        press(53);
        press(-7);
        press(-7);
    }
}
