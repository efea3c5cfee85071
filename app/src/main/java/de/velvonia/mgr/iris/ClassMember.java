package de.velvonia.mgr.iris;

/**
 * A method, property or parameter of a class index, with its signature ({@code name(arg As type) As type}).
 */
public record ClassMember(String name, String description, String signature, boolean deprecated, boolean isFinal,
		boolean internal, boolean isPrivate) {
}
