package ee.ut.cs.rum.mobuconltl.plugin.v2.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import ee.ut.cs.rum.mobuconltl.messaging.RabbitMQConnection;
import ee.ut.cs.rum.mobuconltl.plugin.v2.Activator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the bundle and runs the worker as the platform does, then sends it events through the
 * broker on this machine and reads what it publishes for the visualiser.
 */
class RumPluginWorkerImplTest {

	@TempDir
	File folder;
	private Channel channel;

	@BeforeEach
	void start() throws Exception {
		new Activator().start(null);
		channel = RabbitMQConnection.getInstance().getConnection().createChannel();
	}

	@Test
	void queueModeReportsEveryConstraintAfterEachEvent() throws Exception {
		// The blank line must be skipped; names[0] is the consumer's queue, names[1] the
		// visualiser's.
		String[] names = start("response(a,b)\n\nexistence(c)\n", "queue", "events-" + UUID.randomUUID());
		// Each row: event, then expected states of response(a,b) and existence(c); complete ends
		// the trace.
		for (String[] states : new String[][] { { "a", "possibly_violated", "possibly_violated" },
				{ "b", "possibly_satisfied", "possibly_violated" }, { "complete", "satisfied", "violated" } }) {
			channel.basicPublish("", names[0], null, event("t1", states[0]));
			String[] result = poll(names[1]).split("###");
			assertEquals("t1", result[0]);
			assertEquals(states[0], result[1]);
			// The constraints may come in any order, so they are compared as sets.
			assertEquals(Set.of("response(a,b)," + states[1] + "^^^" + states[0], "existence(c)," + states[2] + "^^^" + states[0]),
					Set.of(result[2].split(";;;")));
		}
		// Each result goes out on a channel of its own, so more events than the connection has channels must all come back.
		// They go in rounds of 500, as the client may stop reading the connection while 1000 deliveries wait for a consumer.
		int count = RabbitMQConnection.getInstance().getConnection().getChannelMax() + 1;
		for (int sent = 0; sent < count; sent += 500) {
			// For example, a maximum of 2047 channels gives 2048 events: rounds of 500, 500, 500,
			// 500 and 48.
			int round = Math.min(500, count - sent);
			for (int i = 0; i < round; i++) {
				channel.basicPublish("", names[0], null, event("t2", "a"));
			}
			for (int i = 0; i < round; i++) {
				poll(names[1]);
			}
		}
	}

	@Test
	void exchangeModeConsumesFromANewOrAGivenExchange() throws Exception {
		// An empty name leaves the worker to make the exchange, so its name is not checked.
		for (String name : new String[] { "", "exchange-" + UUID.randomUUID() }) {
			String[] names = start("absence(a)", "exchange", name);
			channel.basicPublish(names[0], "", null, event("t2", "a"));
			assertEquals("t2###a###absence(a),violated^^^a", poll(names[1]));
		}
	}

	@Test
	void unknownConstraintStartsNoConsumer() throws Exception {
		// runWork still returns 0 for a constraint the monitor rejects, but writes no names.
		assertEquals(0, runWork("chainresponse(a,b)", "queue", "events-" + UUID.randomUUID()));
		assertFalse(new File(folder, "messaging_name.txt").exists());
	}

	private int runWork(String model, String messagingType, String messagingName) throws Exception {
		File modelFile = new File(folder, "model.txt");
		Files.writeString(modelFile.toPath(), model);
		String configuration = new Gson().toJson(
				Map.of("modelPath", modelFile.getPath(), "messagingType", messagingType, "messagingName", messagingName));
		return new RumPluginWorkerImpl().runWork(configuration, folder);
	}

	/**
	 * Returns the consumer's and the visualiser's names from messaging_name.txt, having declared the
	 * visualiser's queue as the worker does so that it can be polled before the first result.
	 */
	private String[] start(String model, String messagingType, String messagingName) throws Exception {
		assertEquals(0, runWork(model, messagingType, messagingName));
		String[] names = Files.readAllLines(new File(folder, "messaging_name.txt").toPath()).stream()
				.map(line -> line.substring(line.lastIndexOf(" - ") + 3)).toArray(String[]::new);
		if (!messagingName.isEmpty()) {
			assertEquals(messagingName, names[0]);
		}
		// Non-durable, auto-delete, gone after 60 s unused; the arguments must match the worker's,
		// or the broker closes the channel.
		channel.queueDeclare(names[1], false, false, true, Map.of("x-expires", 60000));
		return names;
	}

	private String poll(String queue) throws Exception {
		// Polls every 50 ms for up to 10 s; autoAck removes each message read.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			GetResponse response = channel.basicGet(queue, true);
			if (response != null) {
				return new String(response.getBody(), StandardCharsets.UTF_8);
			}
		}
		return fail("No message on " + queue);
	}

	private static byte[] event(String trace, String name) {
		// trace and name go in unescaped, so they must hold no quotes, < or &.
		return ("<log><trace><string key=\"concept:name\" value=\"" + trace + "\"/><event><string key=\"concept:name\" value=\""
				+ name + "\"/></event></trace></log>").getBytes(StandardCharsets.UTF_8);
	}

}
