/*
 * Runs each test in an emulated phone. load initialises the device once per JVM through
 * Common.initParams, then on every call builds a new MIDletClassLoader over target/classes and
 * target/test-classes and loads the test class through it. The constructor hands JUnit one such
 * class to find the test methods, while methodInvoker loads the class again for each method and
 * invokes the method reflectively on a new instance. The Context gives the emulator its display,
 * input and fonts, and its display component turns each repaint request into a paint into the
 * shared screen image.
 */
package emu;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * Runs a test class the way MicroEmulator runs the game: the device is set up as its Headless start
 * does (default device, memory record store), and each test, with the game and the engine, is loaded
 * through a fresh MIDletClassLoader, which rewrites getResourceAsStream so that the game's resources
 * are found, and gives every test the game's statics as they are at start. Unlike Headless, a repaint paints the current screen at once into
 * {@link #screen}, as a phone's display would.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

	/**
	 * One 320 by 240 RGB image shared by all tests; nothing here clears it between tests.
	 */
	public static final BufferedImage screen = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);

	/**
	 * Read and set only inside the synchronized load, so the device is initialised once even if
	 * classes load on several threads.
	 */
	private static boolean deviceReady;

	public EmulatorRunner(Class<?> testClass) throws Exception {
		// This class only lets JUnit find the test methods; methodInvoker never uses instances of
		// it.
		super(load(testClass));
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				// Loaded again per method rather than reusing the constructor's class, so each
				// method runs on classes that earlier tests have not touched.
				Class<?> fresh = load(getTestClass().getJavaClass());
				try {
					// Methods are looked up by name with no parameters and run on a new instance;
					// the instance JUnit passes in is ignored.
					fresh.getMethod(method.getName()).invoke(fresh.newInstance());
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper so JUnit sees the test's own exception, such
					// as an AssertionError, and reports it as a failure.
					throw e.getCause();
				}
			}
		};
	}

	private static synchronized Class<?> load(Class<?> testClass) throws Exception {
		if (!deviceReady) {
			Logger.setLocationEnabled(false);
			List<String> args = new ArrayList<String>();
			// The memory option keeps record stores in memory rather than in files.
			args.add("--rms");
			args.add("memory");
			new Common(new Context()).initParams(args, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			deviceReady = true;
		}
		MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
		config.setDelegationType("strict");
		config.addAppClassPath(new File("target/classes").getAbsolutePath());
		config.addAppClassPath(new File("target/test-classes").getAbsolutePath());
		MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
			// JUnit, Hamcrest, this package and the emulator come from the parent, so assertion
			// errors, the screen field and the emulator state are shared by runner and test;
			// whether other classes also come from the parent is left to super.classLoadByParent.
			public boolean classLoadByParent(String className) {
				return className.startsWith("org.junit.") || className.startsWith("org.hamcrest.")
						|| className.startsWith("emu.") || className.startsWith("org.microemu.")
						|| super.classLoadByParent(className);
			}
		};
		loader.configure(config, true);
		// Points the emulator's resource loading at the newest loader; each later call replaces
		// it.
		MIDletResourceLoader.classLoader = loader;
		// The returned Class is a different one from the class passed in, even though both have
		// the same name.
		return loader.loadClass(testClass.getName());
	}

	private static class Context implements EmulatorContext {
		private final DeviceDisplay display = new J2SEDeviceDisplay(this);
		private final InputMethod input = new J2SEInputMethod();
		private final FontManager fonts = new J2SEFontManager();
		private final DisplayComponent component = new NoUiDisplayComponent() {
			public void repaintRequest(int x, int y, int width, int height) {
				Graphics g = screen.getGraphics();
				((J2SEDeviceDisplay) display).paintDisplayable(g, x, y, width, height);
				g.dispose();
			}
		};

		public DisplayComponent getDisplayComponent() {
			return component;
		}

		public InputMethod getDeviceInputMethod() {
			return input;
		}

		public DeviceDisplay getDeviceDisplay() {
			return display;
		}

		public FontManager getDeviceFontManager() {
			return fonts;
		}

		public InputStream getResourceAsStream(String name) {
			// Resources are found through the class of the running MIDlet, so they come from that
			// MIDlet's loader.
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			// Every platform request is refused.
			return false;
		}
	}
}
