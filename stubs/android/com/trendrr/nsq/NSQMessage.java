/*
 * Stand-in for the Trendrr NSQ client (served by no registry reachable here): a small
 * working replacement written from this app's calls, beside the client's interfaces in src/main.
 */
package com.trendrr.nsq;

/**
 * One message received from nsqd.
 */
public class NSQMessage {

	private final NSQConsumer.Connection connection;
	private final String id;
	private final byte[] message;

	NSQMessage(NSQConsumer.Connection connection, String id, byte[] message) {
		this.connection = connection;
		this.id = id;
		this.message = message;
	}

	public byte[] getMessage() {
		return message;
	}

	/**
	 * tells nsqd the message was handled (FIN).
	 */
	public void finished() {
		connection.command("FIN " + id);
	}
}
