package org.deckfour.xes.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for OpenXES's event, which no registry serves: attributes by key.
 */
public class XEvent {

	private final Map<String, String> attributes = new HashMap<>();

	public Map<String, String> getAttributes() {
		return attributes;
	}

}
