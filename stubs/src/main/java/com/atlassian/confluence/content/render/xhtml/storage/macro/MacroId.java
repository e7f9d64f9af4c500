package com.atlassian.confluence.content.render.xhtml.storage.macro;

import lombok.Value;

/** Stand-in for the host's id of a macro in a page. */
@Value
public class MacroId {
  String id;
}
