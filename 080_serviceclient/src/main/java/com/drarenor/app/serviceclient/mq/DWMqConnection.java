package com.drarenor.app.serviceclient.mq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * One connection to the broker, opened on first use; getChannel opens a new channel on it.
 */
public class DWMqConnection {

	private ConnectionFactory connectionFactory;

	private Connection connection;

	public DWMqConnection(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public synchronized Channel getChannel() throws IOException, TimeoutException {
		// Reopens the connection if it was closed or lost. The method is synchronized, so two
		// threads never open two connections at once.
		if (connection == null || !connection.isOpen()) {
			connection = connectionFactory.newConnection();
		}
		// Each call opens a new channel. The caller owns it, since nothing here keeps or closes
		// it.
		return connection.createChannel();
	}
}
