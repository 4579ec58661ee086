package net.elrelia.mcf2.model.internal;

/**
 * Callback für die Initialisierungsroutine.
 */
public interface InitCallback {

	/**
	 * Gibt jedem Interessierten die nachricht das die Initialisierung beendet ist.
	 */
	public void initDone();
}
