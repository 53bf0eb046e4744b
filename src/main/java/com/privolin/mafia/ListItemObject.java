package com.privolin.mafia;

/**
 * Plain mutable record of one message event's fields, without behavior.
 */
public class ListItemObject {
	public String event, fromId, toId, senderName, senderPhoto, messageText;
	public long messageId, messageTime;
	public boolean isPrivate;
}
