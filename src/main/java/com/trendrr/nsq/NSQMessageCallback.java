/*
 * Receives each delivered NSQ message, or an exception reported instead.
 */
package com.trendrr.nsq;

public interface NSQMessageCallback {
	
	public void message(NSQMessage msg);
	
	public void error(Exception x);

}
