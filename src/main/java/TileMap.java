import java.io.DataInputStream;

/**
 * The tile grid of one map, 16x16 pixels a tile. The map file holds one byte a tile, row by
 * row; -1 is an empty cell. A selector names the tile set a probe tests against.
 */
public final class TileMap
{
    /**
     * These arrays are static and shared by every TileMap; each load replaces the grid.
     */
    public static byte[][] tiles;
    public static byte[] groundTiles, wallTiles, floorTiles, roofTiles;
    public static final int floor = 0, ceiling = 1, leftWall = 2, rightWall = 3;

    private int rows, columns;
    private int scrollX, scrollY;
    public int offsetX;
    public int columnShift, rowShift;

    public TileMap(int height, int width)
    {
        // Integer division drops a partial tile: a height of 250 gives 15 rows.
        rows = height / 16;
        columns = width / 16;
    }

    public void load(String name)
    {
        tiles = new byte[rows][columns];
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(name));
            for (int i = 0; i < rows; i++)
                dis.readFully(tiles[i]);
            dis.close();
        }
        catch (Exception e)
        {
            System.out.println("no map " + name);
        }
    }

    private static byte[] tileSet(int selector)
    {
        switch (selector)
        {
            case floor:
                return floorTiles;
            case ceiling:
                return roofTiles;
            // Covers leftWall, rightWall and any other selector.
            default:
                return wallTiles;
        }
    }

    private static boolean contains(byte[] set, byte tile)
    {
        for (int i = 0; i < set.length; i++)
            if (set[i] == tile)
                return true;
        return false;
    }

    /**
     * True when a tile of the selected set lies in the cells covering world points (x1, y1) to
     * (x2, y2); cells outside the map hold nothing.
     */
    public boolean hitsTile(int selector, int x1, int y1, int x2, int y2)
    {
        byte[] set = tileSet(selector);
        // The shift divides by 16, rounding down. x1 20 and x2 40 scan columns 1 to 2; negative
        // points clamp to cell 0.
        for (int r = Math.max(0, y1 >> 4); r <= Math.min(rows - 1, y2 >> 4); r++)
            for (int c = Math.max(0, x1 >> 4); c <= Math.min(columns - 1, x2 >> 4); c++)
                if (tiles[r][c] != -1 && contains(set, tiles[r][c]))
                    return true;
        return false;
    }

    /**
     * Distance from y down to the top of the first ground tile in column x, 0 when there is none.
     */
    public int groundOffset(int x, int y)
    {
        int c = x >> 4;
        if (c < 0 || c >= columns)
            return 0;
        for (int r = Math.max(0, y >> 4); r < rows; r++)
            if (tiles[r][c] != -1 && contains(groundTiles, tiles[r][c]))
                return (r << 4) - y;
        return 0;
    }

    /**
     * Takes the screen translation; drawing then starts at the first visible cell, shifted by
     * what is left of the translation within that cell.
     */
    public void scrollTo(int x, int y)
    {
        scrollX = x;
        scrollY = y;
        columnShift = -firstColumn();
        rowShift = -firstRow();
        // With scrollX -40, the first column is 2 and offsetX is -40 + 32 = -8, so drawing starts
        // 8 pixels left of the screen.
        offsetX = scrollX + (firstColumn() << 4);
    }

    public int offsetY()
    {
        return scrollY + (firstRow() << 4);
    }

    public int firstColumn()
    {
        return Math.max(0, -scrollX >> 4);
    }

    public int firstRow()
    {
        return Math.max(0, -scrollY >> 4);
    }

    public int lastColumn(int width)
    {
        // The +1 covers a partly shown cell. The result is capped at columns: width 240 with
        // scrollX -40 gives 18.
        return Math.min(columns, ((width - scrollX) >> 4) + 1);
    }

    public int lastRow(int height)
    {
        return Math.min(rows, ((height - scrollY) >> 4) + 1);
    }
}
