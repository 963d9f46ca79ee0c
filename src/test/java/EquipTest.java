/*
 * Presses keys through GameDriver to move between the play state, the status page and the
 * equipment page. It checks the menu row, which list is active, and how the worn and bag slots
 * change on wearing, taking off and dropping. The tests run in name order, and each one starts
 * from the page the previous one left open, so c to e depend on b having opened the equipment
 * page. worn and bag are the game's own arrays, read once, so writes to them in a test change the
 * game directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status page and the equipment page: wear, take off, drop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipTest
{
    private static GameDriver game;
    private static Object hero;
    private static int[][] worn, bag;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.toPlay();
        hero = game.get("hero");
        worn = (int[][]) game.get("worn");
        bag = (int[][]) GameDriver.get(hero, "bag");
    }

    private static int get(String field) throws Exception
    {
        return ((Number) game.get(field)).intValue();
    }

    @Test
    public void a_zeroOpensTheStatusPageWhoseRowsWrap() throws Exception
    {
        // Key code 48 is the keypad 0 in MIDP. State 5 is the status page, and 3 is play.
        game.press(48);
        game.waitState(5, 3000);
        // The page has three rows: up from row 0 wraps to 2, and down from 2 wraps back to 0.
        game.press(GameDriver.UP);
        assertEquals(2, get("menuRow"));
        game.press(GameDriver.DOWN);
        assertEquals(0, get("menuRow"));
        game.press(48);
        game.waitState(3, 3000);
    }

    @Test
    public void b_rowOneOpensTheEquipmentPage() throws Exception
    {
        game.press(48);
        game.waitState(5, 3000);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitState(6, 3000);
        assertSame(worn, game.get("activeList"));
    }

    @Test
    public void c_wearingSwapsWithTheWornItemAndSetsTheDefence() throws Exception
    {
        // The item of type 3 and value 3 is worn by swapping: worn[1] takes 3/3, and bag[0] takes
        // the item worn before, 3/1.
        bag[0][0] = 3;
        bag[0][1] = 3;
        game.press(GameDriver.DOWN);
        assertSame(bag, game.get("activeList"));
        game.press(GameDriver.FIRE);
        assertEquals(2, get("statusPage"));
        game.press(GameDriver.FIRE);
        assertEquals(0, get("statusPage"));
        assertEquals(3, worn[1][0]);
        assertEquals(3, worn[1][1]);
        assertEquals(3, bag[0][0]);
        assertEquals(1, bag[0][1]);
        assertEquals(5 + 6, ((Number) GameDriver.get(hero, "defence")).intValue());
    }

    @Test
    public void d_aWeaponStaysOnAndTakingOffNeedsRoom() throws Exception
    {
        // Slot 0 of the worn list holds the weapon; confirming on it leaves worn[0] as 1.
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        assertEquals(1, get("statusPage"));
        game.press(GameDriver.FIRE);
        assertEquals(1, worn[0][0]);
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, get("statusPage"));

        // With every bag slot set to 8, taking off finds no room, so hasRoom turns false and
        // worn[1] keeps its item.
        for (int i = 0; i < bag.length; i++)
            bag[i][0] = 8;
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        assertFalse(((Boolean) game.get("hasRoom")).booleanValue());
        assertEquals(3, worn[1][0]);
        game.press(GameDriver.RIGHT_SOFT);

        // Slot 2 is freed, so the item taken off lands there, and the defence falls back to 5.
        bag[2][0] = 0;
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        assertEquals(3, bag[2][0]);
        assertEquals(3, bag[2][1]);
        assertEquals(0, worn[1][0]);
        assertEquals(5, ((Number) GameDriver.get(hero, "defence")).intValue());
    }

    @Test
    public void e_droppingEmptiesTheSlotAndTheSoftKeyGoesBack() throws Exception
    {
        // DOWN moves to the bag, and the two RIGHT presses select slot 2. The second option in the
        // item menu is the one that drops it.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT);
        assertEquals(2, get("selectedSlot"));
        game.press(GameDriver.FIRE);
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.FIRE);
        assertEquals(0, bag[2][0]);
        assertEquals(0, bag[2][1]);
        // Backs out one page per press: from equipment to status (5), then to play (3).
        game.press(GameDriver.RIGHT_SOFT);
        game.waitState(5, 3000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitState(3, 3000);
    }
}
