/*
 * Stand-in for the tracker SDK's ConsentStatusChangeListener (see Tracker).
 */
package com.kochava.base;

public interface ConsentStatusChangeListener
{
	void onConsentStatusChange();
}
