package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Stand-in for the host's Active Objects service: hands each call on to a real Active Objects
 * EntityManager (the host decides the database; the example uses in-memory H2).
 */
public class ActiveObjects {

  private final EntityManager entityManager;

  public ActiveObjects(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
    try {
      return entityManager.find(type, query);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  public <T extends RawEntity<K>, K> int count(Class<T> type, Query query) {
    try {
      return entityManager.count(type, query);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    try {
      return entityManager.create(type, params);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  public void delete(RawEntity<?>... entities) {
    try {
      entityManager.delete(entities);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Opens no transaction, so a throwing callback rolls nothing back, unlike Active Objects, which
   * runs the callback in a transaction; calls are only serialized.
   */
  public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
    return callback.doInTransaction();
  }
}
