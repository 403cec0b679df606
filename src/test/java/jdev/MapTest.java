/*
 * Tests movement on the map through held direction keys and monsters placed by hand: the player's
 * walk, stop and the camera, an actor in the way, and a monster that follows PathFinder's path
 * around walls. Positions are read as pixels in stats[0..1] and as cells in attrs[0..1].
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends Play {

    @Test
    public void directionKeyTurnsThenWalksStopsAndTheCameraFollows() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        int x = p.stats[0];
        int camera = w.cameraX;
        hold(-4, 1500);
        assertEquals("turned right", 1, p.attrs[9]);
        // More than 16 pixels, one cell, in 1.5 s.
        assertTrue("walked right", p.stats[0] > x + 16);
        assertEquals("stopped when the key is let go", 0, p.attrs[10]);
        assertTrue("camera followed", w.cameraX > camera);
        hold(-1, 1000);
        assertTrue("the wall above stops the player", p.stats[1] - 4 >= 16);
    }

    @Test
    public void anotherActorBlocksTheWay() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        // Action 8 makes think return at once, so the monster stays where it was put.
        Screen m = monster(w, p.attrs[0] + 3, p.attrs[1], 1);
        m.active = true;
        m.attrs[10] = 8;
        hold(-4, 2000);
        // The player halts more than 8 pixels short of the monster's centre.
        assertTrue("stopped before the monster", p.stats[0] < m.stats[0] - 8);
    }

    @Test
    public void aMonsterWalksAroundAWallTowardThePlayer() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        // the walled yard of columns 8-11, rows 6-8 opens at the bottom, at column 9
        p.place(5, 7);
        Screen m = monster(w, 9, 7, 1);
        // Row 9 lies below the yard, so the monster can only reach it by the gate.
        waitFor("the monster to leave the yard by its gate", () -> m.attrs[1] >= 9);
        assertFalse("never on a wall", w.blocked(m.stats[0], m.stats[1]));
        // Adjacent cells: the sum of column and row distances at most 1.
        waitFor("the monster to reach the player", () -> Math.abs(m.attrs[0] - p.attrs[0]) + Math.abs(m.attrs[1] - p.attrs[1]) <= 1);
    }
}
