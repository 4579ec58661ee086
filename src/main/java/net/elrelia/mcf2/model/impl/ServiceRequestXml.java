package net.elrelia.mcf2.model.impl;

import net.elrelia.mcf2.model.internal.ServiceObjectBase;

/**
 * Implementiert ein Service-Objekt, das zur Durchführung
 * von Dienst-Aufrufen verwendet wird. Für diesen Typ wird als Payload ein
 * String verwendet, der XML-Daten enthält. Wie der XML-Payload aussehen muß, 
 * ist im WSDL des jeweiligen Dienstes niedergelegt.
 */
public class ServiceRequestXml extends ServiceObjectBase<String> {


	// ***** Konstanten ******************************************************

	/** UID */
	private static final long serialVersionUID = 7625171596089957342L;
		
	
	// ***** Member **********************************************************

	/** XML-Payload. */
	private String xmlPayload;
	

	// ***** Konstruktoren ***************************************************

	/**
	 * Erzeugt ein Serviceobjekt das für das Absetzen eines Dienstaufrufs
	 * verwendet werden kann.
	 * <p>
	 * Die Lebenszeit (TimeToLive) ist zunächst 0 (unendlich).
	 * </p> 
	 *  
	 * @param serviceName Einzigartiger Name des Service (Pflicht).
	 * @param serviceVersion Versionsnummer des Servicedienstes (Pflicht).
	 * @param xmlPayload Nicht leere XML-Payload.
	 * @throws IllegalArgumentException wenn 'serviceName', 'serviceVersion'
	 * 			oder 'xmlPayload' NULL oder leer sind.
	 */
	public ServiceRequestXml(String serviceName, String serviceVersion, String xmlPayload) {
		
		// Name and version are checked first, so when several arguments are bad, the name or
		// version error is the one reported.
		super(serviceName, serviceVersion);
		
		if (xmlPayload == null) {
			
			throw new IllegalArgumentException("XML is null.");
		}
		// Only the empty string is rejected; whitespace-only XML passes, and the content is not
		// parsed here.
		if (xmlPayload.length() == 0) {
			
			throw new IllegalArgumentException("XML is empty.");
		}
		this.xmlPayload = xmlPayload;
	}

	
	
	// ***** Öffentliche Methoden ********************************************
	
	/** @see ServiceAnswer#getPayload() */
	public String getPayload() {
		return xmlPayload;
	}

	/**
	 * Setzt das Java-Package zu dem die Schema/WSDL-Definition zur Signatur des
	 * benutzten Dienstes gehört. Es dient als Anhaltpunkt für den ServiceClient
	 * um die XML-Daten ohne Vorwissen in verschachtelte Java-Objekt-Baüme
	 * umzuwandeln.
	 * 
	 * @param javaPackage Java-Package passend zur Schema/WSDL-Definition.
	 */
	public void setJavaPackage(String javaPackage) {

		// Overridden only to make the protected base setter public for XML requests; the value is
		// stored unchanged.
		super.setJavaPackage(javaPackage);
	}

}
