/*
 * Routes each incoming service message to the service implementation registered for its name and
 * version, and turns the result into a reply, a requeue or a backout file. Messages that have been
 * delivered too often are written to a backout directory and never reach a service. Lookup tries
 * the main registry, then the optional fallback registry; fatal-response messages can instead be
 * routed to the error queue through the fatal-service registry. Exceptions thrown by the service
 * pick what happens next: a carried response, nothing, a requeue to the delay queue, or a
 * sleep-and-resend to the listen queue with an alarm. Setters and autowiring supply all
 * configuration before messages arrive.
 */
package net.elrelia.mcf2.listener;

import java.text.SimpleDateFormat;

import javax.annotation.PostConstruct;

import net.elrelia.mcf2.exception.DelayException;
import net.elrelia.mcf2.exception.ResponseException;
import net.elrelia.mcf2.exception.RetryException;
import net.elrelia.mcf2.exception.base.NoResponseException;
import net.elrelia.mcf2.exception.internal.ServiceNotFoundException;
import net.elrelia.mcf2.model.FatalServiceRegistryEndpoint;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.ServiceConfig;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceRegistryEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.model.internal.FallbackRegistry;
import net.elrelia.mcf2.monitoring.AlarmListener;
import net.elrelia.mcf2.util.FatalResponseFactory;
import net.elrelia.mcf2.util.McfUtils;
import net.elrelia.mcf2.util.MessageLogger;
import net.elrelia.mcf2.util.MessageLoggerImpl;
import net.elrelia.mcf2.util.ProductionLog;
import net.elrelia.mcf2.util.RequeueHandler;
import net.elrelia.mcf2.util.ThreadUtils;
import net.elrelia.mcf2.util.UnitTestException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class MCFListener
{
	private static final Log log = LogFactory.getLog(MCFListener.class);

	/**
	 * Setting this to null through the setter turns off both the delivery-count check and backout
	 * writing.
	 */
	private MessageLogger messageLogger = new MessageLoggerImpl();

	private ServiceRegistryEndpoint registry;

	private AlarmListener alarmListener;

	private String listenQueueName;

	private String delayQueueName;

	private String backoutDirectory;

	/**
	 * Zero means unset: the first handled message replaces it with 10.
	 */
	private long backoutThreshold;

	@Autowired
	private RequeueHandler requeueHandler;

	@Autowired(required = false)
	private FallbackRegistry fallbackRegistry;

	@Autowired(required = false)
	private FatalServiceRegistryEndpoint fatalServiceRegistry;

	/**
	 * Read only when a fatal response is matched in the fatal-service registry.
	 */
	private String errorQueueName;

	public MCFListener()
	{
	}

	@PostConstruct
	public void init()
	{
		if (StringUtils.hasText(listenQueueName))
		{
			log.debug("JMSListener started: listening on " + listenQueueName);
		}
	}

	public ServiceResponse<?> onMessage(ServiceObjectEndpoint<?> serviceObject)
	{
		log.info("onMessage: JMSCorrelationID = " + serviceObject.getCorrelationID() + ", JMSMessageID = " + serviceObject.getMessageID());

		if (messageLogger != null)
		{
			// With the default, a message whose delivery count is 10 or more is backed out and
			// null is returned without calling any service.
			if (backoutThreshold == 0)
				backoutThreshold = 10l;

			long deliveryCount = serviceObject.getDeliveryCount();

			if (deliveryCount >= backoutThreshold)
			{
				writeBackoutMessage(serviceObject);
				return null;
			}
		}

		String serviceName = serviceObject.getMessageProperty(MessagePropertyConstants.SERVICE_NAME);
		String serviceVersion = serviceObject.getMessageProperty(MessagePropertyConstants.SERVICE_VERSION);
		// Missing properties concatenate as the text "null", so a message without a version gets a
		// key such as "Foo,null".
		String qualifiedServiceName = serviceName + "," + serviceVersion;

		// With no registry the message is backed out instead of throwing, so it is not retried.
		if (registry == null)
		{
			log.error("No ServiceRegistryEndpoint configured to handle requests.");
			writeBackoutMessage(serviceObject);
			return null;
		}

		ServiceConfig serviceConfig = registry.getService(qualifiedServiceName);

		if (serviceConfig == null)
		{
			if (fallbackRegistry != null)
			{
				serviceConfig = fallbackRegistry.getService(qualifiedServiceName);
			}

			if (serviceConfig == null)
			{
				// Only fatal responses are checked here, first by original name plus version, then
				// by original name alone. A match sends the message to the error queue unchanged
				// and returns null; otherwise the not-found path below runs.
				if (FatalResponseFactory.FATAL_SERVICE_RESPONSE_NAME.equals(serviceName) && (fatalServiceRegistry != null))
				{
					String serviceNameOrig = serviceObject.getMessageProperty(MessagePropertyConstants.SERVICE_NAME_ORIG);
					String serviceVersionOrig = serviceObject.getMessageProperty(MessagePropertyConstants.SERVICE_VERSION_ORIG);

					String qualifiedServiceNameOrig = serviceNameOrig + "," + serviceVersionOrig;
					String fatalServiceConfig = fatalServiceRegistry.getFatalService(qualifiedServiceNameOrig);

					if (!StringUtils.hasText(fatalServiceConfig))
						fatalServiceConfig = fatalServiceRegistry.getFatalService(serviceNameOrig);

					if (StringUtils.hasText(fatalServiceConfig))
					{
						requeueHandler.requeue(errorQueueName, serviceObject.getCorrelationID(), serviceObject.getIncomingMessage());
						return null;
					}
				}

				log.warn("ServiceNotFound: " + qualifiedServiceName);
				McfUtils.showRegistry(registry);

				if (alarmListener != null)
					alarmListener.alarm("ServiceNotFound: " + qualifiedServiceName);

				// Thrown outside the try block, so none of the handlers below catch it and the
				// caller sees the failure.
				throw new ServiceNotFoundException(qualifiedServiceName);
			}
		}

		try
		{
			// Apart from a normal return, only a ResponseException yields a non-null result; every
			// other outcome returns null or propagates.
			return serviceConfig.getServiceImpl().execute(serviceObject);
		}
		catch (NoResponseException ex)
		{
			log.info("NoResponseException catched: " + ex.getMessage());
			return null;
		}
		catch (ResponseException ex)
		{
			if (log.isDebugEnabled())
				log.debug("ResponseException catched, answer: " + ex.getServiceResponse());

			return ex.getServiceResponse();
		}
		catch (RetryException ex)
		{
			if (log.isDebugEnabled())
				log.debug("RetryException: " + ex);

			if (alarmListener != null)
			{
				if (ex.getMessage() != null)
					alarmListener.alarm(ex + " " + ex.getMessage());
				else
					alarmListener.alarm(ex.toString());
			}

			String serviceCallInfo = qualifiedServiceName + " " + serviceObject.getCorrelationID();

			// The sequence number comes from the adapter's shared sequenceNumberStorage, so retry
			// lines can be matched with the rest of that message's log entries.
			ProductionLog.info(MCFMessageListenerAdapter.sequenceNumberStorage.get() 
								+ " " + ProductionLog.directionNone + " " + serviceCallInfo + ": retry after " + requeueHandler.getRetryDelay() + " ms");

			// Puts the message back on the listen queue after the handler's retry delay rather
			// than dropping it.
			sleepAndResend(serviceObject);

			return null;
		}
		catch (DelayException ex)
		{
			// Without a delay queue the message cannot be delayed; it is dropped with an error and
			// an alarm.
			if (!StringUtils.hasText(delayQueueName))
			{
				log.error("DelayException: delayQueueName is null or empty.");

				if (alarmListener != null)
					alarmListener.alarm("DelayException: delayQueueName is null or empty.");

				return null;
			}

			// A new formatter per call, since it is only a local variable here; the date shown is
			// the time the message should run again.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			log.info("Message delayed until " + sdf.format(ex.getDateInMillis()) + ", queue: " + delayQueueName);
			String serviceCallInfo = qualifiedServiceName + " " + serviceObject.getCorrelationID();

			ProductionLog.info(MCFMessageListenerAdapter.sequenceNumberStorage.get()
								+ " " + ProductionLog.directionNone + " " + serviceCallInfo + ": delayed until: "
								+ sdf.format(ex.getDateInMillis()));

			// After the requeue, control falls through to the final return null.
			doResend(delayQueueName, serviceObject);
		}
		catch (UnitTestException ex)
		{
			log.warn("Catched UnitTestException");
			// The exception is rethrown after a 250 ms pause, so the caller still sees it.
			ThreadUtils.sleep(250);
			throw ex;
		}
		catch (RuntimeException ex) 
		{
			// RuntimeException and LinkageError share one retry path; any other Error propagates
			// unhandled.
			handleThrowableAndRetry(serviceObject, ex);
		}
		catch (LinkageError ex) 
		{
			handleThrowableAndRetry(serviceObject,ex);
		}

		return null;
	}

	/**
	 * Logs the throwable, adding its message when there is one, raises an alarm if a listener is
	 * set, and resends the message to the listen queue.
	 */
	private void handleThrowableAndRetry(ServiceObjectEndpoint<?> serviceObject, Throwable throwable)
	{
		if (throwable.getMessage() != null)
			log.error("Catched unexpected " + throwable + " (" + throwable.getMessage() + ")");
		else
			log.error("Catched unexpected " + throwable);

		if (log.isDebugEnabled())
			log.debug("Catched unexpected Throwable", throwable);

		if (alarmListener != null)
		{
			if (throwable.getMessage() != null)
				alarmListener.alarm(throwable + " " + throwable.getMessage());
			else
				alarmListener.alarm(throwable.toString());
		}

		sleepAndResend(serviceObject);
	}

	private void sleepAndResend(ServiceObjectEndpoint<?> serviceObject)
	{
		// The adapter is signalled before the requeue handler sleeps and resends to the listen
		// queue.
		MCFMessageListenerAdapter.signalRetry();
		requeueHandler.sleepAndResend(listenQueueName, serviceObject.getCorrelationID(), serviceObject.getIncomingMessage());
	}

	private void writeBackoutMessage(ServiceObjectEndpoint<?> serviceObject)
	{
		if (messageLogger != null)
		{
			if (!StringUtils.hasText(backoutDirectory))
			{
				// The default is stored in the field, so later backouts reuse it and the info line
				// is logged only once.
				backoutDirectory = "backout";

				log.info("backout directory ist not configured, MCF write message to the default backoutDirectory " + backoutDirectory);
			}

			log.info("backed out: JMSCorrelationID = " + serviceObject.getCorrelationID() + ", JMSMessageID = " + serviceObject.getMessageID());
			// Nothing is written when messageLogger is null, so a missing registry then only logs
			// the error.
			messageLogger.write(serviceObject.getIncomingMessage(), backoutDirectory);
		}
	}

	private void doResend(String queueName, ServiceObjectEndpoint<?> serviceObject)
	{
		requeueHandler.requeue(queueName, serviceObject.getCorrelationID(), serviceObject.getIncomingMessage());
	}

	public void setDelayQueueName(String delayQueueName)
	{		
		this.delayQueueName = delayQueueName;
	}
	
	public void setListenQueueName(String listenQueueName)
	{
		this.listenQueueName = listenQueueName;
	}

	@Autowired(required=false)
	public void setRegistry(ServiceRegistryEndpoint registry)
	{
		this.registry = registry;
	}

	public void setBackoutDirectory(String backoutDirectory)
	{
		// An empty string is stored as null; writeBackoutMessage treats both as unset and falls
		// back to the default directory.
		if (backoutDirectory != null && backoutDirectory.length() == 0)
			this.backoutDirectory = null;
		else
			this.backoutDirectory = backoutDirectory;
	}

	public void setBackoutThreshold(long backoutThreshold)
	{
		this.backoutThreshold = backoutThreshold;
	}

	/**
	 * Null disables the backout check in onMessage and makes writeBackoutMessage do nothing.
	 */
	public void setMessageLogger(MessageLogger messageLogger)
	{
		this.messageLogger = messageLogger;
	}

	@Autowired(required = false)
	public void setAlarmListener(AlarmListener alarmListener)
	{
		this.alarmListener = alarmListener;
	}

	public void setErrorQueueName(String errorQueueName)
	{
		this.errorQueueName = errorQueueName;
	}
}
