package com.elsarix.extension.notifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * AIR native extension entry point: the runtime creates it and asks it for the context.
 */
public class NotificationsExtension implements FREExtension
{
	@Override
	public void initialize()
	{
	}


	@Override
	public FREContext createContext( String contextType )
	{
		// contextType is ignored, so every call gets a new context with the same functions.
		return new NotificationsExtensionContext();
	}


	@Override
	public void dispose()
	{
	}

}
