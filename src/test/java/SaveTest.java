/*
 * Starts one game in play and shares it among tests that run in name order. They cover the pause
 * question (state 17), reached by either soft key or by hideNotify, saving from the status page,
 * leaving with or without a save, and continuing. Each test depends on the ones before it: d needs
 * the save from b and the menu that c returns to with the cursor on entry 0, and e overwrites that
 * save. savedMoney reads the "continue" record back through the game's own loader, so each test
 * can check what was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause, the two ways to save, leaving without saving, and continuing a saved game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
    private static GameDriver game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.toPlay();
    }

    private static Object hero() throws Exception
    {
        // Fetched fresh on every call, because continuing a game can put a different hero object
        // in the field.
        return game.get("hero");
    }

    private static int hero(String field) throws Exception
    {
        return ((Number) GameDriver.get(hero(), field)).intValue();
    }

    private static void setHero(String field, int value) throws Exception
    {
        GameDriver.set(hero(), field, Integer.valueOf(value));
    }

    /** The money field of the "continue" record: the fifth int. */
    private static int savedMoney() throws Exception
    {
        // Reads the record named continue through the game's static ImageLoader.loadBytes, called
        // by reflection.
        byte[] record = (byte[]) game.callStatic("ImageLoader", "loadBytes",
                new Object[] { Boolean.TRUE, null, "continue" });
        assertNotNull(record);
        // 39 ints of 4 bytes each make 156 bytes. Skipping 16 bytes passes four ints, so readInt
        // returns the fifth.
        assertEquals(39 * 4, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.skipBytes(16);
        return in.readInt();
    }

    @Test
    public void a_eitherSoftKeyOrHidingAsksAndNoGoesBackToPlay() throws Exception
    {
        // The right soft key from play opens the question, and the right soft key again answers no
        // and goes back to state 3.
        game.press(GameDriver.RIGHT_SOFT);
        game.waitState(17, 3000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitState(3, 3000);
        // hideNotify runs on the event thread between two frames, as the emulator's own hide event
        // would.
        game.serially(new GameDriver.Step()
        {
            public void run() throws Exception
            {
                GameDriver.call(game.canvas, "hideNotify", new Object[0]);
            }
        });
        game.waitState(17, 3000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitState(3, 3000);
    }

    @Test
    public void b_theStatusPageSaveRowSavesAndGoesBackToPlay() throws Exception
    {
        // Loads map 2-1 so that continue can prove the stage and area were saved. The walk moves
        // the hero away from where he arrived.
        game.loadMap(2, 1, 1);
        game.hold(GameDriver.RIGHT, 500);
        // Each field, a bag slot, a worn slot and buffer2 get distinct values, so continuing can
        // show that each one comes back.
        setHero("money", 1234);
        setHero("health", 11);
        setHero("magic", 7);
        setHero("orbs", 3);
        setHero("experience", 5);
        setHero("hpPotions", 2);
        ((int[][]) GameDriver.get(hero(), "bag"))[1] = new int[] { 5, 4 };
        ((int[][]) game.get("worn"))[5] = new int[] { 7, 2 };
        ((byte[]) game.get("buffer2"))[0] = 1;
        // 48 is the 0 key and opens the status page (state 5). UP then FIRE reach the save row,
        // which passes through state 22 back to play.
        game.press(48);
        game.waitState(5, 3000);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.waitState(22, 3000);
        game.waitState(3, 3000);
        assertEquals(1234, savedMoney());
    }

    @Test
    public void c_yesThenNoLeavesForTheMenuWithoutSaving() throws Exception
    {
        // Money changes after the save, so an unchanged record proves that nothing was written.
        setHero("money", 999);
        game.press(GameDriver.LEFT_SOFT);
        game.waitState(17, 3000);
        // The left soft key twice leads to the second question (state 18). The right soft key
        // there leaves for the menu.
        game.press(GameDriver.LEFT_SOFT);
        game.waitState(18, 3000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitState(2, 5000);
        assertEquals(1234, savedMoney());
    }

    @Test
    public void d_continueBringsTheSavedGameBack() throws Exception
    {
        // DOWN from entry 0 selects entry 1, continue.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitState(3, 5000);
        assertEquals(Integer.valueOf(2), game.getStatic("GameCanvas", "stage"));
        assertEquals(Integer.valueOf(1), game.getStatic("GameCanvas", "area"));
        assertEquals(1234, hero("money"));
        assertEquals(11, hero("health"));
        assertEquals(7, hero("magic"));
        assertEquals(3, hero("orbs"));
        assertEquals(5, hero("experience"));
        assertEquals(2, hero("hpPotions"));
        assertEquals(4, ((int[][]) GameDriver.get(hero(), "bag"))[1][1]);
        assertEquals(7, ((int[][]) game.get("worn"))[5][0]);
        assertEquals(1, ((byte[]) game.get("buffer2"))[0]);
        // The restored hero must also sit where the camera puts him: screenX equals posX +
        // scrollX.
        assertEquals(hero("posX") + ((Number) game.getStatic("Viewport", "scrollX")).intValue(), hero("screenX"));
        assertNotNull(game.get("midiPlayer"));
    }

    @Test
    public void e_yesAndYesSavesAndLeavesForTheMenu() throws Exception
    {
        // A new amount that only a fresh save can put into the record.
        setHero("money", 4321);
        game.press(GameDriver.LEFT_SOFT);
        game.waitState(17, 3000);
        game.press(GameDriver.LEFT_SOFT);
        game.waitState(18, 3000);
        game.press(GameDriver.LEFT_SOFT);
        game.waitState(2, 5000);
        assertEquals(4321, savedMoney());
    }
}
