package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the MIDlet in MicroEmulator's headless host and plays it through the canvas's own key
 * handling and game loop.
 */
public class GameTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (CatMID.instance == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "jdev.CatMID"});
        }
        for (int i = 0; i < 50 && canvas == null; i++) {
            Thread.sleep(100);
            canvas = (GameCanvas) Display.getDisplay(CatMID.instance).getCurrent();
        }
    }

    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(300);
        canvas.keyReleased(key);
        Thread.sleep(200);
    }

    static void newGame() throws InterruptedException {
        canvas.unload(canvas.world);
        canvas.nextState = GameCanvas.STATE_TITLE;
        canvas.changeState(0, -1);
        Thread.sleep(200);
        press(53);
    }

    @Test
    public void titleMenuStartsANewGameOnTheMap() throws Exception {
        newGame();
        assertFalse("no save: continue is not offered", CatMID.hasSave && canvas.title.rows().length == 2);
        assertEquals(GameCanvas.STATE_MAP, canvas.state);
        assertNotNull(AppContext.player);
        assertTrue("monsters on the first map", canvas.world.actors.size() > 1);
        assertEquals(1, AppContext.player.attrs[5]);
    }

    @Test
    public void directionKeyTurnsThenWalksAndWallsStop() throws Exception {
        newGame();
        GameScene p = AppContext.player;
        int x = p.stats[0];
        canvas.keyPressed(-4);
        Thread.sleep(600);
        assertEquals("turned right", 1, p.attrs[9]);
        assertTrue("walked right", p.stats[0] > x);
        canvas.keyReleased(-4);
        Thread.sleep(200);
        assertEquals("stopped when the key is let go", 0, p.attrs[10]);
        canvas.keyPressed(-1);
        Thread.sleep(1200);
        canvas.keyReleased(-1);
        assertTrue("the wall above stops the player", p.stats[1] >= 16 + 4);
    }
}
