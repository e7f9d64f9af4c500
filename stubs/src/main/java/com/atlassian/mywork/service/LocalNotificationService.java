package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/** Stand-in for the host's workbox: keeps each user's notifications in memory and logs them. */
public class LocalNotificationService {
  private static final Logger logger = Logger.getLogger(LocalNotificationService.class);
  private final Map<String, List<Notification>> notifications = new ConcurrentHashMap<>();

  public Future<Notification> createOrUpdate(String username, Notification notification) {
    // Always appends, unlike the host's workbox, which updates a notification already stored under
    // the same id.
    notifications.computeIfAbsent(username, key -> new ArrayList<>()).add(notification);
    logger.info("Workbox notification for " + username + ": " + notification.getTitle());
    return CompletableFuture.completedFuture(notification);
  }

  public List<Notification> findAll(String username) {
    return notifications.getOrDefault(username, new ArrayList<>());
  }
}
