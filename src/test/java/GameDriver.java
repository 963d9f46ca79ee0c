import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ActionMIDlet in MicroEmulator's headless mode (record stores in memory), as the program
 * starts, and plays the running game: key codes go to the current canvas, and the game's fields
 * are read by reflection, since the emulator's class loader defines the game classes.
 */
public final class GameDriver
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final Object canvas;

    private GameDriver(Object canvas)
    {
        this.canvas = canvas;
    }

    public static GameDriver start() throws Exception
    {
        Headless.main(new String[] { "ActionMIDlet" });
        for (int i = 0; i < 100; i++)
        {
            if (MIDletBridge.getCurrentMIDlet() != null)
            {
                Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (d != null)
                    return new GameDriver(d);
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
        for (int i = 0; i < 10 && game.state() == 8; i++)
            game.press(FIRE);
        game.waitState(3, 3000);
        return game;
    }

    /** Loads map {stage}{area} the way an exit does, arriving at the exit with that entry. */
    public void loadMap(int stage, int area, int entry) throws Exception
    {
        set("stageNo", Integer.valueOf(stage));
        set("difficulty", Integer.valueOf(area));
        set("playerLevel", Integer.valueOf(entry));
        call(canvas, "setState", new Object[] { Byte.valueOf((byte) 7) });
        waitState(3, 5000);
    }

    /** Puts the hero's feet at world point (x, y), with the camera on him, between two frames. */
    public void putHero(int x, int y) throws Exception
    {
        Object hero = get("hero");
        synchronized (canvas)
        {
            set(hero, "posX", Integer.valueOf(x));
            set(hero, "posY", Integer.valueOf(y));
            callStatic("Viewport", "centerOn", new Object[] { Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(80), Integer.valueOf(80) });
            call(hero, "setScreenPosition", new Object[] { getStatic("Viewport", "scrollX"), getStatic("Viewport", "scrollY") });
        }
        Thread.sleep(100);
    }

    /** Starts the game and goes through the logos and the cover to the main menu. */
    public static GameDriver toMainMenu() throws Exception
    {
        GameDriver game = start();
        game.waitFor("powerUpState", 5, 20000);
        game.press(FIRE);
        game.waitState(2, 5000);
        return game;
    }

    public void press(int keyCode) throws Exception
    {
        call(canvas, "keyPressed", new Object[] { Integer.valueOf(keyCode) });
        Thread.sleep(150);
        call(canvas, "keyReleased", new Object[] { Integer.valueOf(keyCode) });
        Thread.sleep(100);
    }

    public void hold(int keyCode, long ms) throws Exception
    {
        call(canvas, "keyPressed", new Object[] { Integer.valueOf(keyCode) });
        Thread.sleep(ms);
        call(canvas, "keyReleased", new Object[] { Integer.valueOf(keyCode) });
        Thread.sleep(100);
    }

    public int state() throws Exception
    {
        return ((Number) get(canvas, "state")).intValue();
    }

    /** Waits for the state, then lets the frame that entered it finish. */
    public void waitState(int state, long ms) throws Exception
    {
        waitFor("state", state, ms);
        Thread.sleep(200);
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
