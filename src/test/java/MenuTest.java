/*
 * Plays the main menu through one GameDriver that is started once and shared by every test. JUnit
 * runs the tests in name order, so each one starts where the previous one left the menu: state 2
 * with the cursor on entry 0. Each test opens a page (sound in state 13, help in 14, about in 15)
 * or tries continue, and returns to the menu with the left soft key or by itself. The last test
 * confirms entry 5, which stops the game loop and the MIDlet, so no test can follow it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's jobs, each from the menu and back to it; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    private static GameDriver game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.toMainMenu();
    }

    /** Moves the cursor from entry 0 (where each action leaves it) to the entry and confirms. */
    private static void choose(int entry) throws Exception
    {
        // If an earlier test left the cursor elsewhere, the DOWN presses would land on the wrong
        // entry, so the test fails here instead.
        assertEquals(0, ((Number) game.get("menuEntry")).intValue());
        for (int i = 0; i < entry; i++)
            game.press(GameDriver.DOWN);
        // Checks that the cursor reached the entry before FIRE, so a missed press fails the test
        // and does not open another page.
        game.waitFor("menuEntry", entry, 3000);
        game.press(GameDriver.FIRE);
    }

    @Test
    public void a_cursorWrapsBothWays() throws Exception
    {
        // UP from entry 0 must wrap to entry 5, the last one.
        game.press(GameDriver.UP);
        game.waitFor("menuEntry", 5, 3000);
        // 56 is the MIDP code for the 8 key, which the test expects to move the cursor down,
        // wrapping from 5 back to 0 so the next test can choose from 0.
        game.press(56);
        game.waitFor("menuEntry", 0, 3000);
    }

    @Test
    public void b_soundTurnsOffAndOn() throws Exception
    {
        choose(2);
        game.waitState(13, 3000);
        // RIGHT should set the static musicOn to false and LEFT should set it back to true.
        game.press(GameDriver.RIGHT);
        assertEquals(Boolean.FALSE, game.getStatic("FrameCounter", "musicOn"));
        game.press(GameDriver.LEFT);
        assertEquals(Boolean.TRUE, game.getStatic("FrameCounter", "musicOn"));
        game.press(GameDriver.LEFT_SOFT);
        game.waitState(2, 3000);
    }

    @Test
    public void c_helpAndAboutShowTheirLines() throws Exception
    {
        choose(3);
        game.waitState(14, 3000);
        String[] help = (String[]) game.get("helpText");
        assertTrue(help.length > 10);
        // Holding for 500 ms keeps DOWN down for 10 whole frames, which should scroll the help
        // text past its top.
        game.hold(GameDriver.DOWN, 500);
        assertTrue(((Number) game.get("scrollY")).intValue() > 0);
        game.press(GameDriver.LEFT_SOFT);
        game.waitState(2, 3000);
        // Leaving the page clears the help text and resets scrollY, so the next visit starts at
        // the top.
        assertNull(game.get("helpText"));
        assertEquals(0, ((Number) game.get("scrollY")).intValue());

        choose(4);
        game.waitState(15, 3000);
        assertTrue(((String[]) game.get("aboutText")).length > 0);
        game.press(GameDriver.LEFT_SOFT);
        game.waitState(2, 3000);
    }

    @Test
    public void d_continueWithNoSaveGoesBackToTheMenu() throws Exception
    {
        choose(1);
        game.waitState(2, 3000);
        // No saved game is expected here, so continue leaves data null and keeps the menu music
        // player.
        assertNull(game.get("data"));
        assertNotNull(game.get("midiPlayer"));
    }

    @Test
    public void e_exitEndsTheLoopAndTheMIDlet() throws Exception
    {
        choose(5);
        // Polls for up to 200 × 50 ms, which is 10 s, until the bridge no longer reports the game.
        for (int i = 0; i < 200 && gameRuns(); i++)
            Thread.sleep(50);
        // A null thread means the game loop has ended, and a null midiPlayer means the music was
        // let go.
        assertNull(game.get("thread"));
        assertNull(game.get("midiPlayer"));
        assertFalse(gameRuns());
    }

    private static boolean gameRuns()
    {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // A null current MIDlet still counts as running, so the wait only ends once the bridge
        // reports a MIDlet of some other class.
        return current == null || current.getClass().getName().equals("ActionMIDlet");
    }
}
