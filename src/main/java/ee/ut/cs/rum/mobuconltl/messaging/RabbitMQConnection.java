package ee.ut.cs.rum.mobuconltl.messaging;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Holds the one broker connection that the whole bundle shares, opened on first use with the
 * client's defaults (the broker on this machine).
 */
public class RabbitMQConnection {

	private static RabbitMQConnection instance;
	private final Connection connection;

	private RabbitMQConnection() throws IOException {
		try {
			connection = new ConnectionFactory().newConnection();
		} catch (TimeoutException e) {
			// Callers then handle a single exception type.
			throw new IOException(e);
		}
	}

	/**
	 * Synchronized so racing first calls open one connection; a failed open leaves instance null,
	 * so the next call retries.
	 */
	public static synchronized RabbitMQConnection getInstance() throws IOException {
		if (instance == null) {
			instance = new RabbitMQConnection();
		}
		return instance;
	}

	public Connection getConnection() {
		return connection;
	}

}
