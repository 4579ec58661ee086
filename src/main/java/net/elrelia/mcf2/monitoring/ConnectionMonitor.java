/*
 * Callback contract told when a connection fails and when it recovers.
 */
package net.elrelia.mcf2.monitoring;

public interface ConnectionMonitor {

    void connectionFailed();

    void connectionRecovered(boolean isRunning);

}
