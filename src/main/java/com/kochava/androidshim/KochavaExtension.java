package com.kochava.androidshim;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * AIR native extension entry point: the runtime creates it and asks it for the context.
 */
public class KochavaExtension
		implements FREExtension
{
	@Override
	public void initialize()
	{

	}

	@Override
	public FREContext createContext(final String contextType)
	{
		// contextType is ignored; each call makes a new context.
		return new KochavaExtensionContext();
	}

	@Override
	public void dispose()
	{

	}

}
