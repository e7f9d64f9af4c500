package com.atlassian.plugin.webresource.transformer;

/** Stand-in for the host's parameters of a transformer; the add-ons read none. */
public class TransformerParameters {
}
