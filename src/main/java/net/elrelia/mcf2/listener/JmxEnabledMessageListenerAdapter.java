/*
 * Spring JMS listener adapter that keeps message-processing statistics and exposes them as JMX
 * attributes and operations. Subclasses record each message through the protected methods:
 * addGlobalStatisticData feeds one global ServiceStatistic, and putUsageDetails feeds a
 * per-service ServiceStatistic in a map keyed by qualified service name. The statistics can be
 * read raw, as tabular data or as strings. The reset operations replace them as a whole, and
 * sendNotification forwards to the publisher that Spring injects.
 */
package net.elrelia.mcf2.listener;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Notification;
import javax.management.openmbean.TabularData;

import net.elrelia.mcf2.model.ServiceStatistic;

import org.springframework.jms.listener.adapter.MessageListenerAdapter;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;

public abstract class JmxEnabledMessageListenerAdapter 
	extends MessageListenerAdapter 
	implements NotificationPublisherAware
{

	/**
	 * Notification type strings for subclasses to publish; nothing in this class sends them
	 * itself.
	 */
	protected static final String NOTIFICATION_TYPE_ANSWER = "mcf2.onMessage.duration.answer";
	protected static final String NOTIFICATION_TYPE_NO_ANSWER = "mcf2.onMessage.duration.empty";
	protected static final String NOTIFICATION_TYPE_DONE = "mcf2.onMessage.duration.done";
	protected static final String NOTIFICATION_TYPE_RETRIED = "mcf2.onMessage.duration.retried";
	protected static final String NOTIFICATION_TYPE_FAULT = "mcf2.onMessage.duration.fault";
	protected static final String NOTIFICATION_TYPE_ONE_WAY = "mcf2.onMessage.duration.oneway";    
	protected static final String NOTIFICATION_TYPE_FATAL_RESPONSE = "mcf2.onMessage.duration.fatalResponse";    
	protected static final String NOTIFICATION_TYPE_FAILED = "mcf2.onMessage.duration.failed";
	
	/**
	 * Replaced as a whole by resetGlobalMeasuredData rather than cleared.
	 */
	private ServiceStatistic globalStatistic = new ServiceStatistic("global");
	/**
	 * Entries are created lazily in putUsageDetails, and resetMessageMeasuredData swaps out the
	 * whole map.
	 */
	private Map<String, ServiceStatistic> usageDetails = new ConcurrentHashMap<String, ServiceStatistic>();

	/**
	 * Null until setNotificationPublisher is called, which sendNotification depends on.
	 */
	private NotificationPublisher publisher;

	
	public JmxEnabledMessageListenerAdapter() {
		super();
	}
	
	public JmxEnabledMessageListenerAdapter(Object delegate) {
		super(delegate);
	}

	@Override
	public void setNotificationPublisher(NotificationPublisher notificationPublisher) {
		this.publisher = notificationPublisher;
	}


	@ManagedAttribute(description = "Anzahl empfangener Nachrichten")
	public long getMessageCounter()
	{
		return globalStatistic.getMessageCount();
	}  

	@ManagedAttribute(description = "Durchschnittliche Bearbeitungsdauer einer Nachricht")
	public double getAverageDuration()
	{
		return globalStatistic.getAverageDuration();
	}

	@ManagedAttribute(description = "Bisher kürzeste Bearbeitungsdauer einer Nachricht")
	public long getMinDuration()
	{
		return globalStatistic.getMinDuration();
	}

	@ManagedAttribute(description = "Bisher längste Bearbeitungsdauer einer Nachricht")
	public long getMaxDuration()
	{
		return globalStatistic.getMaxDuration();
	}

	@ManagedAttribute(description = "nach Dienst aufgeschlüsselte Übersicht aller bisher empfangenen Nachrichten")
	public Map<String, ServiceStatistic> getUsageDetails()  {
		// Read-only view over the live map, so later puts show through; after a reset this view
		// still points at the old map.
		return Collections.unmodifiableMap(usageDetails);
	}

	@ManagedAttribute(description = "nach Dienst aufgeschlüsselte Übersicht aller bisher empfangenen Nachrichten")
	public TabularData getUsageDetailsTabular() {
		// Each per-service statistic contributes one row via getStatistic; an empty map adds no
		// rows.
		TabularData statistics = ServiceStatistic.createTabularDataInstance();

		for (ServiceStatistic statistic : usageDetails.values())
		{
			statistics.put(statistic.getStatistic());
		}

		return statistics;

	}

	@ManagedAttribute(description = "nach Dienst aufgeschlüsselte Übersicht aller bisher empfangenen Nachrichten")
	public Map<String, String> getUsageDetailsPlain() {
		// A fresh snapshot of strings, so later statistic updates do not change the returned map.
		Map<String, String> statistics = new ConcurrentHashMap<String, String>();

		for (Map.Entry<String, ServiceStatistic> entry : usageDetails.entrySet())
		{
			ServiceStatistic statistic = entry.getValue();
			statistics.put(entry.getKey(), statistic.toString());
		}

		return statistics;
	}


	@ManagedOperation(currencyTimeLimit=1, description = "globale Nachrichtenstatistik zurücksetzen")
	public synchronized void resetGlobalMeasuredData()
	{
		globalStatistic = new ServiceStatistic("global");
	}

	@ManagedOperation(currencyTimeLimit=1, description = "nach Dienst aufgeschlüsselte Nachrichtenstatistiken zurücksetzen")
	public synchronized void resetMessageMeasuredData()
	{
		// Drops all per-service entries by swapping in a new map instead of clearing the old one.
		usageDetails = new ConcurrentHashMap<String, ServiceStatistic>();
	}
	
	
	protected void sendNotification(Notification notification) {
		// Throws NullPointerException if no publisher has been injected yet.
		publisher.sendNotification(notification);
	}
	
	protected void addGlobalStatisticData(long currentDuration, String qualifiedServiceName) {
		// The service name is passed as the info for this measurement.
		globalStatistic.calculate(currentDuration, qualifiedServiceName);
	}
	
	/**
	 * Synchronized so the get-then-put cannot race: two threads first seeing the same name could
	 * each create a statistic, and one of them would be lost along with its measurement.
	 */
	protected synchronized void putUsageDetails(String qualifiedServiceName, long currentDuration, String currentInfo)
	{
		ServiceStatistic serviceStatistic = usageDetails.get(qualifiedServiceName);
		if (serviceStatistic == null)
		{
			serviceStatistic =  new ServiceStatistic(qualifiedServiceName);
			usageDetails.put(qualifiedServiceName, serviceStatistic);
		}

		// On the first call for a name this records one measurement in the newly created entry.
		serviceStatistic.calculate(currentDuration, currentInfo);
	}
}
