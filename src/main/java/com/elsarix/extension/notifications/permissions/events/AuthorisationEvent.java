/*
 * Names the authorisation-changed event and formats its payload as a JSON object with a single
 * "status" key, returning "{}" if building the object fails.
 */
package com.elsarix.extension.notifications.permissions.events;

import org.json.JSONObject;

public class AuthorisationEvent
{
	public static final String	CHANGED				= "authorisation:changed";

	public static String formatForEvent( String status )
	{
		try
		{
			JSONObject o = new JSONObject();
			o.put("status", status);
			return o.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "{}";
	}

}
