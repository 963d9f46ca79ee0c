/*
 * Walks the hero out of each map's right edge, in order from map 1-1 to 6-2. At each exit it
 * checks the state that follows, the stage and area that load, and where the hero lands, then
 * tests the 6-2 gate and the ending. The tests run in name order on one game, each starting on the
 * map the previous one reached. In the assertions, state 10 shows the stage text, which FIRE
 * confirms; 7 loads a map of the same stage directly; 3 is play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Exits from map 1-1 through every map to 6-2, the stage texts, the 6-2 gate and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitsTest
{
    private static GameDriver game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.toPlay();
    }

    private static int hero(String field) throws Exception
    {
        return ((Number) GameDriver.get(game.get("hero"), field)).intValue();
    }

    private static int where() throws Exception
    {
        // Packs stage and area into one number, stage times 10 plus area, so 21 is map 2-1.
        return ((Number) game.getStatic("GameCanvas", "stage")).intValue() * 10
                + ((Number) game.getStatic("GameCanvas", "area")).intValue();
    }

    /** Walks into the exit at the map's right edge; returns the state that follows. */
    private static int walkOutRight(int mapWidth) throws Exception
    {
        // The hero starts 30 pixels short of the right edge and holds RIGHT for at most 40 frames
        // while the state stays 3.
        game.putHero(mapWidth - 30, 192);
        game.keyDown(GameDriver.RIGHT);
        for (int i = 0; i < 40 && game.state() == 3; i++)
            game.frames(1);
        // The state is read before the key is released, while the exit's state is still showing.
        int state = game.state();
        game.keyUp(GameDriver.RIGHT);
        game.frames(2);
        return state;
    }

    @Test
    public void a_anExitToAnotherStageShowsThatStagesTextFirst() throws Exception
    {
        assertEquals(10, walkOutRight(1600));
        assertEquals("第二章", ((String[]) game.get("stageTexts"))[0]);
        game.press(GameDriver.FIRE);
        game.waitState(3, 5000);
        assertEquals(21, where());
        // Entering from the left, the hero lands at x 8.
        assertEquals(8, hero("posX"));
        assertEquals(192, hero("posY"));
    }

    @Test
    public void b_anExitInTheSameStageLoadsAtOnceAndLeadsBack() throws Exception
    {
        assertEquals(7, walkOutRight(1600));
        game.waitState(3, 5000);
        assertEquals(22, where());
        game.putHero(20, 192);
        game.hold(GameDriver.LEFT, 600);
        game.waitState(3, 5000);
        assertEquals(21, where());
        // Leaving 2-2 to the left puts the hero 8 pixels in from 2-1's right edge: 1600 minus 8 is
        // 1592.
        assertEquals(1592, hero("posX"));
    }

    @Test
    public void c_everyMapOnTheWayIsReached() throws Exception
    {
        int[] maps = { 22, 31, 32, 41, 42, 51, 61 };
        // widths[i] is the width of the map being left, and maps[i] is the map it leads to. For
        // example, leaving 2-1 (1600 wide) reaches 22.
        int[] widths = { 1600, 640, 480, 1280, 1280, 640, 1600 };
        for (int i = 0; i < maps.length; i++)
        {
            if (walkOutRight(widths[i]) == 10)
                game.press(GameDriver.FIRE);
            game.waitState(3, 5000);
            assertEquals(maps[i], where());
            assertEquals(8, hero("posX"));
        }
    }

    @Test
    public void d_theGateToSixTwoNeedsNineOrbsOrTheTwoItems() throws Exception
    {
        // With neither the orbs nor the items, the gate gives state 20, and FIRE returns to play
        // on 6-1.
        assertEquals(20, walkOutRight(800));
        game.press(GameDriver.FIRE);
        game.waitState(3, 3000);
        assertEquals(61, where());

        int[][] worn = (int[][]) game.get("worn");
        // worn[3] at 5/6 and worn[4] at 6/6 open the gate. Later worn[4][1] becomes 5, and 9 orbs
        // are what open it instead.
        worn[3][0] = 5;
        worn[3][1] = 6;
        worn[4][0] = 6;
        worn[4][1] = 6;
        assertEquals(7, walkOutRight(800));
        game.waitState(3, 5000);
        assertEquals(62, where());

        game.putHero(20, 192);
        game.hold(GameDriver.LEFT, 600);
        game.waitState(3, 5000);
        worn[4][1] = 5;
        GameDriver.set(game.get("hero"), "orbs", Integer.valueOf(9));
        assertEquals(7, walkOutRight(800));
        game.waitState(3, 5000);
        assertEquals(62, where());
    }

    @Test
    public void e_atTenOrbsTheEndingPlaysAndTheMenuReturns() throws Exception
    {
        // Ten orbs start the ending, state 8, with speaker 2. Up to ten FIRE presses page through
        // it until the menu, state 2, returns.
        GameDriver.set(game.get("hero"), "orbs", Integer.valueOf(10));
        game.waitState(8, 3000);
        assertEquals(2, ((Number) game.get("speaker")).intValue());
        for (int i = 0; i < 10 && game.state() == 8; i++)
            game.press(GameDriver.FIRE);
        game.waitState(2, 5000);
    }
}
