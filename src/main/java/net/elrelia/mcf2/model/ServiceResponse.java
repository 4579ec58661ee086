package net.elrelia.mcf2.model;

import javax.jms.Message;

/**
 * <p>
 * Spezifiziert ein Service-Object.<br>
 * Spezifiziert ein Service-Object, das vom Service verwendet wird um dem
 * Aufrufenden die Antwort zu senden.
 * </p>
 */
public interface ServiceResponse<T> extends ServiceAnswer<T> {

	/**
	 * @return liefert die dem Service-Objekt zugrunde liegende eingehende
	 * Nachricht.
	 * @throws UnsupportedOperationException wenn dieser ServiceResponse-Typ
	 * kein IncomingMessage-Objekt besitzt.
	 * @throws IllegalStateException wenn kein IncomingMessage-Objekt vorhanden
	 * ist.
	 */
	public abstract Message getIncomingMessage() throws UnsupportedOperationException, IllegalStateException;
	
}
