package com.atlassian.mywork.model;

/** Stand-in for the host's builder of a workbox notification. */
public class NotificationBuilder extends Notification.NotificationBuilder {
}
