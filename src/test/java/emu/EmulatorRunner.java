package emu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Runs a test class the way MicroEmulator runs the game: the device is set up as its Headless start
 * does (memory record store), and the test class, the game and the engine are loaded through
 * MIDletClassLoader, which rewrites getResourceAsStream so that the game's resources are found.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

	private static MIDletClassLoader loader;

	public EmulatorRunner(Class<?> testClass) throws Exception {
		super(load(testClass));
	}

	private static synchronized Class<?> load(Class<?> testClass) throws Exception {
		if (loader == null) {
			Headless headless = new Headless();
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common emulator = (Common) field.get(headless);
			List<String> args = new ArrayList<String>();
			args.add("--rms");
			args.add("memory");
			emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			Logger.setLocationEnabled(false);
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.setDelegationType("strict");
			config.addAppClassPath(new File("target/classes").getAbsolutePath());
			config.addAppClassPath(new File("target/test-classes").getAbsolutePath());
			loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
				public boolean classLoadByParent(String className) {
					return className.startsWith("org.junit.") || className.startsWith("org.hamcrest.")
							|| className.startsWith("emu.") || className.startsWith("org.microemu.") || super.classLoadByParent(className);
				}
			};
			loader.configure(config, true);
			MIDletResourceLoader.classLoader = loader;
		}
		return loader.loadClass(testClass.getName());
	}
}
