/*
 * Spring WS endpoint interceptor that writes the payload of incoming requests, outgoing responses
 * and faults to the debug log. Each handler checks its flag and isLogEnabled, gets the payload
 * Source from getSource, renders it with DocumentUtils.convertSource and passes the labelled text
 * to logMessage. An Exception along that path is caught and only reported at debug level, and each
 * handler returns true, so the endpoint is still invoked and its reply still sent.
 */
package com.ixvoza.mcf2.ws.interceptor;

import com.ixvoza.mcf2.ws.utils.DocumentUtils;

import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.xml.transform.TransformerObjectSupport;

public class PayloadLoggingEndpointInterceptor extends TransformerObjectSupport implements EndpointInterceptor
{
    private static final Log log = LogFactory.getLog(PayloadLoggingEndpointInterceptor.class);
    /**
     * The three flags default to true, so every phase is logged once debug is on, until a setter
     * disables one.
     */
    private boolean logRequest = true;
    private boolean logResponse = true;
    private boolean logFault = true;

    /**
     * Indicate whether the request message should be logged.
     * <p>
     * Default is <code>true</code>.
     */
    public void setLogRequest(boolean logRequest)
    {
        this.logRequest = logRequest;
    }

    /**
     * Indicate whether the response message should be logged.
     * <p>
     * Default is <code>true</code>.
     */
    public void setLogResponse(boolean logResponse)
    {
        this.logResponse = logResponse;
    }

    /**
     * Indicate whether the fault message should be logged.
     * <p>
     * Default is <code>true</code>.
     */
    public void setLogFault(boolean logFault)
    {
        this.logFault = logFault;
    }

    public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception
    {
        // If the flag or isLogEnabled is false, the payload is neither read nor converted.
        if (logRequest && isLogEnabled())
        {
            try
            {
                logMessage("\nRequest:\n"
                        + DocumentUtils.convertSource((getSource(messageContext.getRequest()))));
            }
            catch (Exception ex)
            {
                // A failed read, conversion or logMessage call is swallowed here and reported only
                // when debug is enabled for this class's logger.
                if (log.isDebugEnabled())
                {
                    log.debug("log source failed", ex);
                }
            }
        }
        // Returning true lets Spring WS continue the chain and invoke the endpoint.
        return true;
    }

    public boolean handleResponse(MessageContext messageContext, Object endpoint) throws Exception
    {
        if (logResponse && isLogEnabled())
        {
            try
            {
                logMessage("\nResponse:\n"
                        + DocumentUtils.convertSource((getSource(messageContext.getResponse()))));
            }
            catch (Exception ex)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("log source failed", ex);
                }
            }
        }
        return true;
    }

    public boolean handleFault(MessageContext messageContext, Object endpoint) throws Exception
    {
        if (logFault && isLogEnabled())
        {
            try
            {
                // A fault is held as the context's response, so getResponse supplies its payload.
                logMessage("\nFault:\n"
                        + DocumentUtils.convertSource((getSource(messageContext.getResponse()))));
            }
            catch (Exception ex)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("log source failed", ex);
                }
            }
        }
        return true;
    }

    protected Source getSource(WebServiceMessage message)
    {
        // With a null message this throws NullPointerException, which the calling handler catches.
        return message.getPayloadSource();
    }

    /** Writes the given message to the Commons log. Can be overridden in subclasses. */
    protected void logMessage(String message)
    {
        // Logs at debug, the level isLogEnabled checks by default.
        log.debug(message);
    }

    /** Indicates whether logging is enabled. Can be overridden in subclasses. */
    protected boolean isLogEnabled()
    {
        // Checks the logger named after this class, so debug must be enabled for that category.
        return log.isDebugEnabled();
    }
}
