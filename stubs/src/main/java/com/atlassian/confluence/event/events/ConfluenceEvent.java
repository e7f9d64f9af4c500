package com.atlassian.confluence.event.events;

import java.util.EventObject;

/** Stand-in for the host's base of events. */
public class ConfluenceEvent extends EventObject {
  public ConfluenceEvent(Object source) {
    super(source);
  }
}
