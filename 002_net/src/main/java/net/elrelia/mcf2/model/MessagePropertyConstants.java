package net.elrelia.mcf2.model;

/**
 * Constants related to message properties.
 * 
 * 
 */
public abstract class MessagePropertyConstants {

    public static final String SERVICE_NAME = "SBUS_Servicename";

    public static final String SERVICE_NAME_ORIG = "SBUS_Orig_Servicename";

    public static final String SERVICE_VERSION = "SBUS_Serviceversion";

    public static final String SERVICE_ORIGINATOR = "SBUS_Serviceoriginator";

    public static final String SERVICE_JAVA_PACKAGE = "SBUS_JaxbJavaPackage";

    public static final String MCF_VERSION = "MCF_Version";

    public static final String SBUS_EVENT_TO = "SBUS_EventTo";

    public static final String SBUS_RESPONSE = "SBUS_Response";

    public static final String SBUS_RESPONSE_TRUE = "true";

    /**
     * not all MCF versions set this property by themself. Only use this property for displaying in the frontend. Check
     * SBUS_SOAP property for logics
     */
    public static final String SBUS_ENDPOINT = "SBUS_Endpunkt";

    public static final String SBUS_ASYNC_REQUEST = "SBUS_AsyncRequest";

    public static final String SBUS_ASYNC_REQUEST_TRUE = "true";

    /**
     * ID to send response to (applies for async requests received via a non-SOAP interface)
     */
    public static final String SBUS_JMS_REPLY_TO = "SBUS_JMSReplyTo";

    /**
     * indicates that a response has already been sent back to a non-SOAP client
     */
    public static final String SBUS_DIRECT_REPLIED = "SBUS_DirectReplied";

    public static final String SBUS_FATAL_ERROR_CODE = "SBUS_FatalErrorCode";

    public static final String SBUS_ADDITIONAL_INFO = "SBUS_Additional_Info";

    public static final String JMSX_DELIVERY_COUNT = "JMSXDeliveryCount";

    /**
     * JMS-message TTL distributing bus internal messages. The value is a long - generated off
     * System.currentTimeMillis() plus the TTL in ms, that is absolute time when the message should be removed from the
     * queue.
     */
    public static final String SBUS_TIMETOLIVE = "SBUS_TIMETOLIVE";

    public static final String SBUS_REQUEUE_INFO = "SBUS_RequeueInfo";

    public static final String SBUS_REQUEUE_COUNT = "SBUS_RequeueCount";

    public static final String SOAPJMS_TARGET_SERVICE = "SOAPJMS_targetService";

    /**
     * Property for setting if request was originated at the SOAP Frontend.
     */
    public static final String SBUS_SOAP = "SBUS_SOAP";

    /**
     * Property value for setting if request was originated at the SOAP Frontend.
     */
    public static final String SBUS_SOAP_TRUE = "true";

    public static final String SBUS_CORRELATION_ID = "SBUS_CorrelationID";

    public static final String SBUS_TSTAMP_1 = "SBUS_TSTAMP_1";

    public static final String SBUS_TSTAMP_2 = "SBUS_TSTAMP_2";

    public static final String SBUS_AUTH_USER = "SBUS_AUTH_USER";

    public static final String SBUS_AUTH_NONCE = "SBUS_AUTH_NONCE";

    public static final String SBUS_AUTH_TIMESTAMP = "SBUS_AUTH_TIMESTAMP";

    public static final String SBUS_AUTH_DIGEST = "SBUS_AUTH_DIGEST";

    public static final String SBUS_ONEWAY_REQUEST = "SBUS_OneWayRequest";

    public static final String SBUS_ONEWAY_REQUEST_TRUE = "true";

}
