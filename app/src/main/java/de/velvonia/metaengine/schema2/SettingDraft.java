package de.velvonia.metaengine.schema2;

/**
 * Mutable holder; required starts false, enabled starts true.
 */
final class SettingDraft {
	String value;
	/** Enabled unless set otherwise. */
	boolean enabled = true;
	boolean required;
}
