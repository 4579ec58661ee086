/*
 * Holds shared string constants: the SBUS schema resource path, the matching Java package name,
 * and the MDC key for the message sequence number. The class is abstract, so it cannot be
 * instantiated.
 */
package net.elrelia.mcf2.model;

/**
 * MCF2 constants.
 * 
 */
public abstract class MCFConstants {

    public static final String SBUS_SCHEMA = "schema/EPSM-SBUS-001.xsd";

    public static final String SBUS_PACKAGE = "net.elrelia.sbus.epsm_sbus_001";

    public static final String MDC_MSG_SEQ_NO = "MSG_SEQ_NO";

}
