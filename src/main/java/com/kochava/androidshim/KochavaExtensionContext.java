/*
 * Bridges FRE calls to the static Tracker API. getFunctions maps each "ffi…" name to an inner
 * FREFunction. Each function reads its arguments, calls Tracker, and catches every exception by
 * logging it and returning null. ffiConfigure turns a JSON options string into a
 * Tracker.Configuration through opt helpers that skip missing or wrongly typed values. Attribution
 * updates, consent changes and processed deeplinks come back asynchronously as status events with
 * string payloads, and this context registers itself as the listener only when the options ask for
 * it.
 */
package com.kochava.androidshim;

import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.ConsentStatusChangeListener;
import com.kochava.base.Deeplink;
import com.kochava.base.DeeplinkProcessedListener;
import com.kochava.base.Tracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KochavaExtensionContext
		extends FREContext
		implements AttributionUpdateListener, ConsentStatusChangeListener
{
	/**
	 * Registered only when the configure options set retrieveAttribution to true; the attribution
	 * string is forwarded unchanged as the event level.
	 */
	@Override
	public final void onAttributionUpdated(final String attribution)
	{
		dispatchStatusEventAsync(
				"attribution-notification",
				attribution);
	}

	/**
	 * Registered only when consentIntelligentManagement is true; the payload is an empty object,
	 * so the receiver has to call ffiGetConsentStatus to learn the new state.
	 */
	@Override
	public final void onConsentStatusChange()
	{
		dispatchStatusEventAsync(
				"consent-status-change-notification",
				"{}");
	}

	/**
	 * Checks whether the supplied value is or could be converted to a JSONObject.
	 *
	 * @param value The object to check.
	 * @return The JSONObject if one can be extracted from the value, otherwise null.
	 */
	private static JSONObject optJsonObject(final Object value)
	{
		if (value instanceof JSONObject)
		{
			return (JSONObject)value;
		}
		else if (value instanceof String)
		{
			// A malformed string such as "{a:" returns null instead of throwing, so callers treat
			// bad and missing input alike.
			try
			{
				return new JSONObject((String)value);
			}
			catch (final Throwable ignored)
			{
				return null;
			}
		}

		return null;
	}

	/**
	 * Checks whether the supplied value is a boolean.
	 *
	 * @param value The object to check.
	 * @return The Boolean if the value is a Boolean otherwise null.
	 */
	private static Boolean optBoolean(final Object value)
	{
		// Only real Booleans count, so a JSON string "true" yields null and the matching option is
		// left unset.
		if (value instanceof Boolean)
		{
			return (Boolean)value;
		}

		return null;
	}

	/**
	 * Checks whether an object is valid as a LogLevel. If it is not, the default value is returned.
	 *
	 * @param value        The object to check for validity as a LogLevel.
	 * @param defaultValue The default value in case of an invalid value.
	 * @return The log level integer matching the value, otherwise the default level.
	 */
	private static int optLogLevel(final Object value, final int defaultValue)
	{
		// Integers 0 to 5 pass as they are and out-of-range ones, such as 7, fall to defaultValue;
		// strings match case-insensitively, so "warn" gives 2, and any other type, such as a
		// Double parsed from 2.0, gives defaultValue.
		if (value instanceof Integer)
		{
			final int logLevel = (int)value;

			if ((logLevel >= 0) && (logLevel <= 5))
			{
				return logLevel;
			}
		}
		else if (value instanceof String)
		{
			final String stringLevel = (String)value;

			if ("NEVER".equalsIgnoreCase(stringLevel))
			{
				return 0;
			}

			if ("ERROR".equalsIgnoreCase(stringLevel))
			{
				return 1;
			}

			if ("WARN".equalsIgnoreCase(stringLevel))
			{
				return 2;
			}

			if ("INFO".equalsIgnoreCase(stringLevel))
			{
				return 3;
			}

			if ("DEBUG".equalsIgnoreCase(stringLevel))
			{
				return 4;
			}

			if ("TRACE".equalsIgnoreCase(stringLevel))
			{
				return 5;
			}
		}

		return defaultValue;
	}

	/**
	 * Checks whether the value is an identity link.
	 *
	 * @param identityLink A JSON with the data provided.
	 * @return An Identity link if one could be generated.
	 */
	private static Tracker.IdentityLink optIdentityLink(final JSONObject identityLink)
	{
		// A null or empty object returns null, which makes ffiConfigure skip setIdentityLink.
		if ((identityLink == null) || (identityLink.length() == 0))
		{
			return null;
		}

		final Tracker.IdentityLink returnedIdentityLink = new Tracker.IdentityLink();
		final Iterator<String> keys = identityLink.keys();

		while (keys.hasNext())
		{
			final String key = keys.next();
			final Object value = identityLink.opt(key);

			// Non-string values are dropped, so {"user":"u1","age":3} yields a link holding only
			// "user".
			if (value instanceof String)
			{
				returnedIdentityLink.add(
						key,
						(String)value);
			}
		}

		return returnedIdentityLink;
	}

	/**
	 * Returns null for an index past the end or a null element; getAsString can still throw for a
	 * non-string argument, and the caller's catch handles that.
	 */
	private static String readString(final FREObject[] args, final int index)
			throws Exception
	{
		if (index >= args.length)
		{
			return null;
		}

		final FREObject arg = args[index];

		if (arg == null)
		{
			return null;
		}

		return arg.getAsString();
	}

	KochavaExtensionContext()
	{

	}

	/**
	 * Returns false without configuring when config is null or not a JSON object; otherwise it
	 * returns whatever Tracker.isConfigured() reports after configure runs.
	 */
	public boolean ffiConfigure(final String config)
	{

		final JSONObject options = optJsonObject(config);

		if (options == null) { return false; }

		final Tracker.Configuration configuration = new Tracker.Configuration(getActivity());

		// With a null fallback, absent keys leave the matching configuration setting untouched.
		final String appGuid = options.optString("androidAppGUIDString", null);

		if (appGuid != null)
		{
			configuration.setAppGuid(appGuid);
		}

		final String instantAppGuid = options.optString("instant_app_id", null);

		if (instantAppGuid != null)
		{
			configuration.setInstantAppGuid(instantAppGuid);
		}

		final String partnerName = options.optString("partnerName", null);

		if (partnerName != null)
		{
			configuration.setPartnerName(partnerName);
		}

		// -1 stands for "absent or invalid", because valid levels run from 0 to 5.
		final int logLevel = optLogLevel(options.opt("logLevel"), -1);

		if (logLevel >= 0)
		{
			configuration.setLogLevel(logLevel);
		}

		// Unlike the local optBoolean helper used below, org.json's optBoolean also accepts the
		// strings "true" and "false".
		if (options.optBoolean("retrieveAttribution", false))
		{
			configuration.setAttributionUpdateListener(this);
		}

		final Boolean intelligentConsentManagement = optBoolean(options.opt("consentIntelligentManagement"));

		if (intelligentConsentManagement != null)
		{
			configuration.setIntelligentConsentManagement(intelligentConsentManagement);

			// A false value still sets the flag but attaches no consent listener.
			if (intelligentConsentManagement)
			{
				configuration.setConsentStatusChangeListener(this);
			}
		}

		final Boolean manualManagedRequirements = optBoolean(options.opt("consentManualManagedRequirements"));

		if (manualManagedRequirements != null)
		{
			configuration.setManualManagedConsentRequirements(manualManagedRequirements);
		}

		final Boolean limitAdTracking = optBoolean(options.opt("limitAdTracking"));

		if (limitAdTracking != null)
		{
			configuration.setAppLimitAdTracking(limitAdTracking);
		}

		final Boolean sleepBool = optBoolean(options.opt("sleepBool"));

		if (sleepBool != null)
		{
			configuration.setSleep(sleepBool);
		}

		// optJsonObject lets identityLink arrive either as a nested object or as a JSON string.
		final Tracker.IdentityLink identityLink = optIdentityLink(optJsonObject(options.opt("identityLink")));

		if (identityLink != null)
		{
			configuration.setIdentityLink(identityLink);
		}

		final JSONObject custom = optJsonObject(options.opt("custom"));

		if (custom != null)
		{
			configuration.addCustom(custom);
		}

		// Configuration is read only at this call, so every setting must be applied before it.
		Tracker.configure(configuration);

		return Tracker.isConfigured();
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// A new map is built on each call; the inner classes are non-static, so each function is
		// bound to this context for getActivity, ffiConfigure and dispatchStatusEventAsync.
		final Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put(
				"ffiExecuteAdvancedInstruction",
				new KCExecuteAdvancedInstruction());
		functionMap.put(
				"ffiConfigure",
				new KCConfigure());
		functionMap.put(
				"ffiSetIdentityLink",
				new KCSetIdentityLink());
		functionMap.put(
				"ffiGetAttribution",
				new KCGetAttribution());
		functionMap.put(
				"ffiSetAppLimitAdTracking",
				new KCSetAppLimitAdTracking());
		functionMap.put(
				"ffiSendDeepLink",
				new KCSendDeepLink());
		functionMap.put(
				"ffiGetDeviceId",
				new KCDeviceId());
		functionMap.put(
				"ffiSendEventWithInfoString",
				new KCSendEventWithInfoString());
		functionMap.put(
				"ffiSendEventWithInfoDictionary",
				new KCSendEventWithInfoDictionary());
		functionMap.put(
				"ffiSendEventGooglePlayReceipt",
				new KCSendEventGooglePlayReceipt());
		functionMap.put(
				"ffiGetVersion",
				new KCVersion());
		functionMap.put(
				"ffiAddPushToken",
				new KCAddPushToken());
		functionMap.put(
				"ffiRemovePushToken",
				new KCRemovePushToken());
		functionMap.put(
				"ffiSetSleep",
				new KCSetSleep());
		functionMap.put(
				"ffiGetSleep",
				new KCGetSleep());
		functionMap.put(
				"ffiSetConsentGranted",
				new KCSetConsentGranted());
		functionMap.put(
				"ffiSetConsentPrompted",
				new KCSetConsentPrompted());
		functionMap.put(
				"ffiGetConsentStatus",
				new KCGetConsentStatus());
		functionMap.put(
				"ffiSetConsentRequired",
				new KCSetConsentRequired());
		functionMap.put(
				"ffiProcessDeeplink",
				new KCProcessDeeplink());
		return functionMap;
	}

	/**
	 * Nothing is released here; Tracker stays configured after the context is disposed.
	 */
	@Override
	public void dispose()
	{

	}

	private class KCExecuteAdvancedInstruction
			implements FREFunction
	{
		@Override
		public FREObject call(final FREContext context, final FREObject[] args)
		{
			try
			{
				final String advancedType = readString(
						args,
						0);
				final String advancedString = readString(
						args,
						1);

				// Both arguments are required, even for the internal types below that ignore the
				// second one.
				if ((advancedType == null) || (advancedString == null)) { return null; }

				if ("INTERNAL_UNCONFIGURE".equals(advancedType))
				{
					// Only this type and INTERNAL_RESET are handled locally; neither is forwarded
					// to Tracker.
					Tracker.unConfigure(false);

					return null;
				}

				if ("INTERNAL_RESET".equals(advancedType))
				{
					// Deletes the named database and clears the named private preferences file;
					// apply writes the cleared preferences asynchronously, and Tracker is not
					// unconfigured here.
					getActivity().deleteDatabase("kodb");
					getActivity().getSharedPreferences(
							"kosp",
							Context.MODE_PRIVATE)
					             .edit()
					             .clear()
					             .apply();

					return null;
				}

				// Every other instruction type is passed through unchanged.
				Tracker.executeAdvancedInstruction(
						advancedType,
						advancedString);
			}
			catch (final Exception e)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(e));
			}

			return null;
		}

	}

	private class KCConfigure
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				final String json = readString(
						freObjects,
						0);
				// On an exception the caller gets null rather than false.
				return FREObject.newObject(ffiConfigure(json));
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSetIdentityLink
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				final String json = readString(
						freObjects,
						0);
				// A missing or malformed argument throws here and is logged, so no identity link
				// is set.
				final JSONObject identityLink = new JSONObject(json);
				Tracker.setIdentityLink(optIdentityLink(identityLink));
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCGetAttribution
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				return FREObject.newObject(Tracker.getAttribution());
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSetAppLimitAdTracking
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				// Reads the first argument directly, so calling with no arguments throws; the
				// exception is caught and logged.
				Tracker.setAppLimitAdTracking(freObjects[0].getAsBool());
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSendDeepLink
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				final String deepLink = readString(
						freObjects,
						0);
				final String source = readString(
						freObjects,
						1);
				// event type 16: deep link open
				final Tracker.Event event = new Tracker.Event(16);
				// readString turns missing arguments into null, and those nulls are passed on as
				// they are.
				event.setUri(deepLink);
				event.setSource(source);
				Tracker.sendEvent(event);
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCDeviceId
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				return FREObject.newObject(Tracker.getDeviceId());
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSendEventWithInfoString
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				final String name = readString(
						freObjects,
						0);
				final String info = readString(
						freObjects,
						1);
				// A missing info string becomes an empty string; the dictionary variant below uses
				// "{}" instead, and a missing name is passed as null in both.
				if (info == null)
				{
					Tracker.sendEvent(name,
							"");
				}
				else
				{
					Tracker.sendEvent(name,
							info);
				}
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSendEventWithInfoDictionary
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				final String name = readString(
						freObjects,
						0);
				final String info = readString(
						freObjects,
						1);
				if (info == null)
				{
					Tracker.sendEvent(name,
							"{}");
				}
				else
				{
					Tracker.sendEvent(name,
							info);
				}
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSendEventGooglePlayReceipt
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				final String name = readString(
						freObjects,
						0);
				final String info = readString(
						freObjects,
						1);
				final String receipt = readString(
						freObjects,
						2);
				final String signature = readString(
						freObjects,
						3);
				final Tracker.Event event = new Tracker.Event(name);
				event.setGooglePlayReceipt(
						receipt,
						signature);
				// info is parsed as JSON; missing or malformed info passes null to addCustom.
				event.addCustom(optJsonObject(info));
				Tracker.sendEvent(event);
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCVersion
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				return FREObject.newObject(Tracker.getVersion());
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCAddPushToken
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				// A missing token reaches Tracker as null.
				Tracker.addPushToken(readString(
						freObjects,
						0));
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCRemovePushToken
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				Tracker.removePushToken(readString(
						freObjects,
						0));
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSetSleep
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				// As in the ad-tracking setter, a missing first argument throws and is logged.
				Tracker.setSleep(freObjects[0].getAsBool());
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCGetSleep
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				return FREObject.newObject(Tracker.isSleep());
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSetConsentGranted
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				Tracker.setConsentGranted(freObjects[0].getAsBool());
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSetConsentPrompted
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				// Any arguments are ignored.
				Tracker.clearConsentShouldPrompt();
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCGetConsentStatus
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				// Builds a snapshot of consent state and returns it as a JSON string; the partners
				// value is parsed into a JSONArray, and if that parse fails the whole call logs
				// the error and returns null.
				final JSONObject consentStatus = new JSONObject();
				consentStatus.put("description", Tracker.getConsentDescription());
				consentStatus.put("required", Tracker.isConsentRequired());
				consentStatus.put("granted", Tracker.isConsentGranted());
				consentStatus.put("response_time", Tracker.getConsentResponseTime());
				consentStatus.put("should_prompt", Tracker.isConsentShouldPrompt());
				consentStatus.put("partners", new JSONArray(Tracker.getConsentPartnersJson()));
				consentStatus.put("requirements_known", Tracker.isConsentRequirementsKnown());
				return FREObject.newObject(consentStatus.toString());
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCSetConsentRequired
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				Tracker.setConsentRequired(freObjects[0].getAsBool());
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	private class KCProcessDeeplink
			implements FREFunction
	{

		@Override
		public FREObject call(FREContext freContext, FREObject[] freObjects)
		{
			try
			{
				// Unlike readString, direct indexing throws on missing or null arguments, so all
				// three are required.
				final String id = freObjects[0].getAsString();
				final String url = freObjects[1].getAsString();
				final double delay = freObjects[2].getAsDouble();

				// The call returns null at once; the result arrives later as a
				// process-deeplink-notification event that echoes id, so the caller can match it
				// to its request.
				Tracker.processDeeplink(url,
						delay,
						new DeeplinkProcessedListener()
						{
							@Override
							public final void onDeeplinkProcessed(final Deeplink deeplink)
							{
								final JSONObject processDeeplinkData = new JSONObject();

								try
								{
									processDeeplinkData.put("id", id);
									processDeeplinkData.put("deeplink", deeplink.toJson()
									                                            .toString());
								}
								catch (final Exception ignored) { }

								dispatchStatusEventAsync(
										"process-deeplink-notification",
										processDeeplinkData.toString());
							}
						}
				);
			}
			catch (Exception ex)
			{
				Log.e(
						TAG,
						Log.getStackTraceString(ex));
			}
			return null;
		}

	}

	/**
	 * Used as the log tag for every error logged by the inner functions.
	 */
	private static final String TAG = "Kochava/AIR";

}
