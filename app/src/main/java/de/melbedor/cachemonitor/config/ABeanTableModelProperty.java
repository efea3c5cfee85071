/*
 * Marks methods with a name, an editable flag and an order key, and runtime retention lets these
 * values be read through reflection.
 */
package de.melbedor.cachemonitor.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Documented

@Target({
	ElementType.METHOD
})

@Retention(RetentionPolicy.RUNTIME)
public @interface ABeanTableModelProperty {

	public static final String DEFAULT_SORT_KEY = "ZZZZZZ";

	// No element declares a default, so each use must set name, isEditable and orderKey
	// explicitly.
	String name ();

	boolean isEditable();

    String orderKey();
}
