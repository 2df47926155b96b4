/*
 * Stand-in for the Trendrr NSQ client (served by no registry reachable here): a small
 * working replacement written from this app's calls, beside the client's interfaces in src/main.
 */
package com.trendrr.nsq;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Subscribes to a topic and channel on each added nsqd (TCP protocol V2) and hands every
 * message to the callback.
 */
public class NSQConsumer {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int FRAME_RESPONSE = 0;
	private static final int FRAME_ERROR = 1;
	private static final int FRAME_MESSAGE = 2;
	private static final int MAX_IN_FLIGHT = 10;

	private final String topic;
	private final String channel;
	private final NSQMessageCallback callback;
	private final List<ConnectionAddress> addresses = new ArrayList<ConnectionAddress>();
	private final List<Connection> connections = new ArrayList<Connection>();

	public NSQConsumer(String topic, String channel, NSQMessageCallback callback) {
		this.topic = topic;
		this.channel = channel;
		this.callback = callback;
	}

	public void addAddress(String host, int port) {
		addresses.add(new ConnectionAddress(host, port));
	}

	/**
	 * connects to every address, subscribes and starts reading.
	 */
	public void start() throws IOException {
		for (ConnectionAddress address : addresses) {
			Connection connection = new Connection(address);
			synchronized (connections) {
				connections.add(connection);
			}
			connection.start();
		}
	}

	public void close() {
		synchronized (connections) {
			for (Connection connection : connections) {
				connection.close();
			}
			connections.clear();
		}
	}

	class Connection extends Thread {
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;
		private volatile boolean closing;

		Connection(ConnectionAddress address) throws IOException {
			socket = new Socket(address.getHost(), address.getPort());
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			out.write("  V2".getBytes(UTF8));
			command("SUB " + topic + " " + channel);
			int type = readFrame();
			String answer = new String(body, UTF8);
			if (type != FRAME_RESPONSE || !"OK".equals(answer)) {
				socket.close();
				throw new IOException("SUB " + topic + " refused: " + answer);
			}
			command("RDY " + MAX_IN_FLIGHT);
			setDaemon(true);
		}

		private byte[] body;

		/**
		 * reads one frame: size, type, then its data into body.
		 */
		private int readFrame() throws IOException {
			int size = in.readInt();
			int type = in.readInt();
			body = new byte[size - 4];
			in.readFully(body);
			return type;
		}

		synchronized void command(String line) {
			try {
				out.write((line + "\n").getBytes(UTF8));
				out.flush();
			} catch (IOException e) {
				if (!closing) {
					callback.error(e);
				}
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					int type = readFrame();
					byte[] data = body;
					if (type == FRAME_MESSAGE) {
						// timestamp (8), attempts (2), id (16), body
						String id = new String(data, 10, 16, UTF8);
						byte[] message = new byte[data.length - 26];
						System.arraycopy(data, 26, message, 0, message.length);
						callback.message(new NSQMessage(this, id, message));
					} else if (type == FRAME_ERROR) {
						callback.error(new Exception(new String(data, UTF8)));
					} else if ("_heartbeat_".equals(new String(data, UTF8))) {
						command("NOP");
					} else if ("CLOSE_WAIT".equals(new String(data, UTF8))) {
						break;
					}
				}
			} catch (IOException e) {
				if (!closing) {
					callback.error(e);
				}
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void close() {
			closing = true;
			command("CLS");
			try {
				socket.shutdownOutput();
			} catch (IOException e) {
			}
		}
	}
}
