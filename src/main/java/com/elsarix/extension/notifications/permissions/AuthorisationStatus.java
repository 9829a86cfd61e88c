/*
 * Status strings for permission authorisation, sent as the "status" value of AuthorisationEvent
 * payloads; AuthorisationActivity produces four of them.
 */
package com.elsarix.extension.notifications.permissions;

public class AuthorisationStatus
{
	public static final String	UNKNOWN				= "unknown";
	public static final String	NOT_DETERMINED		= "not_determined";
	public static final String	AUTHORISED			= "authorised";
	public static final String	DENIED				= "denied";
	public static final String  SHOULD_EXPLAIN      = "should_explain";
	public static final String	RESTRICTED			= "restricted";
}
