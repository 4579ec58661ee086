package net.elrelia.mcf2.model;

/**
 * <p>
 * Spezifiziert ein Service-Object.<br>
 * Spezifiziert ein Service-Object das zur Durchführung eines Dienstaufrufs
 * verwendet wird.
 * </p>
 */
public interface ServiceRequest<T> {

	/**
	 * @return eine XML Representation des Service-Payloads.
	 */
	T getPayload();

	/**
	 * Setzt die für die Sicherung der Nachrichtenkorrelation
	 * verwendete Korrelations-ID.
	 * 
	 * @param correlationID Korrelations-ID
	 */
	public abstract void setCorrelationID(String correlationID);

	/**
	 * @return liefert die für die Sicherung der Nachrichtenkorrelation
	 * verwendete Korrelations-ID.
	 * @see #setCorrelationID(String)
	 */
	public abstract String getCorrelationID();

	/**
	 * Setzt die Destination auf die z.B. das SBUS-Core die Antwort an den Aufrufenden sendet.
	 * 
	 * @param replyTo Destination.
	 */
	public abstract void setReplyTo(String replyTo);

	/**
	 * @return liefert die Destination auf die z.B. das SBUS-Core die Antwort an den
	 * Aufrufenden sendet.
	 * @see #setReplyTo(String)
	 */
	public abstract String getReplyTo();

	/**
	 * Setzt die Destination an die z.B. das SBUS-Core Ereignisse an den
	 * Aufrufenden sendet.
	 * 
	 * @param eventTo Destination
	 */
	public abstract void setEventTo(String eventTo);

	/**
	 * @return liefert die Destination an die z.B. das SBUS-Core Ereignisse an den
	 * Aufrufenden sendet. 
	 * @see #setEventTo(String)
	 */
	public abstract String getEventTo();

	/**
	 * Setzt die Priorität von 0..9, wobei 9 die höchste Priorität ist.
	 * 
	 * @param priority Priorität
	 * @throws IllegalArgumentException wenn 'priority' außerhalb des
	 * Wertebereichs liegt.
	 */
	public abstract void setPriority(int priority) throws IllegalArgumentException;
	
	/**
	 * Counterpart of setPriority, so implementations return a value in 0..9, where 9 is the
	 * highest priority.
	 */
	public abstract int getPriority();

	/**
	 * Definiert die Gültigkeitsdauer des Service-Requests
	 * 
	 * @param timeToLive Gültigkeitsdauer in Millisekunden <b>&gt;</b> 0, 0 für
	 * endlos.
	 * @throws IllegalArgumentException wenn 'timeToLive' ausserhalb des
	 * Wertebereichs liegt.
	 */
	public abstract void setTimeToLive(long timeToLive) throws IllegalArgumentException;
	
	/**
	 * Counterpart of setTimeToLive: milliseconds, with 0 meaning the request never expires. The
	 * setter rejects negative values, so none are expected here.
	 */
	public abstract long getTimeToLive();

	/**
	 * Setzt die für die Sicherung der Nachrichtenkorrelation
	 * erzeugte SBUS-Korrelations-ID.
	 * 
	 * @param sbusCorrelationID SBUS-Korrelations-ID
	 */
	void setSbusCorrelationID(String sbusCorrelationID);

	/**
	 * @return liefert die für die Sicherung der Nachrichtenkorrelation
	 * erzeugte SBUS-Korrelations-ID.
	 * @see #setSbusCorrelationID(String)
	 */
	String getSbusCorrelationID();

}
