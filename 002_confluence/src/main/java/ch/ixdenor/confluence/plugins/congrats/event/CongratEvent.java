/*
 * Immutable Confluence event carrying one congratulation: the sender, the recipient, the
 * EventEntity it concerns, a parsed date and the message text. CongratsMailListener and
 * CongratsWorkboxListener both receive it through the event publisher and build their output from
 * its getters.
 */
package ch.ixdenor.confluence.plugins.congrats.event;

import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public class CongratEvent extends ConfluenceEvent {


	private static final long serialVersionUID = -2775161611504010285L;

	private final EventEntity eventEntity;

	private final Date parsedDate;

	private final ConfluenceUser sender;
	private final String message;
	private final ConfluenceUser recipient;

	/**
	 * The recipient comes before the sender in this signature. Both are ConfluenceUser, so
	 * swapping them at a call site compiles and congratulates the wrong person.
	 */
	public CongratEvent(Object src, ConfluenceUser recipient, ConfluenceUser sender, Date parsedDate, EventEntity eventEntity, String message) {
		super(src);
		this.eventEntity = eventEntity;
		this.parsedDate = parsedDate;
		this.recipient = recipient;
		this.sender = sender;
		this.message = message;
	}

	/**
	 * @return the event
	 */
	public EventEntity getEvent() {
		return eventEntity;
	}

	/**
	 * @return the parsedDate
	 */
	public Date getParsedDate() {
		return parsedDate;
	}

	/**
	 * @return the sender
	 */
	public ConfluenceUser getSender() {
		return sender;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the recipient
	 */
	public ConfluenceUser getRecipient() {
		return recipient;
	}


}
