/*
 * Checks the title screen and the game loop's lifecycle. Each test begins from the title. It
 * starts or continues a game, or pauses and resumes the loop, and then reads the canvas state or
 * its frame counter.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest extends Play {

    @Test
    public void newGameAcceptsTheFirstQuestAndShowsTheMap() throws Exception {
        CatMID.hasSave = false;
        // Without a save, the title offers two rows; SaveTest expects three once a save exists.
        assertEquals("no save: new game and exit only", 2, canvas.title.rows().length);
        AppContext w = newGame(true);
        assertEquals(GameCanvas.STATE_MAP, canvas.state);
        assertEquals(1, AppContext.player.attrs[5]);
        assertEquals("quest 11 accepted", 1, w.questData[11][0]);
        assertTrue(AppContext.screens.isEmpty());
        assertTrue("monsters on the map", w.actors.size() > 1);
    }

    @Test
    public void pauseStopsTheLoopAndStartResumesOneLoop() throws Exception {
        newGame(false);
        pause();
        int frame = canvas.frameCounter;
        Thread.sleep(400);
        assertEquals("paused", frame, canvas.frameCounter);
        CatMID.instance.startApp();
        // The second call must not start a second loop; the tick count below would show it.
        CatMID.instance.startApp();
        Thread.sleep(500);
        int resumed = canvas.frameCounter;
        Thread.sleep(1000);
        assertTrue("running after the display's own notices", canvas.frameCounter - resumed > 5);
        // At one tick every 60 ms, 1000 ms gives about 16 frames, and a doubled loop would give
        // about 33, so 25 separates the two cases.
        assertTrue("one loop: a tick every 60 ms", canvas.frameCounter - resumed < 25);
    }

    @Test
    public void systemMenuGoesBackToTheTitleWithTheCursorReset() throws Exception {
        newGame(false);
        // A non-zero cursor shows whether returning to the title resets it.
        MenuState.selected = 1;
        press(-6);
        press(-2);
        press(-2);
        press(-2);
        press(53);
        assertTrue(AppContext.screens.lastElement() instanceof VolumeScreen);
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(53);
        press(53);
        assertEquals(GameCanvas.STATE_TITLE, canvas.state);
        assertTrue(MenuState.selected <= 0);
    }
}
