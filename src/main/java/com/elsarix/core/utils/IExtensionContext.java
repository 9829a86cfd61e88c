package com.elsarix.core.utils;

import android.app.Activity;

/**
 * What an extension's features need of the context the runtime created: its activity, and a way
 * to send events to the app.
 */
public interface IExtensionContext
{
	Activity getActivity();

	/**
	 * Both strings reach the app as one status event: its code and its level.
	 */
	void dispatchEvent( String code, String data );
}
