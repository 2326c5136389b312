/*
 * Runs each test method inside MicroEmulator. The emulator is built once, on first use, and kept
 * in a static field; for each method a new MIDlet class loader is made by reflection, given the
 * game's and the tests' class locations, installed as the resource loader, and used to load the
 * test class anew before the method is invoked on a new instance. Exceptions thrown by the method
 * are unwrapped so JUnit reports the test's own failure.
 */
package act_02;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs each test method as the phone runs the game: MicroEmulator's headless device with a memory
 * record store, and the test class loaded afresh by the emulator's MIDlet class loader, so the
 * game's statics start clean and its resources come from /res as on the phone.
 */
public class Phone extends BlockJUnit4ClassRunner {
    /**
     * Set only by emulator(), then shared by every test run in this JVM.
     */
    static Common emulator;

    public Phone(Class<?> test) throws InitializationError {
        super(test);
    }

    /**
     * synchronized so that concurrent first calls build a single emulator.
     */
    static synchronized Common emulator() {
        if (emulator == null) {
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent display = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Looks names up through Phone.class, so a name with a leading slash is searched
                // from the classpath root.
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                // Every platform request is refused by returning false.
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            List<String> params = new ArrayList<String>();
            // --rms memory keeps record stores in memory instead of on disk.
            params.add("--rms");
            params.add("memory");
            params.add("--appclassloader");
            params.add("relaxed");
            // A default device entry, with J2SEDevice as the device class.
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        return emulator;
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                // createMIDletClassLoader is reached through getDeclaredMethod and setAccessible.
                Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
                create.setAccessible(true);
                // A new loader for each test method, so game classes it loads itself start with
                // fresh statics.
                MIDletClassLoader loader = (MIDletClassLoader) create.invoke(emulator(), true);
                // Adds the locations of both the game classes and the test classes, so this loader
                // can define them itself.
                loader.addURL(GameCanvas.class.getProtectionDomain().getCodeSource().getLocation());
                loader.addURL(Phone.class.getProtectionDomain().getCodeSource().getLocation());
                // Points the emulator's resource lookups at this loader before the test runs.
                MIDletResourceLoader.classLoader = loader;
                // The test class is loaded by name through the new loader; the test object JUnit
                // passed in is not used.
                Class<?> c = loader.loadClass(method.getDeclaringClass().getName());
                try {
                    // Calls the public no-argument test method on a new instance of the reloaded
                    // class.
                    c.getMethod(method.getName()).invoke(c.newInstance());
                } catch (InvocationTargetException e) {
                    // Rethrows the cause, so an assertion error reaches JUnit as the test's own
                    // failure.
                    throw e.getCause();
                }
            }
        };
    }
}
