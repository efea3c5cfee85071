package de.velvonia.mgr.iris;

/**
 * An Atelier API feature and the API level that introduced it ({@link AtelierClient#isApiAtLeast}). The features and
 * their levels are not part of this back end; nothing asks for one yet.
 */
public enum ApiFeature {
	;

	final int minApi;

	ApiFeature(int minApi) {
		this.minApi = minApi;
	}
}
