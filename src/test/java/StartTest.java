/*
 * Starts the MIDlet directly and follows it from state 0 through state 1 to the cover. There
 * RIGHT, not FIRE, should reach the main menu (state 2) with its menu choices and music ready and
 * the cursor on entry 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
    @Test
    public void keyOnTheCoverReachesTheMainMenuWithItsMusic() throws Exception
    {
        GameDriver game = GameDriver.start();
        assertEquals(0, game.state());
        game.waitState(1, 10000);
        game.waitFor("coverPhase", 5, 10000);
        game.press(GameDriver.RIGHT);
        game.waitState(2, 5000);
        assertNotNull(game.get("menuChoose"));
        assertNotNull(game.get("midiPlayer"));
        assertEquals(0, ((Number) game.get("menuEntry")).intValue());
    }
}
