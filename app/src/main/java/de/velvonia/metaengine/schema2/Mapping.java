/*
 * Groups three collections that keep insertion order: string aliases, named double arrays and a
 * set of keys.
 */
package de.velvonia.metaengine.schema2;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class Mapping {
	final Map<String, String> aliases = new LinkedHashMap<>();
	final Map<String, double[]> samples = new LinkedHashMap<>();
	final Set<String> keys = new LinkedHashSet<>();
}
