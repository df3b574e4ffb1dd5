/*
 * Starts GameMidlet under MicroEmulator's Headless host and gives tests named access to its fields
 * and methods through reflection. Each name is looked up on the MIDlet's class first and then on
 * the canvas held in its static gameCanvas field; static members need no instance, and other
 * members go to the MIDlet or the canvas by their class. Keys are fed straight to keyPressed and
 * keyReleased with 150 ms pauses, and waitFor polls a condition every 50 ms for up to 20 s, so
 * tests wait on the game's own state instead of fixed delays.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** GameMidlet started by MicroEmulator with no window, as the host runs it; reached by reflection. */
final class Phone
{
    /**
     * Navigation and soft keys use negative codes; digit keys are passed as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet) throws Exception
    {
        this.midlet = midlet;
        // gameCanvas is static, so it is read with a null instance.
        this.canvas = field(midlet.getClass(), "gameCanvas").get(null);
    }

    /** Starts the game (extra host arguments first) and waits for its main menu. */
    static Phone start(String... hostArgs) throws Exception
    {
        // The MIDlet current before the start lets the assertion catch Headless.main leaving the
        // old one running.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[hostArgs.length + 3];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        // Host extras come first, then --propertiesjad with the descriptor path from the jad
        // system property, then the MIDlet class.
        args[hostArgs.length] = "--propertiesjad";
        args[hostArgs.length + 1] = System.getProperty("jad");
        args[hostArgs.length + 2] = "GameMidlet";
        Headless.main(args);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Assert.assertNotSame("a new MIDlet runs", before, midlet);
        Assert.assertEquals("GameMidlet", midlet.getClass().getName());
        // The game's classes come from MicroEmulator's loader, not the test's, so members can only
        // be reached through reflection.
        Assert.assertNotSame("MicroEmulator loads the game's classes", Phone.class.getClassLoader(),
                midlet.getClass().getClassLoader());
        Phone phone = new Phone(midlet);
        phone.waitFor("the main menu", () -> phone.flag("menuReady") && phone.num("currentScreen") == 0);
        return phone;
    }

    private static Field field(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Object owner(Field field)
    {
        // Static fields take a null owner; instance fields go to the MIDlet or the canvas by their
        // declaring class.
        if (Modifier.isStatic(field.getModifiers())) {
            return null;
        }
        return field.getDeclaringClass() == midlet.getClass() ? midlet : canvas;
    }

    private Field find(String name)
    {
        try {
            // The MIDlet's class is searched first, so it wins over a canvas field of the same
            // name; a name found on neither class fails the test.
            return field(midlet.getClass(), name);
        } catch (Exception e) {
            try {
                return field(canvas.getClass(), name);
            } catch (Exception e2) {
                throw new AssertionError("no field " + name);
            }
        }
    }

    /** A field of GameMidlet or GameCanvas, static or of the running instance. */
    Object get(String name)
    {
        try {
            Field field = find(name);
            return field.get(owner(field));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value)
    {
        try {
            Field field = find(name);
            field.set(owner(field), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int num(String name)
    {
        // Any Number is widened to int, so byte, short and long fields compare with int literals.
        return ((Number) get(name)).intValue();
    }

    boolean flag(String name)
    {
        return ((Boolean) get(name)).booleanValue();
    }

    int state()
    {
        return num("screenState");
    }

    /** Calls a method of GameMidlet or GameCanvas by its name and number of arguments. */
    Object call(String name, Object... args) throws Exception
    {
        // The first method with a matching name and argument count is used, so overloads that take
        // the same number of arguments are not told apart; invoke unboxes the arguments.
        for (Class<?> type : new Class<?>[] { midlet.getClass(), canvas.getClass() }) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    Object target = Modifier.isStatic(method.getModifiers()) ? null
                            : type == midlet.getClass() ? midlet : canvas;
                    return method.invoke(target, args);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Presses and releases each key, as the phone's keypad does. */
    void press(int... keys) throws Exception
    {
        for (int key : keys) {
            call("keyPressed", key);
            // 150 ms after each press and after each release gives the game's thread time to
            // handle the key.
            Thread.sleep(150);
            call("keyReleased", key);
            Thread.sleep(150);
        }
    }

    /** Keys a string of digits and '*' on the keypad. */
    void type(String keys) throws Exception
    {
        for (char key : keys.toCharArray()) {
            // Each char is widened to its character code, which is the digit key's code.
            press(key);
        }
    }

    void waitFor(String what, BooleanSupplier condition) throws Exception
    {
        // Past the 20-second deadline the assertion fails, naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    void waitState(int state) throws Exception
    {
        waitFor("screen state " + state, () -> state() == state);
    }
}
