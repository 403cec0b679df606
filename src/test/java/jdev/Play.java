package jdev;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

/**
 * Runs the MIDlet once in MicroEmulator's headless host; the tests play it through the canvas's
 * own keys and game loop.
 */
public abstract class Play {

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

    /** A key pressed and let go, with time for the loop to act on it. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(250);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }

    /** A direction key held for ms. */
    static void hold(int key, int ms) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        Thread.sleep(200);
    }

    /** Stops the game loop the way the host's pause does: pauseApp, the canvas staying current. */
    static void pause() throws InterruptedException {
        CatMID.instance.pauseApp();
        Thread.sleep(200);
    }

    /** Back on the title menu (with the loop paused meanwhile). */
    static void toTitle() throws InterruptedException {
        pause();
        canvas.unload(canvas.world);
        MenuState.selected = -1;
        canvas.nextState = GameCanvas.STATE_TITLE;
        canvas.changeState(0, -1);
        CatMID.instance.startApp();
        Thread.sleep(150);
    }

    /** Back on the title menu, then a new game: the first quest is accepted, the map shown. */
    static AppContext newGame(boolean monsters) throws InterruptedException {
        toTitle();
        press(53);
        press(53);
        press(53);
        AppContext w = canvas.world;
        for (int i = w.actors.size() - 1; i >= 0 && !monsters; i--) {
            if (w.actors.elementAt(i) != AppContext.player) {
                w.actors.removeElementAt(i);
            }
        }
        return w;
    }

    /** A monster of level `kind` at a cell. */
    static Screen monster(AppContext w, int col, int row, int kind) {
        Screen m = new Screen(w);
        m.spawn(col, row, kind);
        w.addActor(m);
        return m;
    }

    static void waitFor(String what, Check c) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (c.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    interface Check {
        boolean ok();
    }
}
