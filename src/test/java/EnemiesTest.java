/*
 * Drives one running game through GameDriver, reading and writing its fields by name, to check
 * that each enemy kind hurts the hero on contact, dies to his attack for experience and leaves
 * money, along with orbs, the spell, the bomb's return, bag pickup and animation timing. The tests
 * run in name order against a game started once in start, so each one inherits the map, hero and
 * actors the one before left behind. f_laterKinds goes last because it loads other maps. The
 * helper fight carries the contact, kill and collect sequence for the first actor of one array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each kind of enemy hurts the hero on contact, dies to his attack for experience, and leaves
 * money that touching collects; equipment and orbs are picked up on touch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest
{
    private static GameDriver game;
    /**
     * Re-read in f_laterKinds after the first loadMap, so later reads go to whatever hero object
     * the game then holds.
     */
    private static Object hero;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.toPlay();
        hero = game.get("hero");
    }

    private static int get(Object o, String field) throws Exception
    {
        // Goes through Number so that byte, short and int fields all come back as int.
        return ((Number) GameDriver.get(o, field)).intValue();
    }

    private static void set(Object o, String field, int value) throws Exception
    {
        GameDriver.set(o, field, Integer.valueOf(value));
    }

    /** Where the actor stands in the world now. */
    private static int worldX(Object actor) throws Exception
    {
        // Screen x is world x plus scrollX, so world x is screenX minus scrollX. For example,
        // screenX 100 with scrollX -300 gives 400.
        return get(actor, "screenX") - ((Number) game.getStatic("Viewport", "scrollX")).intValue();
    }

    /**
     * Stands the hero on the actor until it hurts him, then kills it with one strong hit, and
     * collects the money from the spot where it died.
     */
    private static void fight(String array, String yField, int deadState, boolean leavesMoney) throws Exception
    {
        // Only the first actor of the named array is fought.
        Object actor = ((Object[]) game.get(array))[0];
        set(hero, "health", 5000);
        set(hero, "maxHealth", 5000);
        // Cleared so that the first contact can hurt; the actors' hurt path sets invincible to
        // true.
        GameDriver.set(hero, "invincible", Boolean.FALSE);
        // The hero is placed again at the actor's current world spot every frame so that he stays
        // on a patrolling actor. The loop stops as soon as health drops, or after 40 frames.
        for (int i = 0; i < 40 && get(hero, "health") == 5000; i++)
        {
            game.putHero(worldX(actor) + 4, get(actor, yField));
            game.frames(1);
        }
        assertTrue(array + " hurts on contact", get(hero, "health") < 5000);
        int experience = get(hero, "experience");
        set(hero, "attack", 5000);
        // With attack at 5000 one hit should kill. The hero stands 25 pixels left of the actor,
        // facing right, and fires every six frames, at most 20 times.
        for (int i = 0; i < 20 && get(actor, "state") < deadState; i++)
        {
            game.putHero(worldX(actor) - 25, get(actor, yField));
            GameDriver.set(hero, "facingLeft", Boolean.FALSE);
            game.press(GameDriver.FIRE);
            game.frames(6);
        }
        assertTrue(array + " dies", get(actor, "state") >= deadState);
        assertTrue(array + " pays experience", get(hero, "experience") > experience);
        // Used for the kind whose dead state is 1, which leaves no money to collect.
        if (!leavesMoney)
            return;
        // Lets the blast play out before the money is touched.
        game.frames(30);
        int money = get(hero, "money");
        String gone = array.equals("coins") ? "spawned" : "visible";
        // Coins report through spawned and the rest through visible. The hero is stood on the spot
        // every two frames until that flag reads true, at most 20 times.
        for (int i = 0; i < 20 && !((Boolean) GameDriver.get(actor, gone)).booleanValue(); i++)
        {
            game.putHero(worldX(actor), get(actor, yField));
            game.frames(2);
        }
        int paid = get(hero, "money") - money;
        // The bounds are the 100 to 500 that tryCollect pays.
        assertTrue(array + " money " + paid, paid >= 100 && paid <= 500);
    }

    @Test
    public void a0_anOrbIsCountedAndMarksTheMap() throws Exception
    {
        Object orb = ((Object[]) game.get("itemActors"))[0];
        int orbs = get(hero, "orbs");
        // y 192 is the height used for the hero's feet throughout these tests.
        game.putHero(get(orb, "x") + 7, 192);
        game.frames(4);
        assertEquals(orbs + 1, get(hero, "orbs"));
        // buffer2[0] turns 1 to mark the orb as taken. The second wait checks that the orb is not
        // counted twice.
        assertEquals(1, ((byte[]) game.get("buffer2"))[0]);
        game.frames(4);
        assertEquals(orbs + 1, get(hero, "orbs"));
    }

    @Test
    public void a_theSpellHurtsWhatStandsBeforeTheMage() throws Exception
    {
        Object actor = ((Object[]) game.get("enemies"))[1];
        game.putHero(worldX(actor) - 20, 192);
        set(hero, "health", 5000);
        // Key code 57 is the keypad 9 in MIDP.
        game.press(57);
        game.frames(70);
        assertTrue(get(actor, "health") < 30);
    }

    @Test
    public void b_mapOneKinds() throws Exception
    {
        // The first kind dies at state 1 and leaves no money; the others die at state 2.
        fight("enemies", "originY", 1, false);
        fight("bullets", "originY", 2, true);
        assertTrue(get(hero, "level") > 1);
        fight("bombs", "originY", 2, true);
    }

    @Test
    public void c_aBombRisesAgainAfterItsWait() throws Exception
    {
        // Seventy frames after its death, the bomb is back in state 0, hidden, with its full 30
        // health.
        Object bomb = ((Object[]) game.get("bombs"))[0];
        game.frames(70);
        assertFalse(((Boolean) GameDriver.get(bomb, "visible")).booleanValue());
        assertEquals(0, get(bomb, "state"));
        assertEquals(30, get(bomb, "health"));
    }

    @Test
    public void d_equipmentGoesIntoTheFirstFreeBagSlot() throws Exception
    {
        Object item = ((Object[]) game.get("equipment"))[0];
        int[][] bag = (int[][]) GameDriver.get(hero, "bag");
        // Every slot is set to 8 so the bag is full; the item must stay on the ground with type 4
        // until slot 2 is freed.
        for (int i = 0; i < bag.length; i++)
            bag[i][0] = 8;
        game.putHero(get(item, "x") + 8, 192);
        game.frames(4);
        assertEquals(4, get(item, "type"));
        bag[2][0] = 0;
        game.frames(4);
        assertEquals(4, bag[2][0]);
        assertEquals(1, bag[2][1]);
        assertEquals(0, get(item, "type"));
    }

    /** The hero's attack and a fire spirit's each show every frame for its ticks, then end. */
    @Test
    public void e_attacksShowEachFrameForItsTicks() throws Exception
    {
        final Object attack = game.get("effectActor");
        final Object spirit = ((Object[]) game.get("bullets"))[0];
        final Object[] sheet = { game.get("fireElementalImage") };
        // Counts updateLooping and renderAndAdvance calls until animDone. The cap of 50 keeps an
        // animation that never ends from hanging the test.
        final int[] ticks = new int[2];
        game.serially(new GameDriver.Step()
        {
            public void run() throws Exception
            {
                GameDriver.call(attack, "resetAnimation", new Object[0]);
                while (!((Boolean) GameDriver.get(attack, "animDone")).booleanValue() && ticks[0] < 50)
                {
                    GameDriver.call(attack, "updateLooping", new Object[0]);
                    ticks[0]++;
                }
                GameDriver.call(attack, "resetAnimation", new Object[0]);
                set(spirit, "animId", 0);
                GameDriver.call(spirit, "setAnimation", new Object[] { Integer.valueOf(1) });
                // A throwaway screen-sized surface is enough because only the frame counting is
                // checked.
                Graphics g = Image.createImage(240, 320).getGraphics();
                while (!((Boolean) GameDriver.get(spirit, "animDone")).booleanValue() && ticks[1] < 50)
                {
                    GameDriver.call(spirit, "renderAndAdvance", new Object[] { g, sheet[0] });
                    ticks[1]++;
                }
            }
        });
        // attack_1.dat has three frames of 2 ticks, huoyuansu.dat's attack three of 3; the last
        // frame is held once reached.
        assertEquals(4, ticks[0]);
        assertEquals(6, ticks[1]);
    }

    @Test
    public void f_laterKinds() throws Exception
    {
        game.loadMap(2, 1, 1);
        hero = game.get("hero");
        fight("walkers", "originY", 2, true);
        fight("blasts", "originY", 2, true);
        game.loadMap(2, 2, 2);
        fight("iceSoldierActors", "originY", 2, true);
        game.loadMap(3, 2, 4);
        fight("bossActors", "originY", 2, true);
        game.loadMap(4, 2, 6);
        // Coins keep their height in baseY, not originY.
        fight("coins", "baseY", 2, true);
    }
}
