/*
 * Subclasses BaseAdActivity without overrides, inheriting all its behaviour unchanged.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

public class LandscapeActivity extends BaseAdActivity {}
