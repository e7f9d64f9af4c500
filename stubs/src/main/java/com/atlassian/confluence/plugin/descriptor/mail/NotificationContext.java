package com.atlassian.confluence.plugin.descriptor.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

/** Stand-in for the host's mail template context and its inline images. */
public class NotificationContext {
  private final Map<String, Object> map = new HashMap<>();
  private final List<DataSource> templateImages = new ArrayList<>();

  public void addTemplateImage(DataSource image) {
    templateImages.add(image);
  }

  public Map<String, Object> getMap() {
    return map;
  }

  public Iterable<DataSource> getTemplateImageDataSources() {
    return templateImages;
  }
}
