package net.elrelia.mcf2.model;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Von dieser Klasse erzeugte Objekte halten statistische Daten für einen
 * Dienst vor.
 */
public class ServiceStatistic implements Serializable {
	
	// ***** Konstanten ******************************************************

	// Die groben Sortiermerkmale der Spalten werden durch führende Ziffern erreicht:
	
	private static final int ITEM_IDX_NAME 				= 0;
	/**
	 * Each index is both the slot in itemValues and the leading digit of the item name.
	 * CompositeType keeps item names sorted, so "0 name" < "1 count" < ... fixes the column order.
	 * Indices must stay single digits and match the order of itemTypes.
	 */
	private static final int ITEM_IDX_COUNTER 			= 1;
	private static final int ITEM_IDX_TOTAL 			= 2;
	private static final int ITEM_IDX_RMS 				= 3;
	private static final int ITEM_IDX_AVERAGE 			= 4;
	private static final int ITEM_IDX_MIN 				= 5;
	private static final int ITEM_IDX_MAX 				= 6;


	// ***** Member **********************************************************

	/** Serial Version UID */
	private static final long serialVersionUID = -4005857734767469483L;
	
	/** Service-Name als Schlüssel für dieses Statistik-Objekt. */
	private String name;
	
	/** Anzahl der Messungen. */
	private long messageCount;
	
	/** Kürzest gemessene Laufzeiten. */
	private long minDuration;
	
	/** Längste gemessene Laufzeiten. */
	private long maxDuration;
	
	/** Summe aller gemessenen Laufzeiten in ms. */
	private long totalDuration;

	/** Summe der Quadrate aller gemessenen Laufzeiten. */
	private long totalDurationSquares;
	
	/** Durchschnittliche Laufzeit. */
	private double averageDuration;


	// ***** Konstruktor *****************************************************

	/** 
	 * Erzeugt ein ServiceStatistic-Objekt mit dem angegebenen Namen.
	 * 
	 * @param name Name (Service-Name) als Schlüssel für dieses Dienste-
	 * Statistik-Objekt
	 */
	public ServiceStatistic(String name) {
		this.name = name;
	}
	
	
	// ***** Öffentliche Methoden ********************************************
	
	/**
	 * Berechnet alle statistischen Daten aus bisherigen Messungen und der seit
	 * der letzten Berechnung. Die aktuellen Daten werden diesem Objekt hinzu-
	 * gefügt. Diese Methode ist synchronized!
	 * 
	 * @param currentDuration Dauer der aktuellen Messung in Millisekunden ms.
	 * @param currentInfo (Text zur Dauer z.B. aus dem soap-request abgeleitet).
	 */
	public synchronized void calculate(
			long currentDuration, 
			String currentInfo) {
		
		// Basis-Daten updaten:
		
		messageCount += 1; // es kam eine Messung hinzu.
		// Example: durations 10 and 30 ms give count 2, total 40, squares 1000, average 20.0, RMS
		// sqrt(500) ≈ 22.36, variance (1000 - 40*40/2)/1 = 200, deviation ≈ 14.14.
		totalDuration += currentDuration;
		totalDurationSquares += currentDuration * currentDuration;
				
		// Durchschnitt: gesamt/Anzahl
		averageDuration = (double) totalDuration/messageCount;
		
		// minDuration starts at 0, so the first measurement must set it unconditionally; otherwise
		// the minimum would stay 0.
		if (messageCount == 1 /*neue Statistik*/ || minDuration > currentDuration) {
			
			// Das neue Dauer-Minimum!
			minDuration = currentDuration;
		}		
		
		// maxDuration also starts at 0, so it never drops below 0.
		if (maxDuration < currentDuration) {
			
			// Das neue Dauer-Maximum!
			maxDuration = currentDuration;
		}
		
	}
	
	
	public long getMessageCount() {
		return messageCount;
	}
	
	
	public long getTotalDuration() {
		return totalDuration;
	}
	
	public long getTotalDurationSquares() {
		return totalDurationSquares;
	}
	
	/** 
	 * @return Root Mean Square - Quadratisches Mittel der Laufzeiten. */
	public synchronized double getRMS() {
		// Returns 0 when there are no measurements, instead of 0/0 = NaN.
		if (messageCount == 0) return 0;
		return Math.sqrt((double) totalDurationSquares / messageCount);
	}
	
	public synchronized double getVariance() {
		// Sample variance divides by n - 1, so fewer than two measurements yield 0 instead of a
		// division by zero.
		if (messageCount <= 1) return 0;
		return (totalDurationSquares - (double) totalDuration * totalDuration/messageCount)/(messageCount - 1);
	}

