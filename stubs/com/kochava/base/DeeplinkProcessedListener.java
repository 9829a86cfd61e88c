/*
 * Stand-in for the tracker SDK's DeeplinkProcessedListener (see Tracker).
 */
package com.kochava.base;

public interface DeeplinkProcessedListener
{
	void onDeeplinkProcessed( Deeplink deeplink );
}
