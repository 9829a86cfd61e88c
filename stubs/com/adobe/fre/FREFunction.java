/*
 * Stand-in for the AIR runtime's FREFunction (com.adobe.fre), provided by the runtime that loads
 * this extension.
 */
package com.adobe.fre;

public interface FREFunction
{
	FREObject call( FREContext context, FREObject[] args );
}
