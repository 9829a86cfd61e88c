/*
 * Stand-in for the tracker SDK that KochavaExtensionContext drives, an ad-attribution service that
 * is not rebuilt here: written from its callers only, every answer computed from the calls it got.
 * Its state lives in the SharedPreferences file "kosp". What a real tracker sends to its server is
 * written as one log line of JSON instead. With no server, the attribution answer is the system
 * property tracker.attribution, and there are no consent partners.
 */
package com.kochava.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Tracker
{
	private static final String TAG = "Tracker";

	private static Configuration configuration;

	private static SharedPreferences state;

	public static final class Configuration
	{
		private final Context context;

		private final Map<String, Object> payload = new LinkedHashMap<String, Object>();

		private AttributionUpdateListener attributionListener;

		private ConsentStatusChangeListener consentListener;

		public Configuration( Context context )
		{
			this.context = context;
		}

		public void setAppGuid( String appGuid )
		{
			payload.put("app_guid", appGuid);
		}

		public void setInstantAppGuid( String instantAppGuid )
		{
			payload.put("instant_app_guid", instantAppGuid);
		}

		public void setPartnerName( String partnerName )
		{
			payload.put("partner_name", partnerName);
		}

		public void setLogLevel( int logLevel )
		{
			payload.put("log_level", logLevel);
		}

		public void setAttributionUpdateListener( AttributionUpdateListener listener )
		{
			attributionListener = listener;
		}

		public void setIntelligentConsentManagement( boolean intelligentConsentManagement )
		{
			payload.put("intelligent_consent_management", intelligentConsentManagement);
		}

		public void setConsentStatusChangeListener( ConsentStatusChangeListener listener )
		{
			consentListener = listener;
		}

		public void setManualManagedConsentRequirements( boolean manualManagedConsentRequirements )
		{
			payload.put("manual_managed_consent_requirements", manualManagedConsentRequirements);
		}

		public void setAppLimitAdTracking( boolean appLimitAdTracking )
		{
			payload.put("app_limit_ad_tracking", appLimitAdTracking);
		}

		public void setSleep( boolean sleep )
		{
			payload.put("sleep", sleep);
		}

		public void setIdentityLink( IdentityLink identityLink )
		{
			payload.put("identity_link", identityLink.values);
		}

		public void addCustom( JSONObject custom )
		{
			payload.put("custom", custom);
		}
	}

	public static final class Event
	{
		private final Map<String, Object> data = new LinkedHashMap<String, Object>();

		public Event( int eventType )
		{
			data.put("event_type", eventType);
		}

		public Event( String eventName )
		{
			data.put("event_name", eventName);
		}

		public void setUri( String uri )
		{
			data.put("uri", uri);
		}

		public void setSource( String source )
		{
			data.put("source", source);
		}

		public void setGooglePlayReceipt( String receipt, String signature )
		{
			data.put("receipt", receipt);
			data.put("receipt_signature", signature);
		}

		public void addCustom( JSONObject custom )
		{
			if (custom != null)
			{
				data.put("custom", custom);
			}
		}
	}

	public static final class IdentityLink
	{
		private final Map<String, String> values = new LinkedHashMap<String, String>();

		public void add( String key, String value )
		{
			values.put(key, value);
		}
	}

	/**
	 * Configures only when an app GUID was set; the device id is made on first use and kept in the
	 * state, as are the configuration's sleep and limit-ad-tracking values.
	 */
	public static void configure( Configuration configuration )
	{
		if (configuration.payload.get("app_guid") == null)
		{
			Log.w(TAG, "configure: no app GUID, not configured");
			return;
		}
		state = configuration.context.getSharedPreferences("kosp", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = state.edit();
		if (!state.contains("device_id"))
		{
			editor.putString("device_id", "KA" + UUID.randomUUID().toString().replace("-", ""));
		}
		if (configuration.payload.containsKey("sleep"))
		{
			editor.putBoolean("sleep", (Boolean)configuration.payload.get("sleep"));
		}
		if (configuration.payload.containsKey("app_limit_ad_tracking"))
		{
			editor.putBoolean("app_limit_ad_tracking", (Boolean)configuration.payload.get("app_limit_ad_tracking"));
		}
		editor.apply();
		Tracker.configuration = configuration;
		send("install", configuration.payload);

		final String attribution = System.getProperty("tracker.attribution");
		final AttributionUpdateListener listener = configuration.attributionListener;
		if ((listener != null) && (attribution != null))
		{
			state.edit().putString("attribution", attribution).apply();
			onMainThread(() -> listener.onAttributionUpdated(attribution));
		}
	}

	public static boolean isConfigured()
	{
		return configuration != null;
	}

	/**
	 * Keeps the state whatever deleteData says: the shim only passes false.
	 */
	public static void unConfigure( boolean deleteData )
	{
		configuration = null;
	}

	public static void executeAdvancedInstruction( String key, String value )
	{
		send("advanced_instruction", Collections.singletonMap(key, value));
	}

	public static void setIdentityLink( IdentityLink identityLink )
	{
		if (identityLink != null)
		{
			send("identity_link", identityLink.values);
		}
	}

	public static void sendEvent( String eventName, String eventData )
	{
		final Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("event_name", eventName);
		data.put("event_data", eventData);
		send("event", data);
	}

	public static void sendEvent( Event event )
	{
		send("event", event.data);
	}

	public static void addPushToken( String token )
	{
		send("add_push_token", Collections.singletonMap("token", token));
	}

	public static void removePushToken( String token )
	{
		send("remove_push_token", Collections.singletonMap("token", token));
	}

	/**
	 * With no server to ask, the listener is answered at once, whatever the timeout.
	 */
	public static void processDeeplink( String path, double timeout, DeeplinkProcessedListener listener )
	{
		if (isConfigured())
		{
			onMainThread(() -> listener.onDeeplinkProcessed(new Deeplink(path)));
		}
	}

	/**
	 * A fixed string in this stub, where the real tracker reports its SDK's version.
	 */
	public static String getVersion()
	{
		return "stand-in 1.0";
	}

	public static String getDeviceId()
	{
		return text("device_id");
	}

	public static String getAttribution()
	{
		return text("attribution");
	}

	public static void setAppLimitAdTracking( boolean appLimitAdTracking )
	{
		store("app_limit_ad_tracking", appLimitAdTracking);
	}

	public static void setSleep( boolean sleep )
	{
		store("sleep", sleep);
	}

	public static boolean isSleep()
	{
		return flag("sleep");
	}

	public static void setConsentRequired( boolean required )
	{
		if (store("consent_requirements_known", true))
		{
			store("consent_required", required);
			consentChanged();
		}
	}

	public static void setConsentGranted( boolean granted )
	{
		if (store("consent_granted", granted))
		{
			state.edit().putLong("consent_response_time", System.currentTimeMillis()).apply();
			consentChanged();
		}
	}

	public static void clearConsentShouldPrompt()
	{
		if (store("consent_prompt_cleared", true))
		{
			consentChanged();
		}
	}

	public static boolean isConsentRequired()
	{
		return flag("consent_required");
	}

	public static boolean isConsentGranted()
	{
		return flag("consent_granted");
	}

	public static long getConsentResponseTime()
	{
		return isConfigured() ? state.getLong("consent_response_time", 0) : 0;
	}

	public static boolean isConsentShouldPrompt()
	{
		return isConsentRequired() && (getConsentResponseTime() == 0) && !flag("consent_prompt_cleared");
	}

	public static boolean isConsentRequirementsKnown()
	{
		return flag("consent_requirements_known");
	}

	public static String getConsentDescription()
	{
		return "";
	}

	public static String getConsentPartnersJson()
	{
		return "[]";
	}

	/**
	 * Writes what a real tracker would send to its server; ignored while not configured.
	 */
	private static void send( String action, Map<String, ?> data )
	{
		if (isConfigured())
		{
			final Map<String, Object> line = new LinkedHashMap<String, Object>();
			line.put("action", action);
			line.put("data", data);
			Log.i(TAG, new JSONObject(line).toString());
		}
	}

	/**
	 * Keeps a value in the state; false, and nothing kept, while not configured.
	 */
	private static boolean store( String key, boolean value )
	{
		if (isConfigured())
		{
			state.edit().putBoolean(key, value).apply();
		}
		return isConfigured();
	}

	private static boolean flag( String key )
	{
		return isConfigured() && state.getBoolean(key, false);
	}

	private static String text( String key )
	{
		return isConfigured() ? state.getString(key, "") : "";
	}

	private static void consentChanged()
	{
		final ConsentStatusChangeListener listener = configuration.consentListener;
		if (listener != null)
		{
			onMainThread(listener::onConsentStatusChange);
		}
	}

	private static void onMainThread( Runnable runnable )
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
