/*
 * Plays one new game from the main menu through tests that run in name order and share the driver
 * and the hero object. Each test starts from where the previous one left the hero on map 1-1, so
 * the positions it checks depend on the earlier moves: the wall lies between x 170 and 192 and the
 * floor is at y 192. Hero fields are read and written by reflection from the test thread. The last
 * test drains the hero's health, so it must stay last: afterwards the game is back at the menu
 * with no hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: loading, the opening dialogue, and the hero on map 1-1; death comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest
{
    private static GameDriver game;
    /**
     * Set by the first test once loading reaches state 8, and used by every later test.
     */
    private static Object hero;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.toMainMenu();
    }

    private static int hero(String field) throws Exception
    {
        // Reads through Number, so the field may be any numeric type.
        return ((Number) GameDriver.get(hero, field)).intValue();
    }

    private static void setHero(String field, int value) throws Exception
    {
        GameDriver.set(hero, field, Integer.valueOf(value));
    }

    @Test
    public void a_loadingLeadsToTheOpeningDialogueAndPlay() throws Exception
    {
        // FIRE on entry 0 starts a new game. State 8 is the opening dialogue and state 3 is play.
        game.press(GameDriver.FIRE);
        game.waitState(8, 10000);
        hero = game.get("hero");
        // The hero starts at (100, 192). The later tests use 192 as the floor height.
        assertEquals(100, hero("posX"));
        assertEquals(192, hero("posY"));
        assertNotNull(game.get("midiPlayer"));
        assertEquals(2, ((Object[]) game.get("tileImages")).length);
        assertNotNull(game.get("maleImage"));
        // Waits until speaker is 1 so that the FIRE presses reach the dialogue. It then presses up
        // to 10 times while the dialogue lasts.
        game.waitFor("speaker", 1, 3000);
        for (int i = 0; i < 10 && game.state() == 8; i++)
            game.press(GameDriver.FIRE);
        game.waitState(3, 3000);
        // Play should begin with loading finished and the reader field cleared.
        assertFalse(((Boolean) game.get("needInit")).booleanValue());
        assertNull(game.get("reader"));
    }

    @Test
    public void b_walkingScrollsTheCameraAndTheLayersAtTheirOwnSpeeds() throws Exception
    {
        // hold runs frames(1 + ms / 50), and frames(n) leaves n - 1 whole frames held. So 300 ms
        // holds LEFT for 6 whole frames and 900 ms holds RIGHT for 18.
        game.hold(GameDriver.LEFT, 300);
        assertTrue(hero("posX") < 100);
        game.hold(GameDriver.RIGHT, 900);
        assertTrue(hero("posX") > 150);
        // The camera keeps the hero at screen x 120, so scrollX is 120 - posX. For example, posX
        // 170 gives scrollX -50.
        assertEquals(120, hero("screenX"));
        int scroll = ((Number) game.getStatic("Viewport", "scrollX")).intValue();
        assertEquals(120 - hero("posX"), scroll);
        int far = ((Number) game.getStatic("BattleStage", "backdropX")).intValue();
        int mid = ((Number) game.getStatic("BattleStage", "foregroundX")).intValue();
        // Both backdrop layers scroll left, and the foreground moves further than the far
        // backdrop.
        assertTrue(far < 0 && mid < far);
    }

    @Test
    public void c_aWallStopsTheHeroAndAHeldJumpClearsIt() throws Exception
    {
        // Holding RIGHT for 30 frames should leave the hero stopped against the wall, short of x
        // 192.
        game.hold(GameDriver.RIGHT, 1500);
        int stopped = hero("posX");
        assertTrue(stopped < 192 && stopped > 170);
        // UP goes down 3 frames before RIGHT so the jump starts before the hero moves. Both keys
        // are then held for 24 frames, and 16 more frames let him land past x 224 on the floor.
        game.keyDown(GameDriver.UP);
        game.frames(3);
        game.keyDown(GameDriver.RIGHT);
        game.frames(24);
        game.keyUp(GameDriver.UP);
        game.keyUp(GameDriver.RIGHT);
        game.frames(16);
        assertTrue(hero("posX") > 224);
        assertEquals(192, hero("posY"));
    }

    @Test
    public void d_aJumpRisesAndLandsOnTheFloor() throws Exception
    {
        game.press(GameDriver.UP);
        int top = 192;
        for (int i = 0; i < 12; i++)
        {
            // Screen y grows downward, so the smallest posY over 12 frames is the top of the jump.
            // Below 180 means he rose more than 12 pixels.
            top = Math.min(top, hero("posY"));
            game.frames(1);
        }
        assertTrue(top < 180);
        game.frames(16);
        assertEquals(192, hero("posY"));
        // After landing, lastAction should be back to 0.
        assertEquals(0, hero("lastAction"));
    }

    @Test
    public void e_fireAttacksAndNineCastsTheWeaponSpell() throws Exception
    {
        // Indexed by lastAction, so the test expects action values from 0 to 12.
        boolean[] seen = new boolean[13];
        for (int i = 0; i < 40; i++)
        {
            // Every 4 frames the 5 key (MIDP code 53) goes down and comes up 2 frames later,
            // giving 10 taps in 40 frames. The chain should show actions 1, 11 and 12.
            if (i % 4 == 0)
                game.keyDown(53);
            if (i % 4 == 2)
                game.keyUp(53);
            seen[hero("lastAction")] = true;
            game.frames(1);
        }
        assertTrue(seen[1] && seen[11] && seen[12]);
        game.frames(16);
        assertEquals(0, hero("lastAction"));
        int mp = hero("magic");
        // 57 is the 9 key. The spell should cost 8 magic, set firstSpellActive, and clear it again
        // within 70 frames.
        game.press(57);
        assertEquals(mp - 8, hero("magic"));
        assertEquals(Boolean.TRUE, GameDriver.get(hero, "firstSpellActive"));
        game.frames(70);
        assertEquals(Boolean.FALSE, GameDriver.get(hero, "firstSpellActive"));
    }

    @Test
    public void f_sevenAndStarDrinkPotions() throws Exception
    {
        setHero("hpPotions", 1);
        setHero("mpPotions", 1);
        // Low health and zero magic make a refill visible. 55 is the 7 key and 42 is the star key.
        setHero("health", 2);
        setHero("magic", 0);
        game.press(55);
        game.press(42);
        assertEquals(hero("maxHealth"), hero("health"));
        assertEquals(hero("maxMagic"), hero("magic"));
        assertEquals(0, hero("hpPotions"));
        assertEquals(0, hero("mpPotions"));
        // Pressing 7 again with no potions left should leave the count at 0.
        game.press(55);
        assertEquals(0, hero("hpPotions"));
    }

    @Test
    public void g_atNoHealthTheDeathStripPlaysAndTheMenuReturns() throws Exception
    {
        // With 1 health, the hero walks right in 100 ms steps (2 whole frames each), up to 60
        // times, until lastAction becomes 10. The test then expects his health to be 0.
        setHero("health", 1);
        for (int i = 0; i < 60 && hero("lastAction") != 10; i++)
            game.hold(GameDriver.RIGHT, 100);
        assertEquals(0, hero("health"));
        // State 19 plays the death strip before the game returns to menu state 2.
        game.waitState(19, 5000);
        game.waitState(2, 5000);
        assertNull(game.get("hero"));
    }
}
