package com.ixvorio.nsq;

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
