import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Loads images, animation data and text lines from the jar, keeps records in RMS, draws outlined
 * text and gives random numbers.
 */
public final class ImageLoader
{
    public static boolean largeFont;
    private static Random random = new Random();

    /**
     * Returns null, after printing the error, when the resource is missing.
     */
    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (Exception e)
        {
            System.out.println("no image " + name);
        }
        return null;
    }

    public static AnimData loadAnim(String name)
    {
        try
        {
            // A missing resource lands in the catch and the result is null. The lookup goes
            // through Object's class, so names should start with "/".
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(name));
            AnimData anim = new AnimData(dis);
            dis.close();
            return anim;
        }
        catch (Exception e)
        {
            System.out.println("no animation " + name);
        }
        return null;
    }

    /**
     * Reads a UTF-8 text resource as lines; CR and LF both end a line.
     */
    public static String[] loadLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            InputStream is = new Object().getClass().getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1)
                bytes.write(b);
            is.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // i runs up to text.length() inclusive so that a last line without a newline is still
            // kept.
            for (int i = 0; i <= text.length(); i++)
            {
                if (i == text.length() || text.charAt(i) == '\n')
                {
                    String line = text.substring(start, i);
                    if (line.endsWith("\r"))
                        line = line.substring(0, line.length() - 1);
                    // Only an empty tail after the final newline is dropped: "a\nb\n" gives
                    // {"a","b"}, while "a\n\nb" gives {"a","","b"}.
                    if (i < text.length() || line.length() > 0)
                        lines.addElement(line);
                    start = i + 1;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("no text " + name);
        }
        // A missing resource yields an empty array. A read that fails partway keeps the lines
        // already found.
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * read true returns the store's first record, or null when there is none; read false writes
     * data as that record.
     */
    public static byte[] loadBytes(boolean read, byte[] data, String store)
    {
        RecordStore rs = null;
        try
        {
            // The store is created only when writing; reading a store that does not exist ends in
            // the catch and returns null.
            rs = RecordStore.openRecordStore(store, !read);
            if (read)
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            // A successful write returns data itself. Any failure, whether reading or writing,
            // returns null.
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * A random int from min to max, both included.
     */
    public static int randomRange(int min, int max)
    {
        // The mask clears the sign so the remainder is never negative. Requires min <= max; (100,
        // 500) gives 100 plus 0..400.
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    /**
     * Draws text in color with a one-pixel outline in outline.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int outline, int color)
    {
        // The outline is drawn first so the final pass in color covers its middle.
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
