package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's event publisher: calls, on each registered listener, every
 * {@link EventListener} method whose one parameter type fits the event.
 */
public class EventPublisher {
  private static final Logger logger = Logger.getLogger(EventPublisher.class);
  private final Set<Object> listeners = new CopyOnWriteArraySet<>();

  public void register(Object listener) {
    listeners.add(listener);
  }

  public void unregister(Object listener) {
    listeners.remove(listener);
  }

  public void publish(Object event) {
    for (Object listener : listeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
            && method.getParameterTypes()[0].isInstance(event)) {
          try {
            // Each listener runs on the publishing thread, unlike the Atlassian publisher, which
            // may run events marked asynchronous-preferred on its thread pool.
            method.invoke(listener, event);
          } catch (IllegalAccessException | InvocationTargetException e) {
            logger.error("Listener " + method + " failed", e);
          }
        }
      }
    }
  }
}
