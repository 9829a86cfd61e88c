/*
 * Stand-in for the AIR runtime's FREObject (com.adobe.fre), provided by the runtime that loads
 * this extension: it holds a string, boolean or number, and a getter of another type throws, as
 * the runtime's does.
 */
package com.adobe.fre;

public class FREObject
{
	private final Object value;

	private FREObject( Object value )
	{
		this.value = value;
	}

	public static FREObject newObject( String value )
	{
		return new FREObject(value);
	}

	public static FREObject newObject( boolean value )
	{
		return new FREObject(value);
	}

	public static FREObject newObject( double value )
	{
		return new FREObject(value);
	}

	public String getAsString()
	{
		return (String)value;
	}

	public boolean getAsBool()
	{
		return (Boolean)value;
	}

	public double getAsDouble()
	{
		// A mismatched type throws ClassCastException here, not FRETypeMismatchException.
		return (Double)value;
	}

	/**
	 * Stand-in only: what the host prints of a returned object.
	 */
	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
