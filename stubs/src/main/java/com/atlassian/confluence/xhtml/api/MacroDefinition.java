package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.fugue.Option;

/** Stand-in for the host's definition of a macro in a page: its id, if it has one. */
public class MacroDefinition {
  private final Option<MacroId> macroId;

  public MacroDefinition(Option<MacroId> macroId) {
    this.macroId = macroId;
  }

  public Option<MacroId> getMacroId() {
    return macroId;
  }
}
