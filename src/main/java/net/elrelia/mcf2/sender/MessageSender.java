/*
 * Sends service requests and events to the configured outbound queue through the JMS template, or
 * through the SOAP template when one is configured. Sync requests either wait for a reply or fail
 * with a timeout, while the async, one-way and event methods return without waiting. Every request
 * method except sendEvent fills a blank reply-to with inQueueName before sending. The JMS sync
 * path first asks the shortcut handler whether the service can run in-process, and if so skips the
 * queue entirely. Collaborators and queue names are injected through setters, and ShortcutHandler
 * injects itself into every MessageSender bean it finds.
 */
package net.elrelia.mcf2.sender;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.tools.McfWebServiceTemplate;

import java.text.SimpleDateFormat;

import net.elrelia.mcf2.exception.internal.FatalServiceResponseException;
import net.elrelia.mcf2.exception.internal.TimeoutException;
import net.elrelia.mcf2.model.ServiceEvent;
import net.elrelia.mcf2.model.ServiceRequest;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.shortcut.ShortcutHandler;
import net.elrelia.mcf2.util.FatalResponseFactory;
import net.elrelia.mcf2.util.MCFJmsTemplate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.ws.soap.client.SoapFaultClientException;

public class MessageSender {
	private final static Log log = LogFactory.getLog(MessageSender.class);
	private MCFJmsTemplate jmsTemplate;
	private McfWebServiceTemplate mcfWebServiceTemplate;
	/**
	 * Timeout in milliseconds used by the overloads that take no timeout argument.
	 */
	private long defaultReceiveTimout = 5000;
	private String outQueueName;
	private String inQueueName;
	/**
	 * Stays null unless set; with null, every sync JMS request goes through the queue.
	 */
	private ShortcutHandler shortcutHandler;

	public <T extends ServiceResponse<?>> T sendSyncRequest(ServiceRequest<?> serviceRequest) throws TimeoutException,
		FatalServiceResponseException {
		return sendSyncRequest(serviceRequest, defaultReceiveTimout);
	}

	/**
	 * The result is cast unchecked to whatever response type the caller assigns it to.
	 */
	public <T extends ServiceResponse<?>> T sendSyncRequest(ServiceRequest<?> serviceRequest, long timeoutInMillis)
		throws TimeoutException, FatalServiceResponseException {
		// hasText is false for null, empty or whitespace-only values, so those get inQueueName;
		// this changes the caller's request object.
		if (!StringUtils.hasText(serviceRequest.getReplyTo())) {
			serviceRequest.setReplyTo(inQueueName);
		}
		// A local result is returned as-is, skipping the timing log, the timeout check and the
		// fatal-response check below.
		if (shortcutHandler != null && shortcutHandler.isLocalService(serviceRequest))
			return (T) shortcutHandler.executeService(serviceRequest);
		long sendTimeStart = System.currentTimeMillis();
		log.info("sendSyncRequest: correlationID = " + serviceRequest.getCorrelationID() + " to " + outQueueName
			+ " with timeout " + timeoutInMillis + " ms");
		// A null reply from the template is treated as a timeout.
		T response = (T) jmsTemplate.sendSync(outQueueName, serviceRequest, timeoutInMillis);
		long sendTimeEnd = System.currentTimeMillis();
		// Only used to print start and end times; for example, start 10:15:02,120 and end
		// 10:15:04,350 log an elapsed time of 2230 ms.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");
		if (response == null) {
			log.info("sendSyncRequest: timeout: correlationID = " + serviceRequest.getCorrelationID() + " "
				+ sdf.format(sendTimeStart) + " " + sdf.format(sendTimeEnd) + " " + (sendTimeEnd - sendTimeStart)
				+ " ms");
			throw new TimeoutException();
		}
		// A reply carrying the fatal service name is not returned; it is wrapped in the exception
		// so the caller can still inspect it.
		if (FatalResponseFactory.FATAL_SERVICE_RESPONSE_NAME.equals(response.getServiceName())) {
			log.info("sendSyncRequest: got fatal: correlationID = " + response.getCorrelationID() + " "
				+ sdf.format(sendTimeStart) + " " + sdf.format(sendTimeEnd) + " " + (sendTimeEnd - sendTimeStart)
				+ " ms");
			throw new FatalServiceResponseException(response);
		}
		log.info("sendSyncRequest: got response: correlationID = " + response.getCorrelationID() + " "
			+ sdf.format(sendTimeStart) + " " + sdf.format(sendTimeEnd) + " " + (sendTimeEnd - sendTimeStart) + " ms");
		return response;
	}

