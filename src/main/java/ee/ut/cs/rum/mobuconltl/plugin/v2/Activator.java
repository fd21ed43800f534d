/*
 * Keeps the OSGi bundle context in a static field and creates the shared SLF4J logger when the
 * bundle starts, clearing the context on stop.
 */
package ee.ut.cs.rum.mobuconltl.plugin.v2;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

	private static BundleContext context;
	private static Logger logger;

	static BundleContext getContext() {
		return Activator.context;
	}
	
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;	
		logger = LoggerFactory.getLogger("ee.ut.cs.rum.virgoConsole");
		logger.info("MoBuConLTL started");
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.logger.info("MoBuConLTL bundle stopped");
		Activator.context = null;

	}
	
	/**
	 * Returns null until start has run, and callers use the result without checking.
	 */
	public static Logger getLogger(){
		return logger;
	}

}
