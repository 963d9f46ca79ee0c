/**
 * Shared static counter, the music switch and the text line spacing (18).
 */
public final class FrameCounter
{
    public static int count;
    public static boolean musicOn = true;
    public static int lineSpacing = 18;
}