	public synchronized double getStandardDeviation() {
		if (messageCount <= 1) return 0;
		return Math.sqrt(getVariance());
	}

	public double getAverageDuration() {
		return averageDuration;
	}
	
	public long getMinDuration() {
		return minDuration;
	}
	
	public long getMaxDuration() {
		return maxDuration;
	}
	
	
	/**
	 * Stellt dieses Statistik-Objekt als Daten-Objekt zur Verfügung.
	 * Die Daten werden synchronisiert übergeben.
	 * 
	 * @return  Statistik-Objekt mit aktuellen Daten oder null.
	 */
	public CompositeData getStatistic() {
		// Returns null instead of throwing when the open type cannot be built or the values don't
		// match it.
		try {
			Object[] itemValues = new Object[7];
			
			// Daten dynamisch und synchronized füllen:
			synchronized(this) {
			
				// Values are copied under the lock, so all items belong to the same measurement
				// count. They are boxed to Long and Double to match itemTypes.
				itemValues[ITEM_IDX_NAME] 		= name;
				itemValues[ITEM_IDX_COUNTER] 	= messageCount;
				itemValues[ITEM_IDX_TOTAL] 		= totalDuration;
				itemValues[ITEM_IDX_RMS] 		= getRMS();
				itemValues[ITEM_IDX_AVERAGE] 	= averageDuration;
				itemValues[ITEM_IDX_MIN] 		= minDuration;
				itemValues[ITEM_IDX_MAX] 		= maxDuration;
			}
			
			CompositeData statistics =
				new CompositeDataSupport(
						getCompositeType(), 
						getItemNames(), 		// itemNames, 
						itemValues);

			return statistics;
		}
		catch (OpenDataException ex) {
			
			return null;
		}
	}

	
	/**
	 * Built once at class load, and null if building the type fails. Rows are keyed by the name
	 * item, so TabularDataSupport.put rejects a second row with the same service name.
	 */
	private static TabularType tabularType = getTabularType();

	public static TabularData createTabularDataInstance() {
		
		// Erzeuge eine leere TabularData-Instanz
		TabularData tabularData = new TabularDataSupport(tabularType);
		return tabularData;
	}


	/**
	 * Stellt den Inhalt des Objekts als String zur Verfügung. 
	 * 
	 * @return Inhalt des Objekts
	 */
	public String toString() {
		return 
		"MessageStatistics[" 
		
		+ "name=" + name
		+ ", " + "count=" + messageCount
		+ ", " + "total=" + totalDuration
		+ ", " + "rms=" + getRMS()
		+ ", " + "avg=" + averageDuration
		+ ", " + "min=" + minDuration
		+ ", " + "max=" + maxDuration
		+ ", " + "]";
	}


	private static String getKeyItemName() {
		return "" + ITEM_IDX_NAME + " name";
	}


	private static String[] getItemNames() {
		
		// Die groben Sortiermerkmale der Spalten werden durch führende Ziffern erreicht:
		
		String[] itemNames = {
				getKeyItemName(), 
			
				"" + ITEM_IDX_COUNTER + " count", 
				"" + ITEM_IDX_TOTAL + " total", 
				"" + ITEM_IDX_RMS + " rms", 			
				"" + ITEM_IDX_AVERAGE + " avg", 
				"" + ITEM_IDX_MIN + " min", 
				"" + ITEM_IDX_MAX + " max"
		}; 
		return itemNames;
	}


	private static CompositeType getCompositeType() {
		
		OpenType[] itemTypes = {
				SimpleType.STRING, 
				SimpleType.LONG, 
				SimpleType.LONG,
				SimpleType.DOUBLE,
				SimpleType.DOUBLE,
				SimpleType.LONG,
				SimpleType.LONG };
		
		try {
			// The item names double as item descriptions.
			CompositeType compositeType =
				new CompositeType(				
						"MessageStatistics", 					// typeName
						"Statistische Daten über Service-Aufrufe",  // description
						getItemNames(), 						// itemNames, 
						getItemNames(), 						// itemDescriptions
						itemTypes								// itemTypes
				);
			
			return compositeType;
		}
		catch (OpenDataException ex) {
			
			return null;
		}
	}


	private static TabularType getTabularType() {
		
		try {
			TabularType tabularType =
				new TabularType(
						"ServiceStatistics", 			// typeName
						"Aufgeschlüsselte Dienstaufrufe", 		// description
						getCompositeType(),
						new String[] { getKeyItemName() }
				);
			return tabularType;
		}
		catch (OpenDataException ex) { 
			
			return null;
		}
	}

}
