/*
 * Stand-in for the AIR runtime's FREContext (com.adobe.fre), provided by the runtime that loads
 * this extension. The runtime hands each context its Activity and receives its status events:
 * here the host does both through attach().
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext
{
	private Activity activity;

	private BiConsumer<String, String> statusEvents;

	/**
	 * Stand-in only: the host's side of the runtime.
	 */
	public void attach( Activity activity, BiConsumer<String, String> statusEvents )
	{
		this.activity = activity;
		this.statusEvents = statusEvents;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void dispatchStatusEventAsync( String code, String level )
	{
		// Delivered at once here; the runtime's is asynchronous.
		statusEvents.accept(code, level);
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();
}
