package com.atlassian.mywork.model;

import lombok.Builder;
import lombok.Value;

/** Stand-in for the host's workbox notification. */
@Value
@Builder(builderClassName = "NotificationBuilder", buildMethodName = "createNotification")
public class Notification {
  /**
   * Holds only some of the host notification's fields.
   */
  String application;
  String title;
  String itemTitle;
  String iconUrl;
  String itemIconUrl;
  String description;
  String groupingId;
}
