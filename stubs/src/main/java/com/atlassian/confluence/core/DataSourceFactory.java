package com.atlassian.confluence.core;

import com.atlassian.fugue.Maybe;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

/**
 * Stand-in for the host's mail attachment source: a user's avatar and the images of an installed
 * add-on, read from the class path under /&lt;plugin key&gt;/&lt;module&gt;/&lt;name&gt;.
 */
public class DataSourceFactory {
  private final PluginAccessor pluginAccessor;

  public DataSourceFactory(PluginAccessor pluginAccessor) {
    this.pluginAccessor = pluginAccessor;
  }

  public DataSource getAvatar(User user) {
    // Always an empty PNG named after the user, unlike the host, which supplies the user's actual
    // profile picture.
    ByteArrayDataSource avatar = new ByteArrayDataSource(new byte[0], "image/png");
    avatar.setName("avatar-" + user.getName());
    return avatar;
  }

  public Option<PluginDataSourceFactory> forPlugin(String pluginKey) {
    return pluginAccessor.getPlugin(pluginKey) == null ? Option.none() : Option.some(new PluginDataSourceFactory(pluginKey));
  }

  /** The images of one add-on. */
  public static class PluginDataSourceFactory {
    private final String pluginKey;

    PluginDataSourceFactory(String pluginKey) {
      this.pluginKey = pluginKey;
    }

    public Maybe<DataSource> resourceFromModuleByName(String moduleKey, String resourceName) {
      try (InputStream in = getClass().getResourceAsStream("/" + pluginKey + "/" + moduleKey + "/" + resourceName)) {
        if (in == null) {
          return Option.none();
        }
        ByteArrayDataSource image = new ByteArrayDataSource(in, "image/png");
        image.setName(resourceName);
        return Option.some(image);
      } catch (IOException e) {
        return Option.none();
      }
    }

    public Option<Iterable<DataSource>> resourcesFromModules(String moduleKey) {
      List<DataSource> images = new ArrayList<>();
      // Looks up only one resource named after the module itself, whereas the host gives every
      // resource the module declares.
      Maybe<DataSource> image = resourceFromModuleByName(moduleKey, moduleKey);
      if (image.isDefined()) {
        images.add(image.get());
      }
      return Option.some(images);
    }
  }
}
