/*
 * Contract for objects that accept a GeoDatum supplied through a single setter.
 */
package nl.ixvodex.util.geodatum;

public interface GeoDatumConsumer {

	void setGeoDatum(GeoDatum geoDatum);

}
