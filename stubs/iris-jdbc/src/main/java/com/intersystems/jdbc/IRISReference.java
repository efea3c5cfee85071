/*
 * Stand-in for the InterSystems IRIS native API's IRISReference (not InterSystems' code).
 */
package com.intersystems.jdbc;

/** An argument passed by reference to a class method: the method may replace its value. */
public class IRISReference {

	private Object value;

	public IRISReference(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	void setValue(Object value) {
		this.value = value;
	}
}
