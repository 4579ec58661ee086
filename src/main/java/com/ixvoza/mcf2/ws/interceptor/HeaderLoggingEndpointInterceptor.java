/*
 * Spring WS endpoint interceptor that writes the SOAP header of incoming requests, outgoing
 * responses and faults to the debug log. Each handler checks its own flag and isLogEnabled, pulls
 * the header Source with getHeaderSource, renders it with DocumentUtils.convertSource and passes
 * the labelled text to logMessage. An Exception during this is caught and only reported at debug
 * level, and each handler returns true, so the endpoint is still invoked and its reply still sent.
 */
package com.ixvoza.mcf2.ws.interceptor;

import com.ixvoza.mcf2.ws.utils.DocumentUtils;

import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.xml.transform.TransformerObjectSupport;

public class HeaderLoggingEndpointInterceptor extends TransformerObjectSupport implements EndpointInterceptor
{
    private static final Log log = LogFactory.getLog(HeaderLoggingEndpointInterceptor.class);
    /**
     * All three flags start as true, so every phase is logged once debug is on, until a setter
     * disables one.
     */
    private boolean logRequestHeader = true;
    private boolean logResponseHeader = true;
    private boolean logFaultHeader = true;

    /**
     * Indicate whether the request header should be logged.
     * <p>
     * Default is <code>true</code>.
     */
    public void setLogRequest(boolean logRequestHeader)
    {
        this.logRequestHeader = logRequestHeader;
    }

    /**
     * Indicate whether the response header should be logged.
     * <p>
     * Default is <code>true</code>.
     */
    public void setLogResponse(boolean logResponseHeader)
    {
        this.logResponseHeader = logResponseHeader;
    }

    /**
     * Indicate whether the fault header should be logged.
     * <p>
     * Default is <code>true</code>.
     */
    public void setLogFault(boolean logFaultHeader)
    {
        this.logFaultHeader = logFaultHeader;
    }

    public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception
    {
        // The flag is tested before isLogEnabled; if either is false the header is neither fetched
        // nor converted.
        if (logRequestHeader && isLogEnabled())
        {
            try
            {
                logMessage("\nRequestHeader:\n" + DocumentUtils.convertSource((getHeaderSource(messageContext
                        .getRequest()))));
            }
            catch (Exception ex)
            {
                // A failure in fetching, converting or logging is swallowed; it is reported only
                // when debug is on for this class's logger, regardless of any override of
                // isLogEnabled.
                if (log.isDebugEnabled())
                {
                    log.debug("log source failed", ex);
                }
            }
        }
        // Returning true lets Spring WS continue the chain and invoke the endpoint, even if
        // logging failed.
        return true;
    }

    public boolean handleResponse(MessageContext messageContext, Object endpoint) throws Exception
    {
        if (logResponseHeader && isLogEnabled())
        {
            try
            {
                // The response message exists only once the endpoint has produced one; a null
                // response leads getHeaderSource to return null.
                logMessage("\nResponseHeader:\n" + DocumentUtils.convertSource((getHeaderSource(messageContext
                        .getResponse()))));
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
        if (logFaultHeader && isLogEnabled())
        {
            try
            {
                // A fault is stored as the context's response, so getResponse is read here rather
                // than getRequest.
                logMessage("\nFaultHeader:\n" + DocumentUtils.convertSource((getHeaderSource(messageContext
                        .getResponse()))));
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

    /** Returns a {@link Source} that represents the header of the given message. */
    protected Source getHeaderSource(WebServiceMessage message)
    {
        // Returns null when the message is missing, is not a SoapMessage, or has no SOAP header.
        if (message != null)
        {
            if (message instanceof SoapMessage)
            {
                SoapMessage soapMessage = (SoapMessage) message;
                SoapHeader header = soapMessage.getSoapHeader();
                if (header == null)
                {
                    return null;
                }
                return header.getSource();
            }
        }
        return null;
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
