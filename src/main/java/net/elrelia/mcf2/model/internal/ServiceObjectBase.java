package net.elrelia.mcf2.model.internal;

import java.io.Serializable;

import net.elrelia.mcf2.model.ServiceRequest;

/**
 * Implementiert ein Service-Objekt, das zur Durchführung
 * von Dienst-Aufrufen verwendet wird. 
 * <p>
 * Die Default für Dienstaufrufe ist derzeit:<br>
 * <br>
 * Lebenserwartung der Nachricht auf 0 (unendlich)<br>
 * Priorität 4<br>
 * </p> 
 */
public abstract class ServiceObjectBase<T> implements Serializable, ServiceRequest<T> {

	// ***** Konstanten ******************************************************

	/** UID */
	private static final long serialVersionUID = 2825301853197211440L;

	// ***** Member **********************************************************

    /** 
     * Lebenserwartung 0 = ewig 
     */
    private long timeToLive = 0;

    /** 
     * Date and Time for Expiration 0 = no expire 
     */
    private long expiration; 
    
    /** 
     * JMS-Priority 0..9 = niedrig..hoch 
     */
    private int priority = 4; // Default = mitte. 
    
    /** 
     * Number of times the message was sent 
     */
    private long deliveryCount;
 
	/** 
	 * Zur Anforderung eindeutige Korrelations-ID. 
	 */
	private String correlationID;

	/** 
	 * Urheber des Dienstaufrufs.
	 */
	private String serviceOriginator;
	
	
	/**
	 * Dienstename 
	 */
	private String serviceName;
	
	
	/** 
	 * Versionsnummer des Servicedienstes 
	 */
	private String serviceVersion;

	/** Java-Package zu dem die Schema/WSDL-Definition zur Signatur des 
	 * benutzten Dienstes gehört */
	private String javaPackage;
	

	/**
	 * Die Warteschlange die auf die zugehörige Antwort wartet. 
	 */
	private String replyTo;

	/**
	 * Die Warteschlange die auf die zugehöriges Ereignis wartet.
	 */
	private String eventTo;
	
	/**
	 * From SBUS-Request
	 */
	private String sbusCorrelationID;
	
	
	// ***** Konstruktoren ***************************************************

    /** No args constructor for use in serialization */
	public ServiceObjectBase() {}

	/**
	 * Erzeugt ein Serviceobjekt das für Absetzen z.B. eines 
	 * Dienstaufrufs verwendet werden kann.
	 * 
	 * @param serviceName 			Angefragter Dienst
	 * @param serviceVersion 		Version des angefragten Diensts  
	 * 
	 * @throws IllegalArgumentException wenn 'serviceName' oder
	 * 			'serviceVersion' <b>null</b> oder leer ist.
	 */
	public ServiceObjectBase(
			String serviceName, String serviceVersion) throws IllegalArgumentException {
		
		// Null and empty strings are rejected; whitespace-only values pass.
		if (serviceName == null)
			throw new IllegalArgumentException("ServiceName is null.");
		
		if (serviceName.length() == 0)
			throw new IllegalArgumentException("ServiceName is empty.");
		
		
		if (serviceVersion == null)
			throw new IllegalArgumentException("ServiceVersion is null.");
		
		if (serviceVersion.length() == 0)
			throw new IllegalArgumentException("ServiceVersion is empty.");

		// The no-argument constructor and the setters skip these checks, so name and version can
		// still end up null or empty.
		this.serviceName = serviceName;
		this.serviceVersion = serviceVersion;
	}


	// ***** Öffentliche Methoden ********************************************

	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {

		// Stored as given; no null or uniqueness check is made.
		this.correlationID = correlationID;
	}
	
	public String getEventTo() {

		return this.eventTo;
	}
	
	public void setEventTo(String eventTo) {

		this.eventTo = eventTo;
	}

	public String getServiceOriginator() {
        return serviceOriginator;
    }
	
	/**
	 * ServiceRequestJaxb overrides this to always throw.
	 */
	public void setServiceOriginator(String serviceOriginator) {
		this.serviceOriginator = serviceOriginator;
	}

	/** 
	 * Gültigkeitsdauer des ServiceObjects in Millisekunden, 0 für endlos.
	 */
    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive_) throws IllegalArgumentException {
    	// 0 is allowed and means no expiry. A negative value throws and keeps the previous value.
    	if (timeToLive_<0) {
			throw new IllegalArgumentException("timeToLive must be 0 or greater.");
		}
    	else{
    		timeToLive = timeToLive_;
    	}
    }
    

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration_) {
        expiration = expiration_;
    }
    
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority_) throws IllegalArgumentException {

    	// Both bounds are inclusive, so 0 and 9 are accepted. An out-of-range value throws and
    	// leaves the previous value in place, initially 4.
    	if (priority_ < 0 || priority_ > 9) {
			
			throw new IllegalArgumentException("priority out of range: 0 <= priority <= 9");
		}
    	priority = priority_;
    }

	public String getReplyTo() {
        return replyTo;
    }

	public void setReplyTo(String replyTo_) {
    	replyTo = replyTo_;
	}

    public long getDeliveryCount() {
        return deliveryCount;
    }

    public void setDeliveryCount(long deliveryCount_) {
        // Not validated; any value, including a negative one, is stored as given.
        deliveryCount = deliveryCount_;
    }

	public String getServiceName() {
		return serviceName;
	}
	
	public void setServiceName(String sn) {
		serviceName = sn;
	}

	public String getServiceVersion() {
		return serviceVersion;
	}
	
	public void setServiceVersion(String sv) {
		serviceVersion = sv;
	}

	public String getJavaPackage() {

		return javaPackage;
	}

	/**
	 * Setzt das Java-Package zu dem die Schema/WSDL-Definition zur Signatur des 
	 * benutzten Dienstes gehört. Es dient als Anhaltpunkt für den ServiceClient
	 * um die XML-Daten ohne Vorwissen in verschachtelte Java-Objekt-Bäume
	 * umzuwandeln.
	 * 
	 * @param javaPackage Ausgangspunkt der hierarchischen Java-Package-Struktur
	 *            des Dienstes.
	 */
	protected void setJavaPackage(String javaPackage) {

		// Protected so each subclass decides whether to expose it. ServiceRequestXml makes it
		// public; ServiceRequestJaxb sets it only from its constructors.
		this.javaPackage = javaPackage;
	}
	
	/**
	 * Setzt die im SBUS-Request mitgelieferte korrelations-ID.
	 * 
	 * @param sbusCorrelationID Korrelations-ID
	 */
	public void setSbusCorrelationID(String sbusCorrelationID) {
		
		this.sbusCorrelationID = sbusCorrelationID;
	}
	
	/**
	 * @return liefert die im SBUS-Request mitgelieferte korrelations-ID
	 * @see #setSbusCorrelationID(String) 
	 */
	public String getSbusCorrelationID() {
		
		return sbusCorrelationID;
	}
}
