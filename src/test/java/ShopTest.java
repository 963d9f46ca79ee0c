/*
 * Plays the shop on map 1-1 with one game and one hero shared by tests that run in name order. The
 * shop's list and cursor carry from one test to the next: shopList 1 is the buy list and 0 is the
 * sell list, and shopCursor is the position in it. deal confirms an entry, answers yes, reads the
 * shop's message and waits for it to pass. stock reads the first NPC's goods rows, and the hero's
 * bag and money show what each deal changed. The last test leaves the shop and opens it again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talking to the NPC on map 1-1 opens the shop; buying and selling change money and bag. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest
{
    private static GameDriver game;
    /**
     * Read once after play starts, and used by every later test.
     */
    private static Object hero;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.toPlay();
        hero = game.get("hero");
    }

    private static int hero(String field) throws Exception
    {
        return ((Number) GameDriver.get(hero, field)).intValue();
    }

    private static int[][] stock() throws Exception
    {
        // Rows of the first NPC's goods. The tests read column 0 and column 1 of each row.
        return (int[][]) GameDriver.get(((Object[]) game.get("npcs"))[0], "goods");
    }

    /** Confirms the selected entry, says yes, and waits out the message; returns the message. */
    private static String deal() throws Exception
    {
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        // Read straight after the yes, before the 26-frame wait that lets the next deal start from
        // the list.
        String message = (String) game.get("shopMessage");
        game.frames(26);
        return message;
    }

    @Test
    public void a_keyFiveByTheNpcOpensItsScriptAndThenTheShop() throws Exception
    {
        // Places the hero at (200, 192), next to the NPC. 53 is the MIDP code for the 5 key, which
        // starts the script (state 21). FIRE goes through the script into the shop (state 9).
        game.putHero(200, 192);
        game.press(53);
        game.waitState(21, 3000);
        for (int i = 0; i < 10 && game.state() == 21; i++)
            game.press(GameDriver.FIRE);
        game.waitState(9, 3000);
        assertEquals(1, ((Number) game.get("shopList")).intValue());
    }

    @Test
    public void b_buyingAPotionTakesItsPriceFromMoneyAndStock() throws Exception
    {
        int money = hero("money");
        // The first item should be a potion that costs 100. Its row's second value should then
        // read 9999.
        assertEquals("购买成功", deal());
        assertEquals(1, hero("hpPotions"));
        assertEquals(money - 100, hero("money"));
        assertEquals(9999, stock()[0][1]);
    }

    @Test
    public void c_equipmentGoesIntoTheFirstFreeBagSlot() throws Exception
    {
        // Two RIGHTs select the third row. Its price is the first entry of itemStats for the
        // selected item.
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT);
        int kind = stock()[2][0];
        int level = stock()[2][1];
        int price = ((int[]) game.get("itemStats"))[0];
        int money = hero("money");
        assertEquals("购买成功", deal());
        int[][] bag = (int[][]) GameDriver.get(hero, "bag");
        assertEquals(kind, bag[0][0]);
        assertEquals(level, bag[0][1]);
        assertEquals(money - price, hero("money"));
        // Once bought, that row's kind reads 0.
        assertEquals(0, stock()[2][0]);
    }

    @Test
    public void d_withoutMoneyOrRoomNothingIsBought() throws Exception
    {
        // At 50 money, the deal at the current cursor should fail with the not-enough-money
        // message and change nothing.
        GameDriver.set(hero, "money", Integer.valueOf(50));
        assertEquals("钱不够", deal());
        assertEquals(1, hero("hpPotions"));
        assertEquals(50, hero("money"));

        GameDriver.set(hero, "money", Integer.valueOf(100000));
        int[][] bag = (int[][]) GameDriver.get(hero, "bag");
        // Slot 0 already holds the item bought earlier, so filling every other slot leaves no
        // room.
        for (int i = 1; i < bag.length; i++)
        {
            bag[i][0] = 3;
            bag[i][1] = 2;
        }
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT);
        assertEquals("携带箱满", deal());
        assertEquals(100000, hero("money"));
    }

    @Test
    public void e_sellingPaysHalfThePriceAndAnEmptySlotHasNothing() throws Exception
    {
        // DOWN switches to the sell list. RIGHT selects a bag slot, and selling it should pay 200
        // and empty it.
        game.press(GameDriver.DOWN);
        assertEquals(0, ((Number) game.get("shopList")).intValue());
        game.press(GameDriver.RIGHT);
        int money = hero("money");
        assertEquals("卖出成功", deal());
        assertEquals(money + 200, hero("money"));
        int[][] bag = (int[][]) GameDriver.get(hero, "bag");
        assertEquals(0, bag[1][0]);
        // The next slot to the right is expected empty, so the deal reports no item and leaves the
        // money as it was.
        game.press(GameDriver.RIGHT);
        assertEquals("无道具", deal());
        assertEquals(money + 200, hero("money"));
    }

    /** From a carried slot past the shop's last item, the buy list opens at its first item. */
    @Test
    public void f_switchingToTheBuyListStartsAtItsFirstItem() throws Exception
    {
        // LEFT leaves the cursor at 5 on the sell list, and UP switches back to the buy list.
        game.press(GameDriver.LEFT);
        assertEquals(5, ((Number) game.get("shopCursor")).intValue());
        game.press(GameDriver.UP);
        assertEquals(1, ((Number) game.get("shopList")).intValue());
        assertEquals(0, ((Number) game.get("shopCursor")).intValue());
        // The cursor is on the potion again, so a second purchase brings the count to 2.
        assertEquals("购买成功", deal());
        assertEquals(2, hero("hpPotions"));
    }

    /** Left from the sell list's last slot, the shop opens again at the buy list's first item. */
    @Test
    public void g_theRightSoftKeyLeavesTheShop() throws Exception
    {
        game.press(GameDriver.DOWN);
        game.press(GameDriver.LEFT);
        // The right soft key returns to play (state 3). Reusing the first test opens the shop
        // again by the same route, and the cursor should start at 0.
        game.press(GameDriver.RIGHT_SOFT);
        game.waitState(3, 3000);
        a_keyFiveByTheNpcOpensItsScriptAndThenTheShop();
        assertEquals(0, ((Number) game.get("shopCursor")).intValue());
    }
}
