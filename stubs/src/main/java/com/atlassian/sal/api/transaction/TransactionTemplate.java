package com.atlassian.sal.api.transaction;

/** Stand-in for the host's transaction template: runs the callback (one at a time). */
public class TransactionTemplate {
  public synchronized <T> T execute(TransactionCallback<T> callback) {
    return callback.doInTransaction();
  }
}
