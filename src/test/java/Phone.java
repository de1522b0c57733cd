import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import javax.xml.xpath.XPathFactory;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.log.*;
import org.microemu.util.MemoryRecordStoreManager;
import org.xml.sax.InputSource;

/**
 * Runs the Nory MIDlet in MicroEmulator inside the test JVM, like {@code org.microemu.app.Headless
 * --resizableDevice 240 320 --appclasspath target/classes Nory}: no window, the record store in memory
 * (one per Phone, kept by {@link #restart()}), app properties from src/main/jad/Nory.jad.
 * The game's classes are loaded from target/classes by MicroEmulator's MIDlet class loader (a new one
 * per start, so each start has fresh statics): reach them only through get/getInt/set/call. Writing
 * {@code GameData.mode} in a test compiles, but is the test class path's copy, which the game never sees.
 * One Phone runs at a time (MicroEmulator is global state); starting one closes any other.
 */
public final class Phone implements AutoCloseable {
    /**
     * Soft and arrow keys use negative codes. STAR, POUND and the digits use their character
     * codes, so press('5') works.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', POUND = '#';
    static final File BASE = new File(System.getProperty("basedir", "."));
    static final long TIMEOUT_MS = Long.getLong("phone.timeout", 10000);
    /**
     * Volatile, because the logger and the uncaught-exception handler read it on other threads.
     */
    private static volatile Phone current;

