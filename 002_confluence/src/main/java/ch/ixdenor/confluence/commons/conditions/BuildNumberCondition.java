/*
 * Decides whether a web module is shown by comparing Confluence's build number, read once from
 * BootstrapManager at construction, against optional bounds from the module's parameters. init
 * must run before shouldDisplay, because it fills minBuildNumber and maxBuildNumber. An absent or
 * empty bound means no limit, while a bound that is not an integer fails with
 * PluginParseException. At display time a blank or unparsable current build number shows the
 * module; otherwise both bounds must hold.
 */
package ch.ixdenor.confluence.commons.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Display a plugin module if the Confluence build number falls within a given range. If the plugin cannot determine the build number, for
 * whatever reason, the plugin module is always displayed.
 */
public class BuildNumberCondition extends BaseConfluenceCondition {

  private static final Logger LOGGER = LoggerFactory.getLogger(BuildNumberCondition.class);

  private static final String MIN_BUILD_NUMBER_CONFIG_PARAM_KEY = "minBuildNumber";
  private static final String MAX_BUILD_NUMBER_CONFIG_PARAM_KEY = "maxBuildNumber";

  private final String currentBuildNumber;
  private Option<Integer> minBuildNumber;
  private Option<Integer> maxBuildNumber;

  @Autowired
  public BuildNumberCondition(@ComponentImport BootstrapManager bootstrapManager) {
    currentBuildNumber = bootstrapManager.getBuildNumber();
  }

  @Override
  public void init(Map<String, String> params) {
    minBuildNumber = parseBuildNumberOrThrow(params.get(MIN_BUILD_NUMBER_CONFIG_PARAM_KEY),
        "Invalid min build number, check plugin configuration.");
    maxBuildNumber = parseBuildNumberOrThrow(params.get(MAX_BUILD_NUMBER_CONFIG_PARAM_KEY),
        "Invalid max build number, check plugin configuration.");
  }

  @Override
  protected boolean shouldDisplay(WebInterfaceContext context) {
    // A blank current build number short-circuits to true before any parsing.
    return StringUtils.isBlank(currentBuildNumber) || isBuildNumberInRange(currentBuildNumber, minBuildNumber, maxBuildNumber);
  }

  public Option<Integer> parseBuildNumberOrThrow(String buildNumber, String exceptionMessage) {
    // Only null or "" count as no bound. A value of "  " reaches parseInt, fails and throws.
    if (StringUtils.isEmpty(buildNumber)) {
      return Option.none();
    }

    final Option<Integer> parsedBuildNumber = parseBuildNumber(buildNumber);

    if (parsedBuildNumber.isDefined()) {
      return parsedBuildNumber;
    }

    throw new PluginParseException(exceptionMessage);
  }

  private Option<Integer> parseBuildNumber(final String buildNumber) {
    try {
      return Option.some(Integer.parseInt(buildNumber));
    } catch (NumberFormatException e) {
      return Option.none();
    }
  }

  private boolean isBuildNumberInRange(String currentBuildNumber, Option<Integer> minBuildNumber, Option<Integer> maxBuildNumber) {
    final Option<Integer> parsedBuildNumber = parseBuildNumber(currentBuildNumber);

    // This logs at info level on every evaluation while the build number stays unparsable.
    if (!parsedBuildNumber.isDefined()) {
      LOGGER.info("Cannot parse Confluence build number: {}. Ignoring restriction.", currentBuildNumber);
      return true;
    }

    // Both bounds are inclusive. With min 8000 and max 8100, builds 8000 and 8100 show and 8101
    // hides; a min above the max hides every build.
    return isBuildNumberNotLessThanMin(parsedBuildNumber.get(), minBuildNumber)
        && isBuildNumberNotGreaterThanMax(parsedBuildNumber.get(), maxBuildNumber);
  }

  private boolean isBuildNumberNotLessThanMin(int buildNumber, Option<Integer> minBuildNumber) {
    return !minBuildNumber.isDefined() || buildNumber >= minBuildNumber.get();
  }

  private boolean isBuildNumberNotGreaterThanMax(int buildNumber, Option<Integer> maxBuildNumber) {
    return !maxBuildNumber.isDefined() || buildNumber <= maxBuildNumber.get();
  }
}
