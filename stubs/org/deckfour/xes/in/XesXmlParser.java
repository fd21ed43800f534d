package org.deckfour.xes.in;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for OpenXES's XES parser, which no registry serves: reads a log's traces and events,
 * and the key and value of each of their child elements, with the JDK's XML parser.
 */
public class XesXmlParser {

	public List<XLog> parse(InputStream in) throws Exception {
		XLog log = new XLog();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		for (Element traceElement : children(root, "trace")) {
			XTrace trace = new XTrace();
			for (Element child : children(traceElement, null)) {
				if (child.getTagName().equals("event")) {
					XEvent event = new XEvent();
					for (Element attribute : children(child, null)) {
						// All values stay strings and nested attributes are lost; OpenXES keeps
						// types and nesting.
						event.getAttributes().put(attribute.getAttribute("key"), attribute.getAttribute("value"));
					}
					trace.add(event);
				} else {
					trace.getAttributes().put(child.getAttribute("key"), child.getAttribute("value"));
				}
			}
			log.add(trace);
		}
		return List.of(log);
	}

	/**
	 * Returns the child elements of element, only those named tag unless tag is null.
	 */
	private List<Element> children(Element element, String tag) {
		List<Element> children = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
				children.add((Element) node);
			}
		}
		return children;
	}

}
