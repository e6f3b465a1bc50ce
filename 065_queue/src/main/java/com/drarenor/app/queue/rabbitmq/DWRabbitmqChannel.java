package com.drarenor.app.queue.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * One connection to the broker, opened on first use; each getChannel call opens a new channel on it.
 */
public class DWRabbitmqChannel {

	@Autowired
	private ConnectionFactory connectionFactory;

	private Connection connection;

	/**
	 * Synchronized so that concurrent callers after a drop reconnect once instead of each opening
	 * a connection; every call opens a new channel that this class does not track.
	 */
	public synchronized Channel getChannel() throws Exception {
		// A connection that has closed, for example after a broker restart, is replaced rather
		// than reused.
		if (connection == null || !connection.isOpen()) {
			connection = connectionFactory.newConnection();
		}
		return connection.createChannel();
	}

	@PreDestroy
	public synchronized void close() throws Exception {
		if (connection != null && connection.isOpen()) {
			connection.close();
		}
	}
}
