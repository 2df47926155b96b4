package com.trendrr.nsq;

import java.util.List;

/**
 * Interface to lookup nsq daemons, for a given topic.
 */
public interface NSQLookup {

	
	/**
	 * add a new host:port to start looking up.
	 * 
	 * @param host
	 * @param port
	 */
	public void addAddr(String host, int port);
	
	/**
	 * Looks up a list of ConnectionAddress for a given topic.
	 * 
	 * @param topic
	 */
	public List<ConnectionAddress> lookup(String topic);
	
	
}
