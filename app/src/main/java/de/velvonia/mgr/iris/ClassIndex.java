package de.velvonia.mgr.iris;

import java.util.List;

/**
 * The structured index of one class as the Atelier {@code action/index} call returns it, or the error reported for it
 * ({@link #error()} non-null, the other parts empty).
 */
public record ClassIndex(String name, String description, List<String> superClasses, boolean deprecated, boolean deployed,
		boolean isFinal, boolean hidden, List<ClassMember> methods, List<ClassMember> properties,
		List<ClassMember> parameters, String error) {

	static ClassIndex of(String name, String description, List<String> superClasses, boolean deprecated, boolean deployed,
			boolean isFinal, boolean hidden, List<ClassMember> methods, List<ClassMember> properties,
			List<ClassMember> parameters) {
		return new ClassIndex(name, description, superClasses, deprecated, deployed, isFinal, hidden, methods, properties,
				parameters, null);
	}

	static ClassIndex ofError(String name, String error) {
		return new ClassIndex(name, "", List.of(), false, false, false, false, List.of(), List.of(), List.of(), error);
	}
}
