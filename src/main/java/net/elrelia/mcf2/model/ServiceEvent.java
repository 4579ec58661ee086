/*
 * Extends a service answer with an event-to value returned by getEventTo.
 */
package net.elrelia.mcf2.model;

public interface ServiceEvent<T> extends ServiceAnswer<T> {

    String getEventTo();

}