	public <TREQ, TRES> ServiceResponse<TRES> sendSyncSoapRequest(ServiceRequestSoap<TREQ> serviceRequest)
		throws TimeoutException {
		return sendSyncSoapRequest(serviceRequest, defaultReceiveTimout);
	}

	public <TREQ, TRES> ServiceResponse<TRES> sendSyncSoapRequest(ServiceRequestSoap<TREQ> serviceRequest,
		long timeoutInMillis) throws TimeoutException {
		// Both SOAP methods require the optional web service template and throw when it was not
		// injected.
		if (mcfWebServiceTemplate == null) {
			throw new UnsupportedOperationException("No webServiceTemplate configured");
		}
		if (!StringUtils.hasText(serviceRequest.getReplyTo())) {
			serviceRequest.setReplyTo(inQueueName);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");
		long sendTimeStart = System.currentTimeMillis();
		log.info("sendSyncSoapRequest to " + outQueueName + " with timeout " + timeoutInMillis + " ms");
		try {
			// Both queue names are passed to the template, which owns the send and the wait for
			// the reply.
			ServiceResponse<TRES> response = mcfWebServiceTemplate.sendAndReceive(serviceRequest, timeoutInMillis,
				outQueueName, inQueueName);
			long sendTimeEnd = System.currentTimeMillis();
			if (response == null) {
				log.info("sendSyncSoapRequest: timeout: correlationID = " + serviceRequest.getCorrelationID() + " "
					+ sdf.format(sendTimeStart) + " " + sdf.format(sendTimeEnd) + " " + (sendTimeEnd - sendTimeStart)
					+ " ms");
				throw new TimeoutException();
			}
			log.info("sendSyncSoapRequest: got response: correlationID = " + response.getCorrelationID() + " "
				+ sdf.format(sendTimeStart) + " " + sdf.format(sendTimeEnd) + " " + (sendTimeEnd - sendTimeStart)
				+ " ms");
			return response;
		} catch (SoapFaultClientException fault) {
			long sendTimeEnd = System.currentTimeMillis();
			log.info("sendSyncSoapRequest: received fault: " + sdf.format(sendTimeStart) + " " + sdf.format(sendTimeEnd)
				+ " " + (sendTimeEnd - sendTimeStart) + " ms");
			throw fault;
		}
	}

	/**
	 * Fire-and-forget: nothing is awaited, but reply-to is still defaulted so the receiver has a
	 * reply address.
	 */
	public <TREQ> void sendOnewaySoapRequest(ServiceRequestSoap<TREQ> serviceRequest) {
		if (mcfWebServiceTemplate == null) {
			throw new UnsupportedOperationException("No webServiceTemplate configured");
		}
		if (!StringUtils.hasText(serviceRequest.getReplyTo())) {
			serviceRequest.setReplyTo(inQueueName);
		}
		log.info("sendOnewaySoapRequest to " + outQueueName);
		mcfWebServiceTemplate.sendOneway(serviceRequest, outQueueName);
	}

	public String sendAsyncRequest(ServiceRequest<?> serviceRequest) {
		if (!StringUtils.hasText(serviceRequest.getReplyTo())) {
			serviceRequest.setReplyTo(inQueueName);
		}
		// Returns the template's string result directly without waiting for a reply.
		return jmsTemplate.convertAndSendAsync(outQueueName, serviceRequest);
	}

	/**
	 * Events get no reply-to default and use a different template send method than requests.
	 */
	public String sendEvent(ServiceEvent<?> serviceEvent) {
		return jmsTemplate.convertAndSendMcf(outQueueName, serviceEvent);
	}

	public void setJmsTemplate(MCFJmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}

	/**
	 * Optional: when no such bean exists, the field stays null and the SOAP methods throw.
	 */
	@Autowired(required = false)
	public void setWebServiceTemplate(McfWebServiceTemplate mcfWebServiceTemplate) {
		this.mcfWebServiceTemplate = mcfWebServiceTemplate;
	}

	public void setOutQueueName(String outQueueName) {
		this.outQueueName = outQueueName;
	}

	public void setInQueueName(String inQueueName) {
		this.inQueueName = inQueueName;
	}

	public void setDefaultReceiveTimout(long defaultReceiveTimout) {
		this.defaultReceiveTimout = defaultReceiveTimout;
	}

	public void setShortcutHandler(ShortcutHandler shortcutHandler) {
		this.shortcutHandler = shortcutHandler;
	}
}
