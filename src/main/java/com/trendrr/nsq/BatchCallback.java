package com.trendrr.nsq;

import java.util.List;

/**
 * Receives the outcome of sending one batch of message bodies to a topic.
 */
public interface BatchCallback {

	/**
	 * called when a batch of messages was sent successfully.
	 * 
	 * @param topic the topic the messages were sent to.
	 * @param count the number of messages sent.
	 */
	public void batchSuccess(String topic, int count);
	
	/**
	 * called if there was an error during a message send.  
	 * @param ex the exception thrown
	 * @param topic the topic the messages were sent to.
	 * @param messages the message bodies of the batch.
	 */
	public void batchError(Exception ex, String topic, List<byte[]> messages);
	
}
