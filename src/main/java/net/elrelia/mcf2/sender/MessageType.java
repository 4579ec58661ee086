package net.elrelia.mcf2.sender;

/**
 * The message types of a MCF Message
 */
public enum MessageType {
	/**
	 * Declaration order sets each constant's ordinal, so reordering changes ordinal values.
	 */
	Request, Response, Event, Internal
}
