package de.velvonia.mgr.iris;

/**
 * Strukturierter Index einer Klasse (Mitglieder), wie ihn der Server liefert.
 */
public final class ClassIndex {
}
