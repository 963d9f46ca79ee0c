/**
 * A piece of equipment lying on the map, and the tables of every kind's price, stats and name.
 * Kinds: 1 and 2 weapons (levels 1 to 3), 3 armour, 4 boots, 5 ring, 6 necklace, 7 helmet
 * (levels 1 to 6), 8 HP potion, 9 MP potion; kind 0 is an empty slot.
 */
public final class EquipItem
{
    public int type, level;
    public int x, y;
    public int screenX, screenY;

    // {price, attack, defence, hp, mp} at level 1; each level adds the same again
    private static final int[][] BASE = {
            { 0, 0, 0, 0, 0 }, { 300, 5, 0, 0, 0 }, { 400, 7, 0, 0, 0 }, { 200, 0, 2, 0, 0 },
            { 150, 0, 1, 0, 0 }, { 250, 0, 0, 10, 0 }, { 250, 0, 0, 0, 8 }, { 200, 0, 1, 5, 0 } };
    /**
     * This is indexed by kind, 0 to 9. Kind 0 names the empty slot.
     */
    private static final String[] NAMES = { "无", "刀", "剑", "盔甲", "靴子", "戒指", "项链", "头盔", "血瓶", "魔瓶" };

    public EquipItem(Viewport vp, Player2 p)
    {
    }

    public final void update()
    {
        screenX = x + Viewport.getOffsetX();
        screenY = y + Viewport.getOffsetY();
    }

    /**
     * Moves the item into the first free bag slot when the player touches it. False only when
     * the player touches it and the bag is full.
     */
    public final boolean tryPickUp(Player2 p)
    {
        int[] pb = p.getBounds();
        // True without a pickup when the player is not touching. The test uses screen coordinates
        // against a 17x17 box with inclusive edges.
        if (p.screenX + pb[2] < screenX || p.screenX + pb[0] > screenX + 17
                || p.screenY + pb[3] < screenY || p.screenY + pb[1] > screenY + 17)
            return true;
        for (int i = 0; i < p.bag.length; i++)
        {
            // A slot whose kind is 0 is free, and the first free slot is used.
            if (p.bag[i][0] == 0)
            {
                p.bag[i][0] = type;
                p.bag[i][1] = level;
                // Kind 0 marks this map item as taken.
                type = 0;
                level = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * {price, attack, defence, hp, mp}; potions cost the same whatever their level (stock).
     */
    public static int[] getStats(int kind, int level)
    {
        if (kind == 8)
            return new int[] { 100, 0, 0, 50, 0 };
        if (kind == 9)
            return new int[] { 120, 0, 0, 0, 70 };
        int[] stats = new int[5];
        // Kinds outside 1 to 7 get all zeros.
        if (kind < 1 || kind > 7)
            return stats;
        // Stats scale linearly with level: kind 2 at level 3 gives {1200, 21, 0, 0, 0}.
        for (int i = 0; i < 5; i++)
            stats[i] = BASE[kind][i] * level;
        return stats;
    }

    public static String getName(int kind, int level)
    {
        // These two level-6 items have names of their own, so they are checked before the range
        // test.
        if (kind == 5 && level == 6)
            return "新月指环";
        if (kind == 6 && level == 6)
            return "诅咒之链";
        if (kind < 1 || kind > 9)
            return NAMES[0];
        if (kind >= 8)
            return NAMES[kind];
        return NAMES[kind] + " " + level + "级";
    }
}
