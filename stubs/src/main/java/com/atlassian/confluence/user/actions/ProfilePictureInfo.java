package com.atlassian.confluence.user.actions;

import lombok.Value;

/** Stand-in for the host's profile picture: where it is downloaded from. */
@Value
public class ProfilePictureInfo {
  String downloadPath;
}
