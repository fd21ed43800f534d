package ee.ut.cs.rum.plugins.development.host;

import ee.ut.cs.rum.mobuconltl.plugin.v2.Activator;
import ee.ut.cs.rum.mobuconltl.plugin.v2.factory.RumPluginWorkerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the platform that hosts the plug-in: starts the bundle (no OSGi framework, so no
 * bundle context), hands runWork the text of a JSON configuration file and an output folder, and
 * stops the bundle on Enter or at the end of standard input.
 * Arguments: the configuration file, the output folder.
 */
public class PluginHost {

	public static void main(String[] args) throws Exception {
		Activator activator = new Activator();
		activator.start(null);
		File folder = new File(args[1]);
		folder.mkdirs();
		int result = new RumPluginWorkerImpl().runWork(Files.readString(Path.of(args[0])), folder);
		System.out.println("runWork returned " + result + "; press Enter to stop");
		System.in.read();
		activator.stop(null);
		// The broker connection's threads would keep the JVM alive.
		System.exit(0);
	}

}
