/*
 * Stand-in for the tracker SDK's Deeplink (see Tracker): with no server, the destination is the
 * url as given and there is no raw answer.
 */
package com.kochava.base;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Deeplink
{
	private final String destination;

	Deeplink( String destination )
	{
		this.destination = destination;
	}

	public JSONObject toJson()
	{
		final Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("destination", destination);
		json.put("raw", new JSONObject());
		return new JSONObject(json);
	}
}
