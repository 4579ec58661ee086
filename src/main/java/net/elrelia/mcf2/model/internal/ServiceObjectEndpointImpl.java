package net.elrelia.mcf2.model.internal;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.ServiceEvent;
import net.elrelia.mcf2.model.ServiceEventTemplate;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.model.impl.ServiceEventJaxb;
import net.elrelia.mcf2.model.impl.ServiceEventXml;
import net.elrelia.mcf2.model.impl.ServiceResponseJaxb;
import net.elrelia.mcf2.model.impl.ServiceResponseXml;
import net.elrelia.mcf2.util.JmsUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * Implementiert ein Service-Objekt, das zur Durchführung
 * von Dienst-Aufrufen verwendet wird, die die Abwicklung eines Dienstes
 * seitens des Serviceerbringers darstellen.
 * <p>
 * Instanzen dieser Klasse benötigen immer eine TextMessage, in der der Aufruf
 * enthalten ist. Aus ihr werden Antworten (ServiceResponse) und Ereignisse
 * (ServiceEvent) abgeleitet.
 * </p>
 * <p>
 * Die Lebenszeit einer Antwort wird aus der eingehenden Nachricht berechnet.
 * </p>
 */
public abstract class ServiceObjectEndpointImpl<T> 
	extends ServiceObjectBase<T> implements ServiceObjectEndpoint<T> {

	// ***** Konstanten ******************************************************

	/** UID */
	private static final long serialVersionUID = 2825301853197211440L;


	private static final Log log = 
		LogFactory.getLog(ServiceObjectEndpointImpl.class);


	// ***** Member **********************************************************

    /** JAXB-Payload der eingehenden Nachricht (nicht serialisiert). */
	private transient JAXBElement<?> jaxbPayload;

	/** XML-Payload */
	private String xmlPayload;

	/** Schema, dass für die JAXBCollection aktuell genutzt wird. */
	private String schema;


	// ***** Member **********************************************************

	/** JMS-Message-ID der eingehenden Nachricht. */
	private String messageID;
	
	/**
	 * Transient, so it is null after deserialization; the methods that read it then throw
	 * IllegalStateException or pass null on.
	 */
	private transient TextMessage incomingMessage;

	// ***** Konstruktoren ***************************************************

	/**
	 * Erzeugt ein Serviceobjekt auf Basis der eingehenden Nachricht.
	 * Dadurch bedingt darf es nur Server seitig verwendet werden.
	 *  
	 * @param incomingMessage eingehende JMS-TextMessage.
	 * @throws IllegalArgumentException wenn 'incomingMessage' <b>null</b> ist
	 * oder keinen Inhalt hat.
	 * @throws JMSException wenn beim Lesen der Nachricht ein Fehler auftritt.
	 */
	protected ServiceObjectEndpointImpl(TextMessage incomingMessage) throws JMSException {

		///////////////////////////////////////////////
		//
		// standard Überprüfungen durchführen
		//
		///////////////////////////////////////////////
		if (incomingMessage == null)
			throw new IllegalArgumentException("IncomingMessage is null.");

		// A null or empty text body is rejected before any field is set, so xmlPayload is never
		// null or empty after construction.
		if ( (incomingMessage.getText()==null) || (incomingMessage.getText().length()==0) )
			throw new IllegalArgumentException("IncomingMessage has no content.");
	    
	    // Stored so later calls can read message properties and compute the response time to live.
	    this.incomingMessage = incomingMessage;

        xmlPayload = incomingMessage.getText();

		messageID = incomingMessage.getJMSMessageID();

		// JMSCorrelationID übernehmen, sonst die MessageID verwenden
		String correlationID = incomingMessage.getJMSCorrelationID();

		// Blank or whitespace-only correlation IDs count as missing, because hasText requires a
		// non-whitespace character.
		if (StringUtils.hasText(correlationID)) {

			setCorrelationID(correlationID);
		}
		else {

			// The message ID becomes the correlation ID and is also written back onto the incoming
			// message, so both agree on one ID.
			correlationID = messageID;
			setCorrelationID(correlationID);
			incomingMessage.setJMSCorrelationID(correlationID);
		}

		// priority requested			
		setPriority(incomingMessage.getJMSPriority());

		// expiration-time requested
		setExpiration(incomingMessage.getJMSExpiration());

		// Werte aus den JMS-Properties initialisieren.
		setServiceName(incomingMessage.getStringProperty(MessagePropertyConstants.SERVICE_NAME));

		// getStringProperty returns null for an absent property, so name, version and eventTo may
		// each end up null.
		setServiceVersion(incomingMessage.getStringProperty(MessagePropertyConstants.SERVICE_VERSION));
		
		setEventTo(incomingMessage.getStringProperty(MessagePropertyConstants.SBUS_EVENT_TO));
	}


	/**
	 * Erzeugt ein Serviceobjekt auf Basis der eingehenden Nachricht und der
	 * daraus gewonnenen JAXB-Payload.
	 * 
	 * @param incomingRequestMessage eingehende JMS-TextMessage.
	 * @param jaxbPayload JAXB-Payload (Pflicht).
	 * @throws IllegalArgumentException wenn parameter null sind.
	 * @throws JMSException wenn beim Lesen der Nachricht ein Fehler auftritt.
	 */
	protected ServiceObjectEndpointImpl(TextMessage incomingRequestMessage, JAXBElement<?> jaxbPayload) 
	throws JMSException {

		// All message checks run first, so a bad message is reported before a null payload is.
		this(incomingRequestMessage);

		if (jaxbPayload == null)
			throw new IllegalArgumentException("JAXB-Payload is null.");
		
		this.jaxbPayload = jaxbPayload;
	}


	// ***** Öffentliche Methoden ********************************************

	public ServiceResponse<JAXBElement<?>> createResponse(
            JAXBElement<?> answer) {
	    // Schema and Java package are copied from this object; the time to live is derived from
	    // the incoming message.
	    ServiceResponse<JAXBElement<?>> response = new ServiceResponseJaxb(answer);
	    response.setSchema(getSchema());
	    response.setJavaPackage(getJavaPackage());
        long ttl = JmsUtils.calcTimeToLiveWithAddition(incomingMessage);
        response.setTimeToLive(ttl);
	    return response;
        }
	
	/**
	 * Erzeugt eine Antwort für den ServiceClient.
	 *  
	 * @param serviceName Name des Dienstes.
	 * @param serviceVersion Version des Dienstes.
	 * @param xml XML-Payload.
	 * @return Antwort für den ServiceClient.
	 */
	public ServiceResponse<String> createResponse(String serviceName, String serviceVersion, String xml) {
	    ServiceResponse<String> response = new ServiceResponseXml(serviceName, serviceVersion, xml);
        response.setSchema(getSchema());
        response.setJavaPackage(getJavaPackage());
        long ttl = JmsUtils.calcTimeToLiveWithAddition(incomingMessage);
        response.setTimeToLive(ttl);
        return response;
        }
	
	
	/**
	 * Erstellt ein Template um ein spätere Ereignis für einen Empfänger
	 * zu erstellen.
	 * 
	 * @return Ereignis-Template.
	 */
	public ServiceEventTemplate createEventTemplate() {
		
		// The template keeps a reference to this object rather than copying its values.
		return new ServiceEventTemplateImpl(this);
	}
	
	/**
	 * Erzeugt ein Ereignis für einen Dienstnehmer mit JAXB-Payload.
	 *  
	 * @param payload JAXB-Payload.
	 * @return Ereignis mit Korrelations-ID und EventTo dieses Objekts.
	 */
	public ServiceEvent<JAXBElement<?>> createEvent(JAXBElement<?> payload) {
	    // Events carry this object's correlation ID and eventTo; unlike responses, no time to live
	    // is set here.
	    ServiceEventJaxb event = new ServiceEventJaxb(payload);
	    event.setSchema(getSchema());
	    event.setJavaPackage(getJavaPackage());
	    event.setCorrelationID(getCorrelationID());
	    event.setEventTo(getEventTo());
	    return event;
        }
	
    /**
     * Erzeugt ein Ereignis für einen Dienstnehmer.
     * 
     * @param serviceName Name des Dienstes.
     * @param serviceVersion Version des Dienstes.
     * @param xml XML-Payload.
     * @return Ereignis mit Korrelations-ID und EventTo dieses Objekts.
     */
	public ServiceEvent<String> createEvent(String serviceName, String serviceVersion, String xml) {
	    ServiceEventXml event = new ServiceEventXml(serviceName, serviceVersion, xml);
        event.setSchema(getSchema());
        event.setJavaPackage(getJavaPackage());
        event.setCorrelationID(getCorrelationID());
        event.setEventTo(getEventTo());
        return event;
        }

    public JAXBElement<?> getJaxb() {
        // Throws when the object was built without a JAXB payload, or after deserialization, since
        // the field is transient.
        if (jaxbPayload == null)
            throw new IllegalStateException("No JAXB-Payload available.");
        return jaxbPayload;
        }

    public String getXml() {
        
        return xmlPayload;
        }

	/**
	 * @return JMS-Message-ID der eingehenden Nachricht.
	 */
	public String getMessageID() {

		return messageID;
	}
	
	/** @see net.elrelia.mcf2.model.ServiceObjectEndpoint#getMessageProperty(java.lang.String) */
	public String getMessageProperty(String name) throws IllegalStateException {
		
        // The constructors reject a null message, so this only happens after deserialization.
        if (incomingMessage == null) {
            
            throw new IllegalStateException("No IncomingMessage available.");
        }
        try {
            return incomingMessage.getStringProperty(name);
        }
        catch (JMSException ex) {
            
            // A read failure is logged and yields null, exactly like a missing property, so
            // callers cannot tell the two apart. The stack trace is logged only in debug mode.
            if (log.isDebugEnabled())
                log.warn("Can not read property " + name + " from message", ex);
            else
                log.warn("Can not read property " + name + " from message: " + ex);
        }
        return null;
	}

/**
 * @return Schema, das aktuell für die JaxbCollection genutzt wird.
 */
public String getSchema() {
	return schema;
}

/**
 * Setzt das Schema, das für die JAXB-Collection aktuell verwendet wird.
 * 
 * @param schema Schema.
 */
public void setSchema(String schema) {
	this.schema = schema;
}

	/**
	 * Setzt das Java-Package zu dem die Schema/WSDL-Definition zur Signatur des 
	 * benutzten Dienstes gehört. Es dient als Anhaltpunkt für den ServiceClient
	 * um die XML-Daten ohne Vorwissen in verschachtelte Java-Objekt-Bäume
	 * umzuwandeln.
	 * 
	 * @param javaPackage Java-Package passend zur Schema/WSDL-Definition.
	 */
	public void setJavaPackage(String javaPackage) {

		super.setJavaPackage(javaPackage);
	}

    public Message getIncomingMessage() {
        if (incomingMessage == null)
            throw new IllegalStateException("No IncomingMessage available.");
        return incomingMessage;
        }

}
