package net.elrelia.mcf2.model;

/**
 * Defines the various Message Properties.
 */
public abstract class MessagePropertyConstants {

	/** Name of the service with which the MessageType is associated */
	public static final String SERVICE_NAME =  "SBUS_Servicename";
	/** Name of the service with which the MessageType is associated */
	public static final String SERVICE_NAME_ORIG =  "SBUS_Orig_Servicename";
	/** Version of the service with which the MessageType is associated */
	public static final String SERVICE_VERSION_ORIG =  "SBUS_Orig_Serviceversion";

	/** Version of the service with which the MessageType is associated */
	public static final String SERVICE_VERSION =  "SBUS_Serviceversion";
	public static final String SERVICE_ORIGINATOR = "SBUS_Serviceoriginator";
	/** Name of the Java package which holds the JAXB model for this service and version */
	public static final String SERVICE_JAVA_PACKAGE =  "SBUS_JaxbJavaPackage";
	/** MCF-Version */
	public static final String MCF_VERSION =  "MCF_Version";

	/** Target for an event, which is implemented via send */
	public static final String SBUS_EVENT_TO =  "SBUS_EventTo";
	/** Flag to indicate that a Respond is expected for a send. */
	public static final String SBUS_RESPONSE =  "SBUS_Response";
	/** Value when an immediate answer is wanted. */
	public static final String SBUS_RESPONSE_TRUE =  "true";

	/** to Whom should the response be addressed */
	public static final String SBUS_ENDPOINT =  "SBUS_Endpunkt";

	/**
	 * Set this to SBUS_ASYNC_REQUEST_TRUE, the literal string "true", to request asynchronous
	 * handling.
	 */
	public static final String SBUS_ASYNC_REQUEST =  "SBUS_AsyncRequest";
	/** Value, wenn Asynchron behandlung erwünscht */
	public static final String SBUS_ASYNC_REQUEST_TRUE =  "true";

	/** URI to which the response to a particular request should be sent. */
	public static final String SBUS_JMS_REPLY_TO =  "SBUS_JMSReplyTo";

	/** vom Endpunktmanager gesetzt, wenn die Answer bereits zurückgeliefert wurde */
	public static final String SBUS_DIRECT_REPLIED = "SBUS_DirectReplied";

	public static final String SBUS_FATAL_ERROR_CODE = "SBUS_FatalErrorCode";
	public static final String SBUS_ADDITIONAL_INFO = "SBUS_Additional_Info";
	
	/** Property for storing the JMSXDeliveryCount in the servicerequest // send forward */
	public static final String JMSX_DELIVERY_COUNT = "JMSXDeliveryCount";
	/** Property for storing the jmsDeliveryMode in the servicerequest // send forward */
	public static final String MCF_JMS_DELIVERY_MODE = "MCF_JMSDeliveryMode";
	/** lifetime for message in ms - 0 means forever*/
	public static final String SBUS_TIMETOLIVE = "SBUS_TIMETOLIVE";
	
	/**
	 * Additional Information about a requeue reason
	 */
	public static final String SBUS_REQUEUE_INFO = "SBUS_RequeueInfo";
	/**
	 * Counter about requeue tries
	 */
	public static final String SBUS_REQUEUE_COUNT = "SBUS_RequeueCount";

	/** Name des Endpunkts an den der SOAP-eingehen Service weitergeleitet wird
	 * vom Endpunktmanager gesetzt */
	public static final String SOAPJMS_TARGET_SERVICE = "SOAPJMS_targetService";
	
	/**
	 * JMS-Anfrage ist SOAPJMS-Request
	 */
	public static final String SBUS_SOAP = "SBUS_SOAP";

	/**
	 * Property value for setting if request was originated at the SOAP Frontend.
	 */
	public static final String SBUS_SOAP_TRUE = "true";

	/**
	 * Contains the original CorrelationID used for the WebServiceResponse execution.
	 */
	public static final String SBUS_CORRELATION_ID = "SBUS_CorrelationID";

	/**
	 * Time needed by the requestHandler (process + dispatch)
	 */
	public static final String SBUS_TSTAMP_1 = "SBUS_TSTAMP_1";
	/**
	 * Time needed by the endpointManager (move from in to out queue and process)
	 */
	public static final String SBUS_TSTAMP_2 = "SBUS_TSTAMP_2";

	/**
	 * These four names and SBUS_TIMETOLIVE are upper case, unlike the other SBUS_ names. JMS
	 * property names are case-sensitive, so they must be used exactly as written.
	 */
	public static final String SBUS_AUTH_USER = "SBUS_AUTH_USER";
	public static final String SBUS_AUTH_NONCE = "SBUS_AUTH_NONCE";
	public static final String SBUS_AUTH_TIMESTAMP = "SBUS_AUTH_TIMESTAMP";
	public static final String SBUS_AUTH_DIGEST = "SBUS_AUTH_DIGEST";
	
	/**
	 * Its value SBUS_ONEWAY_REQUEST_TRUE is the string "true", like the other *_TRUE constants.
	 */
	public static final String SBUS_ONEWAY_REQUEST =  "SBUS_OneWayRequest";
	public static final String SBUS_ONEWAY_REQUEST_TRUE =  "true";

}
