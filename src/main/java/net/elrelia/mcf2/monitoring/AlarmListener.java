/*
 * Callback contract for reporting an alarm as one error message text.
 */
package net.elrelia.mcf2.monitoring;

public interface AlarmListener {

    public void alarm(String errorMessage);

}