    static {
        // Set in the static initializer, before this class makes AWT load anything.
        System.setProperty("java.awt.headless", "true");
        StdOutAppender.enabled = Boolean.getBoolean("phone.log"); // MicroEmulator's chatty log: -Dphone.log=true
        // Registered once per JVM. ERROR events are added to whichever Phone is current at the
        // moment they are logged.
        Logger.addAppender(e -> {
            Phone p = current;
            if (e.getLevel() != LoggingEvent.ERROR) return;
            if (!StdOutAppender.enabled) System.err.println("MicroEmulator: " + e.getMessage());
            if (p != null) p.errors.add(e.getThrowable() != null ? e.getThrowable() : new RuntimeException(e.getMessage()));
        });
        // This replaces the JVM-wide default handler. The failure it records makes every wait of
        // the current Phone fail at once.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { // e.g. the event thread dying from a game exception
            Phone p = current;
            if (p != null) p.failure = e;
            e.printStackTrace();
        });
    }

    /** Errors MicroEmulator logged since the last start (start failures, exceptions it caught). */
    public final List<Throwable> errors = new CopyOnWriteArrayList<>();
    /** URLs the MIDlet asked the phone to open (MIDlet.platformRequest). */
    public final List<String> platformRequests = new CopyOnWriteArrayList<>();
    /**
     * Read once per Phone. property() changes take effect at the next start.
     */
    private final Map<String, String> props = readJad();
    private final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    /**
     * painted() notifies this monitor after every frame. Waiters also wake every 20 ms, so
     * conditions on state that changes without a paint are still seen.
     */
    private final Object paints = new Object();
    private volatile int frames;
    private volatile boolean running, shotWanted;
    private volatile BufferedImage shot;
    private volatile Throwable failure;
    private MIDlet midlet;
    private J2SEInputMethod input;

    /** Sets (null: removes) an app property for the next start, e.g. property("gmg_url", "http://x"). */
    public Phone property(String key, String value) {
        if (value == null) props.remove(key); else props.put(key, value);
        return this;
    }

    /** Starts the MIDlet (fresh classes and statics, this Phone's record store) and waits for a frame. */
    public synchronized Phone start() {
        // Any other running Phone is closed before this one claims current.
        if (current != null && current != this) current.close();
        if (running) throw new IllegalStateException("already running");
        File classes = new File(System.getProperty("nory.classes", "target/classes"));
        if (!classes.isAbsolute()) classes = new File(BASE, classes.getPath());
        // Checked before current, errors or failure change, so a missing build leaves the previous
        // state as it was.
        if (!new File(classes, "Nory.class").isFile()) throw new IllegalStateException("no Nory.class in " + classes + ": build first");
        current = this;
        errors.clear();
        failure = null;
        NoUiDisplayComponent screen = new NoUiDisplayComponent(); // paints into an image, as in Headless
        screen.addDisplayRepaintListener(this::painted);
        input = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are looked up through the MIDlet's own class, that is, its class loader.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // The request is only recorded. Returning false tells the MIDlet it need not exit for
            // it.
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        Common common = new Common(context) {
            public String getAppProperty(String key) {
                // Properties set here override the jad ones; other keys fall through to Common.
                return props.containsKey(key) ? props.get(key) : super.getAppProperty(key);
            }
            // This clears running, so the check after initMIDlet notices an exit or failure during
            // start.
            protected void startLauncher(MIDletContext c) { // on exit or failed start: no launcher MIDlet
                running = false;
                if (c != null && c.getMIDletAccess() != null) unchecked(() -> { c.getMIDletAccess().destroyApp(true); return null; });
            }
        };
        common.setRecordStoreManager(store);
        common.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "--appclasspath",
                classes.getPath(), "Nory")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Must be set before initMIDlet, because startLauncher may clear it while the MIDlet
        // starts.
        running = true;
        common.initMIDlet(true); // loads, constructs and startApp()s the MIDlet on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        // A start counts only if the MIDlet is still running, is Nory, and nothing was logged as
        // an error.
        if (!running || midlet == null || !midlet.getClass().getName().equals("Nory") || !errors.isEmpty()) {
            running = false;
            destroy();
            throw new AssertionError("Nory did not start (res.dat0 in " + classes + "?): " + errors,
                    errors.isEmpty() ? null : errors.get(0));
        }
        return waitFrames(1);
    }

    /** Exits the MIDlet as the phone would: destroyApp(true), on the event thread. */
    public synchronized Phone destroy() {
        try { // on the event thread, unless the game crashed it
            // After a crash the event thread may be gone and callSerially would only time out, so
            // exit runs on this thread.
            if (running && failure == null) onEventThread(this::exit);
            else if (running) unchecked(this::exit);
        } finally {
            // Cleared in finally, so a throwing destroyApp still leaves the Phone stopped and its
            // input disposed.
            running = false;
            if (input != null) {
                input.dispose();
                // Cancelled so that the timer's thread does not outlive this Phone.
                Field timer = field(J2SEInputMethod.class, "keyReleasedDelayTimer"); // dispose() leaves it running
                ((Timer) unchecked(() -> timer.get(input))).cancel();
                input = null;
            }
        }
        return this;
    }

    /** Exits and starts the MIDlet again, keeping the record store (options, saves) and properties. */
    public Phone restart() { return destroy().start(); }

    public void close() {
        destroy();
        // Clears current only if it is this Phone, so closing an old Phone keeps a newer one
        // registered.
        current = current == this ? null : current;
    }

    /** False once the MIDlet has exited (also when it exits by itself, e.g. from its menu). */
    public boolean running() { return running; }
    /** Frames painted so far. */
    public int frames() { return frames; }

    /** For each key: pressed, a frame, released, a frame. E.g. press(DOWN, FIRE) or press('5'). */
    public Phone press(int... keys) {
        // Each key is released, with a frame, before the next is pressed.
        for (int key : keys) keyDown(key).keyUp(key);
        return this;
    }

    /** Key pressed (keyUp: released); returns once the game has handled it and painted a frame. */
    public Phone keyDown(int key) { display().keyPressed(key); return settle(); }
    public Phone keyUp(int key) { display().keyReleased(key); return settle(); }

    /** Waits until n more frames are painted (about 100 ms each on menus). */
    public Phone waitFrames(int n) {
        // The target counts from frames painted so far. A frame painted just before this call does
        // not count.
        int target = frames + n;
        // The timeout grows by 200 ms per frame, so n = 5 gives 11000 ms with the default.
        return waitUntil(n + " frame(s)", TIMEOUT_MS + 200L * n, () -> {
            // Checked on every poll, so an exited MIDlet fails at once instead of timing out.
            if (!running) throw new IllegalStateException("the MIDlet is not running");
            return frames >= target;
        });
    }

    /** Polls until the condition holds; fails on timeout (default 10 s) or as soon as the game crashes. */
    public Phone waitUntil(String what, BooleanSupplier condition) { return waitUntil(what, TIMEOUT_MS, condition); }
    public Phone waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // A crash is reported before the timeout, even when both apply.
            if (failure != null) throw new AssertionError("the game crashed waiting for " + what, failure);
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            // This waits at most 20 ms, or until the next paint notifies.
            synchronized (paints) { unchecked(() -> { paints.wait(20); return null; }); }
        }
        return this;
    }

    /** A class as the running MIDlet sees it (e.g. "GameData"). */
    public Class<?> gameClass(String name) {
        return unchecked(() -> Class.forName(name, true, midlet.getClass().getClassLoader()));
    }

    /** A static field, read now (may be mid-frame: read after press/waitFrames for settled state). */
    public Object get(String className, String field) {
        Field f = field(gameClass(className), field);
        return unchecked(() -> f.get(null));
    }

    /** A field of a game object (e.g. the resourceId of a CachedImage). */
    public Object member(Object object, String field) {
        Field f = field(object.getClass(), field);
        return unchecked(() -> f.get(object));
    }

    /** A static byte/short/int/long/boolean (1/0) field as an int. */
    public int getInt(String className, String field) {
        Object v = get(className, field);
        // Booleans map to 1 or 0. Any other non-number field throws a ClassCastException.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets a static field between two frames; numbers are converted to the field's type. */
    public Phone set(String className, String field, Object value) {
        Field f = field(gameClass(className), field);
        // The value is converted first, then set on the event thread, so no frame sees a partial
        // update.
        onEventThread(() -> { f.set(null, convert(f.getType(), value)); return null; });
        return this;
    }

    /** Calls a static method (by name and argument count) between two frames; returns its result. */
    public Object call(String className, String method, Object... args) {
        // The class is searched before its superclasses. The first method with that name and
        // argument count is used.
        for (Class<?> c = gameClass(className); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object[] a = new Object[args.length];
                    for (int i = 0; i < a.length; i++) a[i] = convert(m.getParameterTypes()[i], args[i]);
                    return onEventThread(() -> m.invoke(null, a));
                }
        throw new IllegalArgumentException("no method " + className + "." + method + " with " + args.length + " args");
    }

    /** Runs the task on the MIDlet's event thread (Display.callSerially), between two frames. */
    public <T> T onEventThread(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        display().getDisplay().callSerially(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                // The reflective wrapper is removed, so the test sees the game's own exception.
                result.completeExceptionally(t instanceof InvocationTargetException ? t.getCause() : t);
            }
        });
        // If the event thread died, the recorded failure ends this wait before the timeout.
        waitUntil("the event thread", result::isDone);
        // The task's exception arrives wrapped in a CompletionException.
        return result.join(); // a CompletionException carries the task's exception
    }

    /** The next frame as a 240x320 image. */
    public BufferedImage screenshot() {
        // Reset before the request, so an older shot is never returned.
        shot = null;
        shotWanted = true;
        waitUntil("a frame for the screenshot", () -> shot != null);
        return shot;
    }

    /** Saves the next frame as target/screens/NAME.png. */
    public File saveScreenshot(String name) throws IOException {
        File file = new File(BASE, "target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(screenshot(), "png", file);
        return file;
    }
    private void painted(MutableImage image) { // on the event thread, after each paint
        if (shotWanted) {
            // Drawn into a new image, so the shot does not share pixels with the display's image.
            BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
            // The request is cleared before shot is published. The waiter returns as soon as shot
            // is not null.
            shotWanted = false;
            shot = copy;
        }
        synchronized (paints) {
            // Counted and notified under the monitor that waitUntil waits on.
            frames++;
            paints.notifyAll();
        }
    }
    private Void exit() throws Exception { MIDletBridge.getMIDletAccess(midlet).destroyApp(true); return null; }

    private Phone settle() { // a marker queued behind the key event, then one frame
        // The marker runs after the key event queued before it. The following frame then shows the
        // key's effect.
        onEventThread(() -> null);
        return waitFrames(1);
    }
    private DisplayAccess display() {
        if (!running) throw new IllegalStateException("the MIDlet is not running");
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }
    private static Field field(Class<?> type, String name) { // also in superclasses (GameLoop extends GameData)
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new IllegalArgumentException("no field " + type.getName() + "." + name);
    }
    private static Object convert(Class<?> type, Object v) {
        // Non-numbers and non-primitive targets pass unchanged. boolean, char, float and double
        // targets also get the value as given.
        if (!(v instanceof Number) || !type.isPrimitive()) return v;
        Number n = (Number) v;
        return type == byte.class ? (Object) n.byteValue() : type == short.class ? (Object) n.shortValue()
                : type == int.class ? (Object) n.intValue() : type == long.class ? (Object) n.longValue() : v;
    }
    private static <T> T unchecked(Callable<T> c) {
        try {
            return c.call();
        } catch (Exception e) {
            // Checked exceptions come back as IllegalStateException, with the cause kept.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    /** src/main/jad/Nory.jad with ${project.version} from pom.xml (target/Nory.jad is only made at package). */
    private static Map<String, String> readJad() {
        return unchecked(() -> {
            // local-name() matches the pom's elements whatever their namespace.
            String version = XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='project']/*[local-name()='version']",
                    new InputSource(new File(BASE, "pom.xml").toURI().toString()));
            Map<String, String> props = new HashMap<>();
            for (String line : Files.readAllLines(new File(BASE, "src/main/jad/Nory.jad").toPath())) {
                int colon = line.indexOf(':');
                if (colon > 0) props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim().replace("${project.version}", version));
            }
            return props;
        });
    }
}
