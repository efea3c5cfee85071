package de.velvonia.mgr.jdbc;

/**
 * Entscheidung ueber einen Katalogwechsel; {@code message} nur bei {@link CatalogSwitchAction#REJECT}.
 */
record CatalogSwitchResult(CatalogSwitchAction action, String message) {
}
