package com.ixvorio.nsq;

/**
 * Host and port of one nsqd.
 */
public class ConnectionAddress {

	private final String host;
	private final int port;

	public ConnectionAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
