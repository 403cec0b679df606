/*
 * Drives DialogView and the dialogs that depend on Billing.service: the tests start threads that
 * press keys while show, choose or confirm hold the test thread, and use answer for dialogs opened
 * by the game loop. The map offer on key 48 and the menu's map panel, the revival after death and
 * the gift choice behind it each run unpaid and paid. Billing.service is static, so each test that
 * sets the paying service relies on unpaid to put the default back; the canvas is shared too, so
 * the purchase counters are reset by hand.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class DialogTest extends Play {

    /** A billing service that answers paid: only the tests have one. */
    static class PaidBilling extends Billing {
        /**
         * Answers true for any id, code and count.
         */
        boolean pay(int id, String code, int count) {
            return true;
        }
    }

    @After
    public void unpaid() {
        Billing.service = new Billing();
    }

    /** Waits for the dialog to open and settle, then answers it with a key. */
    static void answer(int key) throws Exception {
        waitFor("a dialog", () -> DialogView.lines != null);
        Thread.sleep(400);
        press(key);
    }

    /** Presses key every 300 ms on its own thread until stopped. */
    static Thread presser(final int key) {
        // Stops on an interrupt either through the isInterrupted check between presses or through
        // the InterruptedException thrown in sleep.
        Thread t = new Thread() {
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(300);
                        press(key);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        t.start();
        return t;
    }

    @Test(timeout = 60000)
    public void everyModeShowsItsTextAndClosesOnItsKeys() throws Exception {
        AppContext w = newGame(false);
        // With the loop paused, show runs on the test thread and returns only once a key closes
        // the dialog.
        pause();
        DialogView d = DialogView.getInstance(w);
        // Enough lines that the dialog scrolls, so the key must also end a scroll part way.
        String text = "&1\u7ea2\u8272*\u6587\u5b57\n" + "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\n\n\n\n\n\n\n\n\u5b8c";
        for (int mode = 0; mode <= 6; mode++) {
            // Mode 4 gets key -7, every other mode key 53.
            Thread t = presser(mode == 4 ? -7 : 53);
            long start = System.currentTimeMillis();
            d.show(text, null, mode);
            t.interrupt();
            t.join();
            assertTrue("mode " + mode + " closed", System.currentTimeMillis() - start < 8000);
            assertTrue("closed, also a skipped scroll", DialogView.lines == null);
        }
        // After 400 ms, -2 moves down to the second item and 53 picks it, while choose holds the
        // test thread.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(400);
                    press(-2);
                    press(53);
                } catch (InterruptedException e) {
                }
            }
        }.start();
        assertEquals("the second item", 1, d.choose("?", new String[]{"a", "b", "c"}));
        Thread t = presser(-7);
        assertFalse("back", d.confirm("?", 0));
        t.interrupt();
        t.join();
        // Resumes the game loop paused at the start of the test.
        CatMID.instance.startApp();
    }

    @Test
    public void keyZeroAndTheMenusMapOfferTheMapAndTheStandInRefuses() throws Exception {
        AppContext w = newGame(false);
        press(48);
        answer(53);
        answer(53);
        Thread.sleep(300);
        // The default billing refuses, so neither the flag nor the count of the purchase moves.
        assertEquals("not bought", 0, canvas.flags[7]);
        assertEquals(0, canvas.counts[8]);
        // the menu's map panel (row 2, left)
        press(-6);
        press(-2);
        press(-2);
        press(53);
        answer(53);
        answer(53);
        waitFor("the menu again", () -> !AppContext.screens.isEmpty());
        assertFalse("no map without a purchase", w.map.showing);
        assertEquals(0, canvas.flags[7]);
        press(-7);
    }

    @Test
    public void aPaidMapOpensAndCountsThePurchase() throws Exception {
        AppContext w = newGame(false);
        // With the paying service the map opens after the first answer.
        Billing.service = new PaidBilling();
        press(48);
        answer(53);
        waitFor("the map view", () -> w.map.showing);
        press(53);
        answer(53);
        assertEquals(1, canvas.flags[7]);
        assertEquals(1, canvas.counts[8]);
        assertFalse(w.map.showing);
        // The shared canvas keeps these counters, so they go back to 0 for the tests after this
        // one.
        canvas.flags[7] = 0;
        canvas.counts[8] = 0;
    }

    /** The player's hp reaches 0; on the gift choice the second gift, 2000 silver, is chosen. */
    static void dieAndChooseTheSilver(GameScene p) throws Exception {
        p.hp = 0;
        // Action 8 with hp 0 starts the death dialogs; -2 then moves to the second gift and 53
        // takes it.
        p.setAction(0, 0, 8);
        answer(-2);
        press(53);
    }

    @Test
    public void deathOffersAGiftAndARevivalAndUnpaidReturnsToTheTitle() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        dieAndChooseTheSilver(p);
        // Unpaid, the two answers lead to the title with the world paused.
        answer(53);
        answer(53);
        waitFor("the title menu", () -> canvas.state == GameCanvas.STATE_TITLE);
        assertTrue(w.paused);
    }

    @Test
    public void aPaidRevivalGivesTheChosenGiftAndFullHp() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        Billing.service = new PaidBilling();
        dieAndChooseTheSilver(p);
        answer(53);
        waitFor("the revival", () -> !w.paused);
        assertEquals(p.maxHp, p.hp);
        assertEquals("2000 silver", 2000, p.gold);
        assertTrue(p.invincibleTicks > 0);
    }

    @Test
    public void backOnTheGiftAsksToLeaveAndNoOffersItAgain() throws Exception {
        AppContext w = newGame(false);
        GameScene p = AppContext.player;
        p.hp = 0;
        p.setAction(0, 0, 8);
        // The first -7 backs out of the gift and asks whether to leave; the second declines, so
        // the gift choice opens again on the map.
        answer(-7);
        answer(-7);
        waitFor("the gift choice again", () -> DialogView.lines != null);
        assertNotNull(DialogView.lines);
        assertEquals(GameCanvas.STATE_MAP, canvas.state);
        Thread.sleep(400);
        // Backing out once more and confirming with 53 leaves to the title.
        press(-7);
        answer(53);
        waitFor("the title menu", () -> canvas.state == GameCanvas.STATE_TITLE);
    }
}
