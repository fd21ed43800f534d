package org.processmining.plugins.mobuconltl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/**
 * Stand-in for the MoBuConLTL monitor, which no registry serves: checks the Declare constraints
 * existence(A), absence(A), response(A,B) and precedence(A,B), one a line of the model, on the
 * events that each trace has had so far.
 */
public class MoBuConLTL {

	private static final Pattern CONSTRAINT = Pattern
			.compile("(existence|absence)\\(([^,()]+)\\)|(response|precedence)\\(([^,()]+),([^,()]+)\\)");
	private final List<MatchResult> constraints = new ArrayList<>();
	private final Map<String, List<String>> histories = new HashMap<>();

	/**
	 * Reads the model; weights and n are not used.
	 */
	public void accept(String model, Vector<String> weights, int n) {
		for (String line : model.split("\\R")) {
			if (!line.isBlank()) {
				Matcher matcher = CONSTRAINT.matcher(line.trim());
				if (!matcher.matches()) {
					throw new IllegalArgumentException("Unknown constraint: " + line);
				}
				constraints.add(matcher.toMatchResult());
			}
		}
	}

	/**
	 * Adds the first trace's events to that trace's history, unless done, which ends the trace, and
	 * returns traceID, eventName (the trace's last event) and fluents, the state of each constraint.
	 */
	public Object simple(XLog log, String query, boolean done) {
		XConceptExtension concept = XConceptExtension.instance();
		XTrace trace = log.get(0);
		String traceID = concept.extractName(trace);
		List<String> history = histories.computeIfAbsent(traceID, id -> new ArrayList<>());
		if (done) {
			histories.remove(traceID);
		} else {
			for (XEvent event : trace) {
				history.add(concept.extractName(event));
			}
		}
		List<String> fluents = new ArrayList<>();
		for (MatchResult constraint : constraints) {
			fluents.add("mholds_for(status(" + constraint.group() + "," + state(constraint, history, done) + "))");
		}
		Map<String, String> result = new HashMap<>();
		result.put("traceID", traceID);
		result.put("eventName", concept.extractName(trace.get(trace.size() - 1)));
		result.put("fluents", "[" + String.join(",", fluents) + "]");
		return result;
	}

	private String state(MatchResult constraint, List<String> history, boolean done) {
		if (constraint.group(1) != null) {
			boolean occurred = history.contains(constraint.group(2));
			if (constraint.group(1).equals("existence")) {
				return occurred ? "satisfied" : done ? "violated" : "possibly_violated";
			}
			return occurred ? "violated" : done ? "satisfied" : "possibly_satisfied";
		}
		String a = constraint.group(4);
		String b = constraint.group(5);
		if (constraint.group(3).equals("response")) {
			int lastA = history.lastIndexOf(a);
			if (lastA >= 0 && !history.subList(lastA + 1, history.size()).contains(b)) {
				return done ? "violated" : "possibly_violated";
			}
		} else if (history.contains(b) && (!history.contains(a) || history.indexOf(b) < history.indexOf(a))) {
			return "violated";
		}
		return done ? "satisfied" : "possibly_satisfied";
	}

}
