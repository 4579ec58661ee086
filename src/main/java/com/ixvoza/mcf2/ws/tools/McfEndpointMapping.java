/*
 * Routes incoming SOAP messages to operation adapters keyed by SOAP action. At construction, each
 * GenericSoapOperation bean must carry a SoapEndpoint annotation and gets its own validating
 * Jaxb2Marshaller. It is wrapped in one SoapEndpointAdapter that is registered under each of its
 * actions. Secure endpoints require a security manager holding auth configuration for every
 * action. getEndpointInternal derives the action through getSoapAction, falls back for Response
 * messages to a key built from the service name, and on a miss asks the optional
 * SoapFallbackRegistry for a per-request adapter.
 */
package com.ixvoza.mcf2.ws.tools;

import com.ixvoza.mcf2.ws.model.SchemaConfig;
import com.ixvoza.mcf2.ws.model.internal.SoapFallbackRegistry;
import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.service.GenericSoapOperation;
import com.ixvoza.mcf2.ws.service.SoapEndpoint;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceEditor;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.util.StringUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.server.endpoint.mapping.AbstractEndpointMapping;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;

/**
 * Mapping customization according to SOAP action
 */
public class McfEndpointMapping extends AbstractEndpointMapping {
	/** logger */
	private static final Log log = LogFactory.getLog(McfEndpointMapping.class);

	/**
	 * Action-to-adapter registry, filled only by the constructor. An action declared by two
	 * operations maps to whichever operation was registered last.
	 */
	private Map<String, SoapEndpointAdapter> endpoints = new HashMap<String, SoapEndpointAdapter>();

	@Autowired(required = false)
	private SoapFallbackRegistry soapFallbackRegistry;
	
	/**
	 * Null unless passed to the constructor; it is handed to every adapter, including fallback
	 * ones.
	 */
	private WsSecurityManager securityManager;

	/**
	 * Constructor
	 */
	public McfEndpointMapping() {
		// With this constructor the registry stays empty, so every lookup depends on the fallback
		// registry.
		log.info("McfEndpointMapping: No SOAP operation configured");
	}

	/** constructor */
	@Autowired(required = false)
	public McfEndpointMapping(List<GenericSoapOperation> operations) {
		// Delegates with no security manager, so any endpoint marked secure makes construction
		// fail.
		this(operations, null);
	}
	
	/**
	 * Constructor
	 */
	@Autowired(required = false)
	public McfEndpointMapping(List<GenericSoapOperation> operations, WsSecurityManager securityManager) {
		this.securityManager = securityManager;
		log.info("McfEndpointMapping: Found " + operations.size() + " SOAP actions");
		for (GenericSoapOperation o : operations) {
			// getAnnotation also finds an annotation declared on a superclass, because
			// SoapEndpoint is @Inherited.
			SoapEndpoint se = o.getClass().getAnnotation(SoapEndpoint.class);

			if (se == null) {
				log.error("SoapEndpoint has no SoapEndpoint annotation");
				throw new IllegalArgumentException("SoapEndpoint has no SoapEndpoint annotation");
			}

			if (!StringUtils.hasText(se.context())) {
				log.error("@SoapEndpoint context must not be empty or null (" + o + ")");
				throw new IllegalArgumentException(
						"@SoapEndpoint context must not be empty or null (" + o + ")");
			}

			Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
			marshaller.setContextPath(se.context());

			String schemaName = se.schema();
			// Schema resolution order is the annotation's schema first, then
			// SchemaConfig.getSchema() when the operation implements it. With neither, the
			// marshaller validates nothing.
			if (!StringUtils.hasText(schemaName) && o instanceof SchemaConfig) {
				schemaName = ((SchemaConfig) o).getSchema();
			}

			if (StringUtils.hasText(schemaName)) {
				// ResourceEditor turns the location string into a Spring Resource, so a classpath:
				// prefixed path resolves against the classpath.
				ResourceEditor e = new ResourceEditor();
				e.setAsText(schemaName);
				marshaller.setSchema((Resource) e.getValue());
			} else {
				log.warn("empty schema (validation disabled): " + o);
			}

			try {
				// Builds the JAXB context from the context path and loads the schema. Any failure
				// aborts construction with a RuntimeException.
				marshaller.afterPropertiesSet();
			} catch (Exception ex) {
				log.error("failed to create Jaxb2Marshaller: " + ex, ex);
				throw new RuntimeException("failed to create Jaxb2Marshaller", ex);
			}

			// One adapter instance serves every action of this operation.
			SoapEndpointAdapter endpointAdapter = new SoapEndpointAdapter(marshaller, o);

			String[] soapActions = se.soapAction();
			if (soapActions == null) {
				log.error("@SoapEndpoint soapAction must not be null");
				throw new IllegalArgumentException("@SoapEndpoint soapAction must not be null");
			}
			if (soapActions.length == 0) {
				log.error("@SoapEndpoint soapAction must not be empty");
				throw new IllegalArgumentException("@SoapEndpoint soapAction must not be empty");
			}

			for (int i = 0; i < soapActions.length; i++) {
				log.info("registering SOAP action: " + soapActions[i] + " (with " + o + ")");
				this.endpoints.put(soapActions[i], endpointAdapter);
			}

			// The security manager is set on each adapter even when secure is false, and null is
			// accepted here.
			endpointAdapter.setSecurityManager(securityManager);
			
			// This check runs after registration, but a failure throws out of the constructor, so
			// the mapping is never created.
			if (se.secure()) {
				if (securityManager==null) {
					log.error("@SoapEndpoint demands security but no SecurityManager available");
					throw new IllegalArgumentException("@SoapEndpoint demands security but no SecurityManager available");
				}
				
				for (int i = 0; i < soapActions.length; i++) {
					String action = soapActions[i];
					if (!securityManager.containsAuthConfig(action)) {
						log.error("@SoapEndpoint demands security but no AuthConfig found for action for "+action);
						throw new IllegalArgumentException("@SoapEndpoint demands security but no AuthConfig found for "+action);
					}
				}
			}
		}
	}

