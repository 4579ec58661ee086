package net.elrelia.mcf2.model.impl;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.ServiceConfigXml;
import net.elrelia.mcf2.model.internal.ServiceObjectBase;

/**
 * Implementiert ein Service-Objekt, das zur Durchführung
 * von Dienst-Aufrufen verwendet wird. Als Payload dient ein JAXBElement.
 * <p>
 * Die Defaults für Dienstaufrufe sind:<br>
 * <br>
 * TimeToLive = 0 (unendlich).
 * </p> 
 */
public class ServiceRequestJaxb extends ServiceObjectBase<JAXBElement<?>> {


	// ***** Konstanten ******************************************************

	/** UID */
	private static final long serialVersionUID = 7625171596089957342L;
		
	
	// ***** Member **********************************************************

	/** JAXBElement */
	private JAXBElement<?> jaxbPayload;
	
	/** Schema, dass für die JAXBCollection aktuell genutzt wird. */
	private String schema;
	
	
	// ***** Konstruktoren *******************************************************

	/**
	 * Constructor, mit einer Referenz auf ein ServiceConfigXml.<br>
	 * Schema und Java-Package werden aus dem ServiceConfigXml übernommen.
	 *
	 * @param jaxbPayload Service-Aufruf
	 * @param serviceConfigXml Service-Konfiguration, mit deren Informationen das
	 *            ServiceObject initialisiert werden soll.
	 * @throws IllegalArgumentException Wenn Payload, serviceConfigXml oder
	 * 		dessen Schema bzw. Context <b>null</b> sind. 
	 */
	public ServiceRequestJaxb(
			JAXBElement<?> jaxbPayload, ServiceConfigXml serviceConfigXml) throws IllegalArgumentException {

		// Prüfe parameter
		if (jaxbPayload == null)
			throw new IllegalArgumentException("Payload is null.");
		
		// Checked before any dereference, since the next line reads schema and context from the
		// config.
		if (serviceConfigXml == null)
			throw new IllegalArgumentException("ServiceConfigXml is null.");

		// The config's context becomes the Java package. A null schema or context is rejected in
		// initInstance.
		initInstance(jaxbPayload, serviceConfigXml.getSchema(), serviceConfigXml.getContext());
	}
	
	/**
	 * Constructor mit explizit angegebenem Schema und Java-Package.
	 *
	 * @param jaxbPayload Service-Aufruf	
	 * @param schema Schema
	 * @param javaPackage Java-Package
	 * @throws IllegalArgumentException wenn mindestens einer der Parameter
	 * <b>null</b> ist.
	 */
	public ServiceRequestJaxb(
			JAXBElement<?> jaxbPayload, String schema, String javaPackage) throws IllegalArgumentException {

		// All three arguments are checked in initInstance.
		initInstance(jaxbPayload, schema, javaPackage);
	}
	
	/**
	 * Shared by both constructors. The no-argument base constructor is used, so service name and
	 * version stay null unless set later. Time to live starts at 0 and priority at 4.
	 */
	private void initInstance(
			JAXBElement<?> jaxbPayload, String schema, String javaPackage) throws IllegalArgumentException {

		// Prüfe parameter
		if (jaxbPayload == null)
			throw new IllegalArgumentException("Payload is null."); 

		if (schema == null)
			throw new IllegalArgumentException("Schema is null.");
		
		if (javaPackage == null)
			throw new IllegalArgumentException("JavaPackage is null."); 
		      
		this.jaxbPayload = jaxbPayload;		
		this.schema = schema;
		
		// Stored in the base class, not in this class; getJavaPackage reads it from there.
		setJavaPackage(javaPackage);
	}


	// ***** Öffentliche Methoden ********************************************
	
	/** @see ServiceAnswer#getPayload() */
	public JAXBElement<?> getPayload() {
		return jaxbPayload;
	}



	// ***** Öffentliche Methoden ********************************************

	/** 
	 * @return Schema für den Request.
	 */
	public String getSchema() {
		return schema;
	}
	
	/**
	 *  Wird nicht unterstützt: der ServiceOriginator ist direkt am
	 *  JAXB-Objekt zu setzen.
	 *  
	 *   @param serviceOriginator wird nicht verwendet.
	 *   @throws UnsupportedOperationException immer.
	 */
	@Override
	public void setServiceOriginator(String serviceOriginator) {
		
		// Always throws, so through this class the originator kept in the base class stays null.
		throw new UnsupportedOperationException("set the value directly at the JAXB object");
	}

}
