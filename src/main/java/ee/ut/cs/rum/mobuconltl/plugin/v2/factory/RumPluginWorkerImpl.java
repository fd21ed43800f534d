/*
 * Reads a JSON configuration holding modelPath, messagingType and messagingName, loads the model
 * text into a new MoBuConLTL, and attaches an EventManager consumer either to a named queue or to
 * a fanout exchange. The consumer and reply queue names are written to messaging_name.txt under
 * outputParent. runWork returns 0 even when setup fails, since errors are only logged, and message
 * handling goes on in RabbitMQ's consumer threads after it returns.
 */
package ee.ut.cs.rum.mobuconltl.plugin.v2.factory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;

import ee.ut.cs.rum.mobuconltl.messaging.EventManager;
import ee.ut.cs.rum.mobuconltl.messaging.RabbitMQConnection;
import ee.ut.cs.rum.mobuconltl.plugin.v2.Activator;
import ee.ut.cs.rum.mobuconltl.plugin.v2.util.Util;
import ee.ut.cs.rum.plugins.development.interfaces.factory.RumPluginWorker;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import lombok.SneakyThrows;

import org.processmining.plugins.mobuconltl.MoBuConLTL;

public class RumPluginWorkerImpl implements RumPluginWorker  {

	private String modelPath;
	private String messagingType;
	private String messagingName;
	private MoBuConLTL moBuConLTL = null;
	Connection connection;
	int i = 0;



	@Override
	@SneakyThrows
	public int runWork(String configuration, File outputParent) {
		File messagingNameOutput = new File(outputParent, "messaging_name.txt");

		// Read input variables from the JSON configuration
		Gson gson = new Gson();
		Type mapType = new TypeToken<Map<String, String>>() {}.getType();
		Map<String, String> configurationValues = gson.fromJson(configuration, mapType);

		this.modelPath = configurationValues.get("modelPath");
		this.messagingType = configurationValues.get("messagingType");
		this.messagingName = configurationValues.get("messagingName");


		moBuConLTL = new MoBuConLTL();
		String model = Util.readFile(modelPath);

		try {
			Vector<String> weights = new Vector<>();
			weights.add("1");
			// Passes one weight, "1", and the value 5 to accept before any consumer starts, so
			// deliveries always find the model loaded.
			moBuConLTL.accept(model, weights, 5);

			// Declare consumerName and producerName
			String consumerName = UUID.randomUUID().toString();
			String producerName = UUID.randomUUID().toString();

			// Any type other than "queue" takes the exchange path; a missing messagingType throws
			// here and ends in the catch below.
			if (messagingType.equals("queue")) {
				consumerName = messagingName.isEmpty() ? consumerName : messagingName;
				startQueue(consumerName, producerName);
			} else {
				// Without a name a new exchange is declared first; with a name the given exchange
				// is declared again as fanout, which fails if it exists with another type.
				if (messagingName.isEmpty()) {
					startExchange(consumerName, producerName);
				} else {
					consumerName = messagingName;
					startExchangeConsumer(consumerName, producerName);
				}
			}
			
			Activator.getLogger().info("MoBuConLTL Registered");
			Activator.getLogger().info("MoBuConLTL Saving...");

			try (PrintWriter out = new PrintWriter(messagingNameOutput)) {
				out.println("Queue/Exchange name for the log replayer - " + consumerName);
				out.println("Queue name for the visualiser - " + producerName);
			}
		} catch (Exception e){
			Activator.getLogger().error(e.getMessage());
		}

		return 0;

	}

	/**
	 * Declares the fanout exchange on a short-lived channel and then delegates; the second
	 * declaration in startExchangeConsumer is harmless for the same type.
	 */
	private void startExchange(String exchangeName, String producerName) throws Exception {
		try {
			Channel channel = RabbitMQConnection.getInstance().getConnection().createChannel();
			channel.exchangeDeclare(exchangeName, "fanout");
			channel.close();
			startExchangeConsumer(exchangeName, producerName);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void startExchangeConsumer(String exchangeName, String producerName) throws IOException {
		try {
			// This channel stays open because it carries the consumer's deliveries.
			final Channel channel = RabbitMQConnection.getInstance().getConnection().createChannel();
			channel.exchangeDeclare(exchangeName, "fanout");
			// The no-argument declare makes a server-named, exclusive, auto-delete queue, so each
			// run receives its own copy of every message sent to the exchange; fanout ignores the
			// empty routing key.
			String queueName = channel.queueDeclare().getQueue();
			channel.queueBind(queueName, exchangeName, "");
			final Consumer consumer = new EventManager(channel, moBuConLTL, producerName);
			// Auto-acknowledge marks messages as handled on delivery, so failures in
			// handleDelivery are not redelivered.
			channel.basicConsume(queueName, true, consumer);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Declares the queue non-durable, non-exclusive and auto-delete with a 60000 ms expiry;
	 * messages reach the consumer only once basicConsume starts, after the declaration.
	 */
	private void startQueue(String queueName, String producerName) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("x-expires", 60000);
		Channel channel = RabbitMQConnection.getInstance().getConnection().createChannel();
		final Consumer consumer = new EventManager(channel, moBuConLTL, producerName);
		channel.queueDeclare(queueName, false, false, true, args);
		channel.basicConsume(queueName, true, consumer);
	}

}
