package ee.ut.cs.rum.plugins.development.interfaces.factory;

import java.io.File;

/**
 * Stand-in for the platform's worker interface, which no registry serves: the platform calls
 * runWork with the plug-in's JSON configuration and a folder for its output.
 */
public interface RumPluginWorker {

	int runWork(String configuration, File outputParent);

}