	/**
	 * Optionally injects every EndpointInterceptor bean, so they are applied to the endpoints this
	 * mapping returns.
	 */
	@Autowired(required = false)
	public void setInterceptorsAutowire(EndpointInterceptor[] interceptors) {
		super.setInterceptors(interceptors);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object getEndpointInternal(MessageContext messageContext) throws Exception {
		SoapMessage request = (SoapMessage) messageContext.getRequest();
		String soapAction = getSoapAction(request);

		// for response messages SOAP action sent by SB may be missing
		if (!StringUtils.hasText(soapAction) && request instanceof SaajSoapMessage) {
			SOAPMessage saajSoapMessage = ((SaajSoapMessage) request).getSaajMessage();
			MimeHeaders mimeHeaders = saajSoapMessage.getMimeHeaders();

			String[] headers = mimeHeaders.getHeader("JMSType");
			if (headers != null && headers.length == 1) {
				String jmstype = headers[0];
				if (MessageType.Response.toString().equals(jmstype)) {
					headers = mimeHeaders.getHeader(MessagePropertyConstants.SERVICE_NAME);
					if (headers != null && headers.length == 1) {
						// Example: a Response with SERVICE_NAME /Svc/op is looked up as
						// response~/Svc/op, so response handlers must be registered under that
						// prefixed key.
						soapAction = "response~" + headers[0];
						log.debug("SOAP action (Response SERVICE_NAME fallback): " + soapAction);
					}
				}
			}
		}

		SoapEndpointAdapter endpoint = this.endpoints.get(soapAction);

		if (endpoint == null) {
			if (soapFallbackRegistry != null) {
				// Fallback adapters are built per request and never added to the registry. An
				// IllegalArgumentException from the adapter constructor is logged and leaves the
				// endpoint null.
				GenericSoapOperation o = soapFallbackRegistry.getSoapOperation(soapAction);
				Marshaller marshaller = soapFallbackRegistry.getMarshaller(soapAction);

				try {
					endpoint = new SoapEndpointAdapter(marshaller, o);
					endpoint.setSecurityManager(securityManager);
				} catch (IllegalArgumentException ex) {
					log.warn("fallback registry failed", ex);
				}
			}

			if (endpoint == null) {
				if (StringUtils.hasText(soapAction)) {
					log.info("No configured endpoint found for SOAP action: \"" + soapAction + "\"");
				} else {
					log.info("No configured endpoint found for SOAP action: \"" + soapAction
							+ "\" (empty string)");
				}
				showRegisteredSoapActions();
			}
		}

		// Null tells AbstractEndpointMapping that this mapping has no endpoint for the message.
		return endpoint;
	}

	/**
	 * Display registered SOAP actions
	 */
	protected void showRegisteredSoapActions() {
		Collection<String> c = this.endpoints.keySet();
		if (c != null) {
			int size = c.size();
			if (size == 0) {
				log.warn("NO registered SOAP action found");
			} else if (log.isDebugEnabled()) {
				log.debug("SOAP registry contains " + size + " SOAP actions");
			}

			// Individual actions are listed only at debug level, while an empty registry always
			// produces a warning.
			if (log.isDebugEnabled()) {
				for (String sa : c) {
					log.debug("registered SOAP action: " + sa);
				}
			}
		} else {
			log.warn("SOAP actions registry entry list is NULL");
		}
	}

	/**
	 * Distinguish SOAP action from SOAP message
	 * 
	 * @param soapMessage
	 * @return SOAP action
	 */
	public static String getSoapAction(SoapMessage soapMessage) {
		String soapAction = soapMessage.getSoapAction();
		log.debug("SOAP action (action): " + soapAction);

		/* If the returned SOAP action is quoted, they are removed */
		if (soapAction != null) {
			// All double quotes are removed, not just the surrounding ones, so "/Svc/op" becomes
			// /Svc/op.
			soapAction = soapAction.replace("\"", "");
		}

		if (!StringUtils.hasText(soapAction) && soapMessage instanceof SaajSoapMessage) {
			SOAPMessage saajSoapMessage = ((SaajSoapMessage) soapMessage).getSaajMessage();
			MimeHeaders mimeHeaders = saajSoapMessage.getMimeHeaders();

			// The SOAPAction MIME header is used only when the message's own action is blank and
			// the header has exactly one value.
			String[] headers = mimeHeaders.getHeader("SOAPAction");
			if (headers != null && headers.length == 1) {
				soapAction = headers[0];
				log.debug("SOAP action (SOAPJMS_soapAction fallback): " + soapAction);
			}
		}

		/*
		 * If the returned SOAP action is quoted, they are removed
		 * This is done also for the action taken from the "SOAPAction" header
		 */
		if (soapAction != null) {
			soapAction = soapAction.replace("\"", "");
		}

		return soapAction;
	}
}
