/*
 * Checks that Utils.getXStream returns an instance and returns a distinct one on every call, so
 * callers never share one.
 */
package ch.ixdenor.confluence.plugins.panelbox;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

class UtilsTest {

  @Test
  void getXStreamBuildsANewManagerOnEachCall() {
    assertNotNull(Utils.getXStream());
    assertNotSame(Utils.getXStream(), Utils.getXStream());
  }
}
