package org.deckfour.xes.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for OpenXES's trace, which no registry serves: a list of events, with attributes by key.
 */
public class XTrace extends ArrayList<XEvent> {

	private final Map<String, String> attributes = new HashMap<>();

	public Map<String, String> getAttributes() {
		return attributes;
	}

}
