/*
 * Stand-in for the tracker SDK's AttributionUpdateListener (see Tracker).
 */
package com.kochava.base;

public interface AttributionUpdateListener
{
	void onAttributionUpdated( String attribution );
}
