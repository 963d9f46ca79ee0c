/**
 * The camera over a map: screen = world + (scrollX, scrollY). The 240-wide screen shows the map
 * in the play band between the two 56-pixel HUD bars (y 56 to 264); scrollX is 0 at the map's
 * left edge and falls as the camera moves right.
 */
public final class Viewport
{
    /**
     * Static, so there is a single camera for the whole game.
     */
    public static int scrollX, scrollY;
    private static int mapWidth, mapHeight;

    private static final int BAND_TOP = 56, BAND_BOTTOM = 264;

    public static Viewport create(int width, int height)
    {
        mapWidth = width;
        mapHeight = height;
        scrollX = 0;
        // Starts at the map's top-left, with world y 0 drawn at screen y 56.
        scrollY = BAND_TOP;
        return new Viewport();
    }

    public static int getOffsetX()
    {
        return scrollX;
    }

    public static int getOffsetY()
    {
        return scrollY;
    }

    public static int getWidth()
    {
        return 240;
    }

    public static int getHeight()
    {
        return 320;
    }

    /**
     * Puts world point (x, y) in the middle of the screen, as far as the map's edges allow.
     */
    public static void centerOn(int x, int y, int w, int h)
    {
        // x 500 on a map 1600 wide gives scrollX -380. The band centre is y 160.
        scrollX = getWidth() / 2 - x;
        scrollY = (BAND_TOP + BAND_BOTTOM) / 2 - y;
        clamp();
    }

    private static void clamp()
    {
        // The far edge is clamped first, then the near one. A map narrower than 240 (or shorter
        // than the 208-pixel band) ends at 0 (or 56), pinned to its left (or top).
        if (scrollX < getWidth() - mapWidth)
            scrollX = getWidth() - mapWidth;
        if (scrollX > 0)
            scrollX = 0;
        if (scrollY < BAND_BOTTOM - mapHeight)
            scrollY = BAND_BOTTOM - mapHeight;
        if (scrollY > BAND_TOP)
            scrollY = BAND_TOP;
    }

    public static boolean atLeftEdge()
    {
        return scrollX >= 0;
    }

    public static boolean atRightEdge()
    {
        return scrollX <= getWidth() - mapWidth;
    }

    public static boolean atTopEdge()
    {
        return scrollY >= BAND_TOP;
    }

    public static boolean atBottomEdge()
    {
        return scrollY <= BAND_BOTTOM - mapHeight;
    }

    public static void scrollLeft(int n)
    {
        // A larger scrollX moves the view toward the map's left edge.
        scrollX += n;
        clamp();
    }

    public static void scrollRight(int n)
    {
        scrollX -= n;
        clamp();
    }

    public static void scrollUp(int n)
    {
        scrollY += n;
        clamp();
    }

    public static void scrollDown(int n)
    {
        scrollY -= n;
        clamp();
    }
}
