package org.deckfour.xes.extension.std;

import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XTrace;

/**
 * Stand-in for OpenXES's concept extension, which no registry serves: reads concept:name.
 */
public class XConceptExtension {

	private static final XConceptExtension INSTANCE = new XConceptExtension();

	public static XConceptExtension instance() {
		return INSTANCE;
	}

	public String extractName(XEvent event) {
		return event.getAttributes().get("concept:name");
	}

	public String extractName(XTrace trace) {
		return trace.getAttributes().get("concept:name");
	}

}
