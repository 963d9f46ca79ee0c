/**
 * Anchors an object to the scrolling view and tests whether the player's box reaches it.
 * updatePosition adds the stored offsets to Viewport.scrollX and Viewport.getOffsetY.
 * isPlayerInside accepts a player box that overlaps from rangeX left to rangeX right of the
 * anchor, and from rangeY above it down to the anchor. isOnScreen checks the anchor against the
 * 240 by 320 screen.
 */
public final class BagSlot
{
    public int screenX, screenY;
    public int offsetX, offsetY;
    public Viewport viewport;
    public int  rangeX = 18;
    public int  rangeY = 40;

    public int[][] goods = {{8,10000}, {9,10000}, new int[2], new int[2], new int[2]};
    public int[] hitBox = {-5,-20,5,0};

    public BagSlot(Viewport vp)
    {
        this.viewport = vp;
    }

    public final void updatePosition()
    {
        screenX = Viewport.scrollX + offsetX;
        screenY = Viewport.getOffsetY() + offsetY;
    }

    public final boolean isPlayerInside(Player2 p)
    {

        if(p.screenX + hitBox[0] <= screenX + rangeX && p.screenX + hitBox[2] >= screenX - rangeX)
        {
            if(p.screenY + hitBox[1] <= screenY && p.screenY + hitBox[3] >= screenY - rangeY)
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isOnScreen()
    {
        if(screenX + 18 < 0) return false;
        if(screenX      > 240) return false;
        if(screenY + 320 < 0) return false;
        if(screenY      > 320) return false;
        return true;
    }

}
