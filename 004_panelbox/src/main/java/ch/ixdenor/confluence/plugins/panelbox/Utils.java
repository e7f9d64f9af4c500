/*
 * Hands out XStreamManagerCompat instances through a single static factory method.
 */
package ch.ixdenor.confluence.plugins.panelbox;

import com.atlassian.confluence.compat.setup.xstream.XStreamManagerCompat;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Utils {
	/**
	 * Each call builds a new instance; nothing is cached or shared between callers.
	 */
	public static XStreamManagerCompat getXStream(){
		return new XStreamManagerCompat();
	}
}
