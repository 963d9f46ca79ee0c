import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ActionMIDlet in MicroEmulator's headless mode (record stores in memory), as the program
 * starts, and plays the running game: key codes go through the display's event queue, as the
 * emulator's keypad sends them, and the game's fields are read by reflection, since the emulator's
 * class loader defines the game classes. Waits count the game's own frames (FrameCounter.count),
 * so that a slow machine only makes the tests slower.
 */
public final class GameDriver
{
    /**
     * Key codes as the emulator's keypad sends them: arrows and soft keys as negative codes, digit
     * and star keys as their characters' codes, so 53 is the 5 key and 42 the star.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The Displayable current when start first found one; typed Object because the emulator's
     * class loader defines its class.
     */
    public final Object canvas;

    /** The game's display, which hands key events and steps to the event thread. */
    private final DisplayAccess display;

    private GameDriver(Object canvas, DisplayAccess display)
    {
        this.canvas = canvas;
        this.display = display;
    }

    public static GameDriver start() throws Exception
    {
        Headless.main(new String[] { "ActionMIDlet" });
        // Polls 300 times at 100 ms, about 30 s, until the MIDlet exists and has a current
        // displayable.
        for (int i = 0; i < 300; i++)
        {
            if (MIDletBridge.getCurrentMIDlet() != null)
            {
                Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (d != null)
                    return new GameDriver(d, MIDletBridge.getMIDletAccess().getDisplayAccess());
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("the MIDlet did not show its canvas");
    }

    /** Starts a new game and goes through the opening dialogue into play on map 1-1. */
    public static GameDriver toPlay() throws Exception
    {
        GameDriver game = toMainMenu();
        game.press(FIRE);
        game.waitState(8, 10000);
        // Each FIRE moves the dialogue on; a dialogue still showing after 10 presses ends in the
        // time-out of waitState(3).
        for (int i = 0; i < 10 && game.state() == 8; i++)
            game.press(FIRE);
        game.waitState(3, 3000);
        return game;
    }

    /** Loads map {stage}{area} the way an exit does, arriving at the exit with that entry. */
    public void loadMap(int stage, int area, int entry) throws Exception
    {
        set("targetStage", Integer.valueOf(stage));
        set("targetArea", Integer.valueOf(area));
        set("targetEntry", Integer.valueOf(entry));
        serially(new Step()
        {
            public void run() throws Exception
            {
                // The argument is a Byte because invoke unboxes and only widens, so an Integer
                // cannot reach a byte or short parameter.
                call(canvas, "setState", new Object[] { Byte.valueOf((byte) 7) });
            }
        });
        waitState(3, 5000);
    }

    /**
     * Puts the hero's feet at world point (x, y), with the camera on him, between two frames, and
     * lets one whole frame run there.
     */
    public void putHero(final int x, final int y) throws Exception
    {
        final Object hero = get("hero");
        serially(new Step()
        {
            public void run() throws Exception
            {
                set(hero, "posX", Integer.valueOf(x));
                set(hero, "posY", Integer.valueOf(y));
                // centerOn runs first, so setScreenPosition gets the scroll values of the new
                // camera.
                callStatic("Viewport", "centerOn", new Object[] { Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(80), Integer.valueOf(80) });
                call(hero, "setScreenPosition", new Object[] { getStatic("Viewport", "scrollX"), getStatic("Viewport", "scrollY") });
            }
        });
        frames(2);
    }

    /** A piece of a test that must run between two frames. */
    public abstract static class Step
    {
        public abstract void run() throws Exception;
    }

    /**
     * Runs the step on the event thread, which paints, and so plays, the game's frames: it runs
     * between two of them, as the emulator's own events do. Waits until it has run.
     */
    public void serially(final Step step) throws Exception
    {
        // The outcome slot, also used as the lock: null until the step has run, then TRUE or the
        // exception it threw.
        final Object[] done = new Object[1];
        display.getDisplay().callSerially(new Runnable()
        {
            public void run()
            {
                Object result = Boolean.TRUE;
                try
                {
                    step.run();
                }
                catch (Exception e)
                {
                    result = e;
                }
                synchronized (done)
                {
                    done[0] = result;
                    done.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + 10000;
        synchronized (done)
        {
            // The check is made under the lock, so a notify before this wait is not missed. The
            // 100 ms bound lets the deadline be checked.
            while (done[0] == null && System.currentTimeMillis() < end)
                done.wait(100);
        }
        if (done[0] == null)
            throw new AssertionError("the event thread ran no step in 10 s");
        if (done[0] instanceof Exception)
            throw (Exception) done[0];
    }

    /** Starts the game and goes through the logos and the cover to the main menu. */
    public static GameDriver toMainMenu() throws Exception
    {
        GameDriver game = start();
        game.waitFor("coverPhase", 5, 20000);
        game.press(FIRE);
        game.waitState(2, 5000);
        return game;
    }

    public void keyDown(int keyCode)
    {
        display.keyPressed(keyCode);
    }

    public void keyUp(int keyCode)
    {
        display.keyReleased(keyCode);
    }

    /** Keeps the key down for one whole frame, then lets one whole frame run without it. */
    public void press(int keyCode) throws Exception
    {
        hold(keyCode, 0);
    }

    /**
     * Keeps the key down for as many whole frames as the loop runs in ms at its full 20 frames a
     * second, and at least one, then lets one whole frame run without it.
     */
    public void hold(int keyCode, long ms) throws Exception
    {
        keyDown(keyCode);
        // This is ms / 50 frames at 20 a second, at least one, plus one because the frame under
        // way at keyDown may be partial. hold(k, 500) waits 11 frame starts and keeps the key down
        // for 10 whole frames; press waits 2.
        frames(1 + (int) Math.max(1, ms / 50));
        keyUp(keyCode);
        frames(2);
    }

    /**
     * Waits until the game loop has begun n more frames, so that the n - 1 frames between ran
     * whole after the call (FrameCounter.count moves on once a frame and wraps at 120). Returns
     * when the loop has ended; fails the test when no frame begins for 10 s.
     */
    public void frames(int n) throws Exception
    {
        int last = ((Number) getStatic("FrameCounter", "count")).intValue();
        long end = System.currentTimeMillis() + 10000;
        // Once the loop has ended (thread cleared), this returns at once instead of timing out.
        while (n > 0 && get("thread") != null)
        {
            int now = ((Number) getStatic("FrameCounter", "count")).intValue();
            if (now != last)
            {
                // Frames that began between two polls all count, across the wrap: last 118 and now
                // 3 give (3 - 118 + 120) % 120 = 5.
                n -= (now - last + 120) % 120;
                last = now;
                // The deadline restarts at each frame, so only a stalled loop fails, not a long
                // wait.
                end = System.currentTimeMillis() + 10000;
            }
            else if (System.currentTimeMillis() > end)
                throw new AssertionError("the game began no frame in 10 s");
            else
                Thread.sleep(5);
        }
    }

    public int state() throws Exception
    {
        return ((Number) get(canvas, "state")).intValue();
    }

    /** Waits for the state, then lets the frame that entered it finish. */
    public void waitState(int state, long ms) throws Exception
    {
        waitFor("state", state, ms);
        frames(1);
    }

    /** Waits until the canvas field holds the value; fails the test on time-out. */
    public void waitFor(String field, int value, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (((Number) get(canvas, field)).intValue() != value)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(field + " is " + get(canvas, field) + ", not " + value);
            Thread.sleep(20);
        }
    }

    public Object get(String field) throws Exception
    {
        return get(canvas, field);
    }

    public void set(String field, Object value) throws Exception
    {
        set(canvas, field, value);
    }

    private static Field field(Class c, String name) throws Exception
    {
        // getDeclaredField sees only one class's own fields, so the superclasses are searched too.
        // The nearest declaration wins, and setAccessible opens private fields.
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object get(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        field(target.getClass(), name).set(target, value);
    }

    /** A static field of a game class. */
    public Object getStatic(String className, String name) throws Exception
    {
        // Looked up through the canvas's loader, which defines the game classes; initialize true
        // runs static initializers not yet run.
        Class c = Class.forName(className, true, canvas.getClass().getClassLoader());
        return field(c, name).get(null);
    }

    public void setStatic(String className, String name, Object value) throws Exception
    {
        Class c = Class.forName(className, true, canvas.getClass().getClassLoader());
        field(c, name).set(null, value);
    }

    public Object callStatic(String className, String name, Object[] args) throws Exception
    {
        return call(Class.forName(className, true, canvas.getClass().getClassLoader()), null, name, args);
    }

    public static Object call(Object target, String name, Object[] args) throws Exception
    {
        return call(target.getClass(), target, name, args);
    }

    private static Object call(Class from, Object target, String name, Object[] args) throws Exception
    {
        for (Class c = from; c != null; c = c.getSuperclass())
        {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++)
            {
                // Only the name and argument count are matched, and the first match is taken.
                // Overloads with as many parameters come in no fixed order.
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
                {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
