package com.atlassian.confluence.mail.template;

import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

import lombok.Getter;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's mail queue item. Rendering answers with what it was given (template
 * location, name and context); send() puts the item on the in-memory mail queue and logs it.
 */
@Getter
public class PreRenderedMailNotificationQueueItem {
  private static final Logger logger = Logger.getLogger(PreRenderedMailNotificationQueueItem.class);
  private static final List<PreRenderedMailNotificationQueueItem> QUEUE = Collections.synchronizedList(new ArrayList<>());

  private final User recipient;
  private final String templateName;
  private final String subject;
  private final Map<String, Object> context = new HashMap<>();
  private final List<DataSource> relatedBodyParts = new ArrayList<>();
  private User sender;
  private String templateLocation;
  private String renderedBody;

  private PreRenderedMailNotificationQueueItem(User recipient, String templateName, String subject) {
    this.recipient = recipient;
    this.templateName = templateName;
    this.subject = subject;
  }

  public static Builder with(User recipient, String templateName, String subject) {
    return new Builder(new PreRenderedMailNotificationQueueItem(recipient, templateName, subject));
  }

  /** The mails sent so far. */
  public static List<PreRenderedMailNotificationQueueItem> getQueue() {
    return QUEUE;
  }

  public void render() {
    // Puts the template location, template name and context's toString() together instead of
    // rendering a template, unlike Confluence, which renders the mail body from its Velocity
    // template.
    renderedBody = templateLocation + ":" + templateName + " " + context;
  }

  public void send() {
    QUEUE.add(this);
    logger.info("Mail to " + recipient.getName() + ": " + subject);
  }

  /** Collects the item's parts. */
  public static class Builder {
    private final PreRenderedMailNotificationQueueItem item;

    Builder(PreRenderedMailNotificationQueueItem item) {
      this.item = item;
    }

    public Builder andContext(Map<String, Object> context) {
      item.context.putAll(context);
      return this;
    }

    public Builder andContextEntry(String key, Object value) {
      item.context.put(key, value);
      return this;
    }

    public Builder andSender(User sender) {
      item.sender = sender;
      return this;
    }

    public Builder andRelatedBodyParts(Iterable<DataSource> parts) {
      parts.forEach(item.relatedBodyParts::add);
      return this;
    }

    public Builder andTemplateLocation(String location) {
      item.templateLocation = location;
      return this;
    }

    public PreRenderedMailNotificationQueueItem build() {
      return item;
    }
  }
}
