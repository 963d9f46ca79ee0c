/**
 * An exit: the world rectangle (x, y, w, h) leads to stage destStage, area destArea,
 * arriving at the exit there whose destEntry is the same entry number.
 */
public final class BarrierActor
{
    public int destStage, destArea, destEntry;
    public int x, y, w, h;

    public BarrierActor(Viewport vp)
    {
    }

    private boolean overlaps(Player2 p)
    {
        int[] pb = p.getBounds();
        // Edges are inclusive, so a player exactly at the rectangle's edge counts as overlapping.
        return p.posX + pb[2] >= x && p.posX + pb[0] <= x + w && p.posY + pb[3] >= y && p.posY + pb[1] <= y + h;
    }

    /**
     * The player touches the exit, and it lies on the player's left.
     */
    public final boolean isTouchingLeft(Player2 p)
    {
        return overlaps(p) && x <= p.posX;
    }

    public final boolean isTouchingRight(Player2 p)
    {
        // This holds when the exit's right edge is at or to the right of the player's origin.
        return overlaps(p) && x + w >= p.posX;
    }
}
