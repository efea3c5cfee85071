package de.melbedor.cachemonitor.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented

@Target({
	// Only types may carry it; with no element defaults, every use must set all three values.
	ElementType.TYPE
})

@Retention(RetentionPolicy.RUNTIME)
public @interface ABeanTableModel {

	/**
	 * @return tread save on edit
	 */
	boolean isTreadSafe();

	/**
	 * @return add all getters automatically
	 */
	boolean autoAddAllGetters();

	/**
	 * @return exclude getter by list
	 */
	String excludeGetters();

}
