import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animation data read from a .dat resource. The stream holds the animation count, then for each
 * animation its frame count and a (frame id, ticks) pair per frame; then the frame count, and for
 * each frame its sheet region (x, y, width, height), the offset of that region from the actor's
 * origin (x, y), its bounds and its hit box (left, top, right, bottom, relative to the origin).
 */
public final class AnimData
{
    public int[][] frameData;
    public int[] frameCounts;
    private int[][] regions;
    private int[][] bounds;
    private int[][] hitBoxes;

    /**
     * A stream that ends early throws IOException. A negative count throws
     * NegativeArraySizeException.
     */
    public AnimData(DataInputStream dis) throws IOException
    {
        int count = dis.readInt();
        frameData = new int[count][];
        frameCounts = new int[count];
        for (int a = 0; a < count; a++)
        {
            frameCounts[a] = dis.readInt();
            // Each frame of an animation takes two ints: its frame id and its ticks.
            frameData[a] = new int[frameCounts[a] * 2];
            for (int i = 0; i < frameData[a].length; i++)
                frameData[a][i] = dis.readInt();
        }
        count = dis.readInt();
        // A region is sheet x, y, width and height, followed by the x and y offset from the origin
        // that drawFrame uses.
        regions = new int[count][6];
        bounds = new int[count][4];
        hitBoxes = new int[count][4];
        for (int f = 0; f < count; f++)
        {
            for (int i = 0; i < 6; i++)
                regions[f][i] = dis.readInt();
            for (int i = 0; i < 4; i++)
                bounds[f][i] = dis.readInt();
            for (int i = 0; i < 4; i++)
                hitBoxes[f][i] = dis.readInt();
        }
    }

    public int getFrameId(int anim, int index)
    {
        // index << 1 is index * 2, the first int of the pair, which is the frame id.
        return frameData[anim][index << 1];
    }

    /**
     * A fresh copy, which the caller may change.
     */
    public int[] getFrameBounds(int frameId)
    {
        int[] b = bounds[frameId];
        return new int[] { b[0], b[1], b[2], b[3] };
    }

    public int[] getHitBox(int frameId)
    {
        int[] b = hitBoxes[frameId];
        return new int[] { b[0], b[1], b[2], b[3] };
    }

    /**
     * mirror flips the frame left to right about the origin, flip turns it upside down.
     */
    public void drawFrame(Graphics g, Image sheet, int x, int y, boolean mirror, boolean flip, int frameId)
    {
        int[] r = regions[frameId];
        int transform = Sprite.TRANS_NONE;
        int dx = r[4];
        int dy = r[5];
        if (mirror)
        {
            transform = Sprite.TRANS_MIRROR;
            // Mirroring moves the region to the other side of the origin. With an offset of -5 and
            // a width of 20, the frame covers x-5..x+15 normally and x-15..x+5 mirrored.
            dx = -r[4] - r[2];
        }
        if (flip)
        {
            // Mirror plus an upside-down flip is a 180° rotation. A flip alone is
            // TRANS_MIRROR_ROT180, which turns the image upside down.
            transform = mirror ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
            dy = -r[5] - r[3];
        }
        g.drawRegion(sheet, r[0], r[1], r[2], r[3], transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }
}
