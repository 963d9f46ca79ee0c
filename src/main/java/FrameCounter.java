/**
 * Shared static counter; limit defaults to 18.
 */
public final class FrameCounter
{
    public static int count;
    public static boolean running = true;
    public static int limit = 18;
}
