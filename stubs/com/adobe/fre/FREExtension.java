/*
 * Stand-in for the AIR runtime's FREExtension (com.adobe.fre), which the runtime that loads this
 * extension provides: it is not served anywhere, so only what the extensions implement is here.
 */
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext( String contextType );

	void dispose();
}
