/*
 * Stand-in for the Trendrr NSQ client (served by no registry reachable here): a small
 * working replacement written from this app's calls, beside the client's interfaces in src/main.
 */
package com.trendrr.nsq;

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
