/*
 * Consumes RabbitMQ deliveries whose bodies are XES XML, parses each into a log and hands it to
 * MoBuConLTL's simple check, then publishes a condensed text summary to the reply queue named
 * producerName. The name of the first event of the first trace decides whether the check is told
 * the trace is finished. Fluent results pile up in currentEvents across deliveries, so each
 * published message carries the latest value stored under every key seen so far, not only the
 * current event's.
 */
package ee.ut.cs.rum.mobuconltl.messaging;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import ee.ut.cs.rum.mobuconltl.plugin.v2.Activator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.in.XesXmlParser;
import org.deckfour.xes.model.XLog;
import org.processmining.plugins.mobuconltl.MoBuConLTL;

public class EventManager extends DefaultConsumer {

	private String producerName;
	private XesXmlParser parser = new XesXmlParser();
	/**
	 * Key is a fluent's text up to its first ")", value is the fluent plus "^^^" and the event
	 * that last wrote it; the map is never cleared, so entries outlive a trace.
	 */
	private Map<String, String> currentEvents = new HashMap<>();
	private MoBuConLTL moBuConLTL;

	public EventManager(Channel channel, MoBuConLTL moBuConLTL, String producerName) {
		super(channel);
		this.moBuConLTL = moBuConLTL;
		this.producerName = producerName;
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		String message = new String(body, "UTF-8");
		XLog incomingLog = convertMessageToLog(message);
		if (incomingLog == null) {
			return;
		}
		// Only the first event of the first trace is read; an empty log or trace throws here,
		// outside the try block.
		String eventName = XConceptExtension.instance()
				.extractName(incomingLog.iterator().next().iterator().next());
		boolean done = isLastEvent(eventName);

		try {
			@SuppressWarnings({ "unchecked" })
			Map<String, String> simpleResult = (Map<String, String>) moBuConLTL.simple(incomingLog, "query", done);
			String resultToSend = getDataToSend(simpleResult);
			publishResults(resultToSend);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Activator.getLogger().error(exceptionAsString);
		}
	}


	private String getDataToSend(Map<String, String> simpleResult) {
		String traceID = simpleResult.get("traceID");
		String eventName = simpleResult.get("eventName");
		// Example: "[mholds_for(status(a,sat),[1,2]),mholds_for(status(b,viol),[3,4])]" becomes
		// the two elements "a,sat),[1,2])," and "b,viol),[3,4])".
		String fluents = simpleResult.get("fluents").replaceAll("^\\[|\\]$", ""); // Remove [ and ] from both ends
		String[] events = splitEvents(fluents, "mholds_for\\(status\\(");

		for (int i = 0; i < events.length; i++) {
			// For "a,sat),[1,2])," this keeps "a,sat),[1,2]" and the key is "a,sat)"; an element
			// with fewer than two ")" makes substring throw, which handleDelivery logs.
			events[i] = events[i].substring(0, events[i].indexOf(")", events[i].indexOf(")") + 1)); // Cut off at the second )
			String key = events[i].substring(0, events[i].indexOf(")") + 1); // Key: text up to and including the first )
			currentEvents.put(key, events[i] + "^^^" + eventName);
		}
		// Gives e.g. "t1###ev###a,sat),[1,2]^^^ev;;;b,viol),[3,4]^^^ev", with the values in
		// HashMap iteration order rather than arrival order.
		return String.format("%s###%s###%s", traceID, eventName, String.join(";;;", currentEvents.values()));
	}

	/**
	 * Opens a fresh channel per message, closed by try-with-resources, and re-declares the reply
	 * queue as non-durable, non-exclusive and auto-delete, with x-expires removing it after 60000
	 * ms unused.
	 */
	private void publishResults(String message) throws IOException, TimeoutException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("x-expires", 60000);
		try (Channel channel = RabbitMQConnection.getInstance().getConnection().createChannel()) {
			channel.queueDeclare(producerName, false, false,true, args);
			channel.basicPublish("", producerName, null, message.getBytes("UTF-8"));
		}

	}


	/**
	 * Returns null after logging when parsing fails; only the first parsed log is kept, so an
	 * empty result list throws at get(0).
	 */
	private XLog convertMessageToLog(String message) throws IOException {
		InputStream inputstream = new ByteArrayInputStream(message.getBytes("UTF-8"));
	    List<XLog> incomingLog = null;
		try {
			incomingLog = parser.parse(inputstream);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Activator.getLogger().error(exceptionAsString);
			return null;
		}
		return incomingLog.get(0);
	}

	private boolean isLastEvent(String eventName){
		// An event named "complete" marks the end of the trace for simple(...).
		return eventName.equals("complete");
	}
	
	/**
	 * Drops one leading delimiter so the split has no empty first element; delim is a regular
	 * expression.
	 */
	private String[] splitEvents(String input, String delim) {
	    return input
	            .replaceFirst("^" + delim, "")
	            .split(delim);
	}

}
