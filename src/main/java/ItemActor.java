/**
 * An orb on the map at world point (x, y); posX, posY is where it is on screen.
 */
public final class ItemActor
{
    public int x, y;
    public int posX, posY;

    public ItemActor(Viewport vp)
    {
    }

    public final void update()
    {
        posX = x + Viewport.getOffsetX();
        posY = y + Viewport.getOffsetY();
    }

    /**
     * True when the player's frame overlaps the 14x14 orb.
     */
    public final boolean collidesWith(Player2 p)
    {
        int[] pb = p.getBounds();
        // Both sides use screen coordinates and the edges are inclusive, so just touching the orb
        // counts.
        return p.screenX + pb[2] >= posX && p.screenX + pb[0] <= posX + 14
                && p.screenY + pb[3] >= posY && p.screenY + pb[1] <= posY + 14;
    }
}
