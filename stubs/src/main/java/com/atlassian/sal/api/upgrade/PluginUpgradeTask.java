package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

/** Stand-in for the host's upgrade task contract, which add-ons implement. */
public interface PluginUpgradeTask {
  int getBuildNumber();

  String getShortDescription();

  Collection<Message> doUpgrade() throws Exception;

  String getPluginKey();
}
