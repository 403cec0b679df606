package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Settings;

/**
 * MIDlet entry point; keeps a static reference to itself so exit() can reach it from anywhere.
 */
public final class CatMID extends MIDlet {

    public static CatMID instance;
    private GameCanvas canvas = new GameCanvas();
    public static boolean hasSave;

    public CatMID() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
        }
        instance = this;
        // Settings must be loaded before savedData is read, or the save check below sees stale
        // data.
        Settings.load();
        // An empty saved-data string means there is no save; any other length counts as one.
        if (Settings.savedData.length()==0) {
            hasSave = false;
        } else {
            hasSave = true;
        }

        // Construction complete. Set the GameCanvas to be visible.
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public final void startApp() {
        if (this.canvas != null) {
            // Set the GameCanvas to be visible first
            Display.getDisplay(this).setCurrent(this.canvas);
            // then notify it that it is shown
            canvas.showNotify();

        }
    }

    public final void pauseApp() {
        // the canvas is not hidden while it is in state 102
        if (this.canvas != null && this.canvas.state != 102) {
            this.canvas.hideNotify();
        }
    }

    public final void destroyApp(boolean force) {
    }

    /** (Attempt to) clean up and exit the MIDlet. */
    public static void exit() {
        // The instance is cleared after notifyDestroyed, so a second call to exit() throws a
        // NullPointerException.
        instance.notifyDestroyed();
        instance = null;
    }
}
