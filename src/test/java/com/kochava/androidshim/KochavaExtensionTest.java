/*
 * Exercises the Kochava shim's AIR functions against the Tracker stub under Robolectric. Arguments
 * go in through ExtensionHost.toObject, and the main looper is idled after each call so that
 * posted listener callbacks run. What the tracker would send is read back from its "Tracker" log
 * lines, and status events are checked as "code level" strings. The stub keeps its configuration
 * in a static field, and the attribution answer comes from a system property. tearDown clears both
 * so they don't carry over into the next test.
 */
package com.kochava.androidshim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import host.ExtensionHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KochavaExtensionTest
{
	/**
	 * The smallest config that configures: the stub's configure returns early when no app_guid was
	 * set.
	 */
	private static final String CONFIG = "{\"androidAppGUIDString\": \"app-guid\"}";

	private final List<String> events = new ArrayList<String>();

	private Activity activity;

	private FREExtension extension;

	private FREContext context;

	private Map<String, FREFunction> functions;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		extension = new KochavaExtension();
		extension.initialize();
		context = extension.createContext("");
		context.attach(activity, (code, level) -> events.add(code + " " + level));
		functions = context.getFunctions();
	}

	@After
	public void tearDown()
	{
		// Clears the stub's static configuration, which would otherwise outlive this test.
		call("ffiExecuteAdvancedInstruction", "INTERNAL_UNCONFIGURE", "");
		// configure reads this property as the attribution answer, so a value left over would leak
		// into later tests.
		System.clearProperty("tracker.attribution");
		context.dispose();
		extension.dispose();
	}

	/**
	 * Calls a function as the runtime does, then runs the main looper.
	 */
	private String call(String name, Object... args)
	{
		final FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; ++i)
		{
			objects[i] = ExtensionHost.toObject(args[i]);
		}
		final FREObject result = functions.get(name).call(context, objects);
		// Tracker posts listener callbacks to the main looper; idling delivers them as events
		// before the result is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return String.valueOf(result);
	}

	/**
	 * What the tracker was last handed to send, checked to be of that action; and how many sends
	 * there were.
	 */
	private static JSONObject sent(String action) throws Exception
	{
		final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tracker");
		// Parses the last line under the tag as the {action, data} object Tracker.send writes;
		// throws IndexOutOfBoundsException if nothing was sent.
		final JSONObject line = new JSONObject(logs.get(logs.size() - 1).msg);
		assertEquals(action, line.getString("action"));
		return line.getJSONObject("data");
	}

	private static int sends()
	{
		return ShadowLog.getLogsForTag("Tracker").size();
	}

	@Test
	public void configureHandsTheOptionsToTheTracker() throws Exception
	{
		// The shim is expected to translate keys: androidAppGUIDString becomes app_guid,
		// instant_app_id becomes instant_app_guid, and identityLink, given as a JSON string,
		// becomes an object.
		assertEquals("true", call("ffiConfigure", "{\"androidAppGUIDString\": \"app-guid\", \"instant_app_id\": \"instant\", "
				+ "\"partnerName\": \"partner\", \"logLevel\": \"dEbUg\", \"sleepBool\": true, \"custom\": {\"k\": \"v\"}, "
				+ "\"identityLink\": \"{\\\"user\\\": \\\"u1\\\"}\"}"));
		final JSONObject install = sent("install");
		assertEquals("app-guid", install.getString("app_guid"));
		assertEquals("instant", install.getString("instant_app_guid"));
		assertEquals("partner", install.getString("partner_name"));
		// The mixed-case "dEbUg" is expected to map to level 4.
		assertEquals(4, install.getInt("log_level"));
		assertEquals("{\"k\":\"v\"}", install.getJSONObject("custom").toString());
		assertEquals("{\"user\":\"u1\"}", install.getJSONObject("identity_link").toString());
		// sleepBool reaches the stub's state through Configuration.setSleep, which configure
		// copies into "kosp".
		assertEquals("true", call("ffiGetSleep"));
	}

	@Test
	public void configureRejectsBadConfigsAndKeepsDefaultLogLevel() throws Exception
	{
		// A JSON array instead of an object fails, and so does a config without the app GUID.
		assertEquals("false", call("ffiConfigure", "[\"not an object\"]"));
		assertEquals("false", call("ffiConfigure", "{\"partnerName\": \"partner\"}"));
		// Neither attempt configured the stub, and its text() answers "" while unconfigured.
		assertEquals("", call("ffiGetDeviceId"));
		// A bare number and an unknown name such as "verbose" both leave log_level out of the
		// install payload.
		call("ffiConfigure", "{\"androidAppGUIDString\": \"app-guid\", \"logLevel\": 6}");
		assertFalse(sent("install").has("log_level"));
		call("ffiConfigure", "{\"androidAppGUIDString\": \"app-guid\", \"logLevel\": \"verbose\"}");
		assertFalse(sent("install").has("log_level"));
	}

	@Test
	public void advancedInstructionsAreHandedOnButInternalOnesActLocally() throws Exception
	{
		call("ffiConfigure", CONFIG);
		// Keys that aren't internal go to Tracker.executeAdvancedInstruction, which logs them as a
		// one-entry map.
		call("ffiExecuteAdvancedInstruction", "session", "off");
		assertEquals("off", sent("advanced_instruction").getString("session"));
		final int before = sends();
		call("ffiExecuteAdvancedInstruction", "INTERNAL_UNCONFIGURE", "");
		// INTERNAL_UNCONFIGURE sends nothing; it unconfigures the tracker, so the device id then
		// reads as "".
		assertEquals(before, sends());
		assertEquals("", call("ffiGetDeviceId"));
	}

	@Test
	public void deviceIdSurvivesUnconfigureButNotReset()
	{
		call("ffiConfigure", CONFIG);
		final String deviceId = call("ffiGetDeviceId");
		assertFalse(deviceId.isEmpty());
		call("ffiExecuteAdvancedInstruction", "INTERNAL_UNCONFIGURE", "");
		call("ffiConfigure", CONFIG);
		// The id survives because unConfigure leaves "kosp" alone, and configure creates an id
		// only when none is stored.
		assertEquals(deviceId, call("ffiGetDeviceId"));
		// INTERNAL_RESET is expected to drop the stored id, so the next configure creates a new
		// one.
		call("ffiExecuteAdvancedInstruction", "INTERNAL_RESET", "");
		call("ffiExecuteAdvancedInstruction", "INTERNAL_UNCONFIGURE", "");
		call("ffiConfigure", CONFIG);
		assertNotEquals(deviceId, call("ffiGetDeviceId"));
	}

	@Test
	public void identityLinkKeepsStringsAndSkipsEmptyOrMalformedLinks() throws Exception
	{
		call("ffiConfigure", CONFIG);
		call("ffiSetIdentityLink", "{\"email\": \"a@b.c\", \"id\": 7}");
		// Only string values are kept, so the numeric id is dropped.
		assertEquals("{\"email\":\"a@b.c\"}", sent("identity_link").toString());
		final int before = sends();
		// An empty object, malformed JSON and a missing argument are all expected to send nothing.
		call("ffiSetIdentityLink", "{}");
		call("ffiSetIdentityLink", "{not json");
		call("ffiSetIdentityLink");
		assertEquals(before, sends());
	}

	@Test
	public void attributionIsDispatchedOnlyWhenAskedFor()
	{
		// Set before configuring, because configure reads the property at that moment.
		System.setProperty("tracker.attribution", "{\"network\": \"organic\"}");
		call("ffiConfigure", CONFIG);
		// Without retrieveAttribution no listener is expected, so configure dispatches nothing.
		assertTrue(events.isEmpty());
		call("ffiConfigure", "{\"androidAppGUIDString\": \"app-guid\", \"retrieveAttribution\": true}");
		// The second configure has a listener; the stub stores the answer and posts it, and the
		// idle in call() delivers it.
		assertEquals("[attribution-notification {\"network\": \"organic\"}]", events.toString());
		// Read back from the "attribution" entry that configure stored.
		assertEquals("{\"network\": \"organic\"}", call("ffiGetAttribution"));
	}

	@Test
	public void appLimitAdTrackingIsKept()
	{
		call("ffiConfigure", CONFIG);
		call("ffiSetAppLimitAdTracking", true);
		// The stub has no getter, so the stored flag is read straight from "kosp".
		assertTrue(activity.getSharedPreferences("kosp", Context.MODE_PRIVATE).getBoolean("app_limit_ad_tracking", false));
	}

	@Test
	public void sendDeepLinkSendsADeepLinkEvent() throws Exception
	{
		call("ffiConfigure", CONFIG);
		call("ffiSendDeepLink", "app://open", "push");
		// Expects an Event built from the int type 16, then uri and source in that order;
		// JSONObject escapes the slashes.
		assertEquals("{\"event_type\":16,\"uri\":\"app:\\/\\/open\",\"source\":\"push\"}", sent("event").toString());
	}

	@Test
	public void eventsWithoutInfoAreSentWithEmptyInfo() throws Exception
	{
		call("ffiConfigure", CONFIG);
		call("ffiSendEventWithInfoString", "level", "3");
		assertEquals("{\"event_name\":\"level\",\"event_data\":\"3\"}", sent("event").toString());
		// A missing info string is sent as "", and a missing dictionary as "{}".
		call("ffiSendEventWithInfoString", "level");
		assertEquals("", sent("event").getString("event_data"));
		call("ffiSendEventWithInfoDictionary", "level");
		assertEquals("{}", sent("event").getString("event_data"));
	}

	@Test
	public void googlePlayReceiptEventCarriesReceiptAndInfo() throws Exception
	{
		call("ffiConfigure", CONFIG);
		call("ffiSendEventGooglePlayReceipt", "buy", "{\"sku\": \"gems\"}", "receipt", "signature");
		// Event keeps insertion order, so this string expects the receipt to be set before custom.
		assertEquals("{\"event_name\":\"buy\",\"receipt\":\"receipt\",\"receipt_signature\":\"signature\",\"custom\":{\"sku\":\"gems\"}}",
				sent("event").toString());
	}

	@Test
	public void versionIsTheTrackers()
	{
		// Only non-emptiness is checked, so any version string passes.
		assertFalse(call("ffiGetVersion").isEmpty());
	}

	@Test
	public void pushTokensAreAddedAndRemoved() throws Exception
	{
		call("ffiConfigure", CONFIG);
		call("ffiAddPushToken", "token");
		assertEquals("token", sent("add_push_token").getString("token"));
		call("ffiRemovePushToken", "token");
		assertEquals("token", sent("remove_push_token").getString("token"));
	}

	@Test
	public void sleepIsSetAndMissingOrWrongArgumentsChangeNothing()
	{
		call("ffiConfigure", CONFIG);
		call("ffiSetSleep", true);
		assertEquals("true", call("ffiGetSleep"));
		// No argument, and a string where a boolean is expected, both leave sleep true.
		call("ffiSetSleep");
		call("ffiSetSleep", "false");
		assertEquals("true", call("ffiGetSleep"));
	}

	@Test
	public void consentIsRequiredPromptedAndGranted() throws Exception
	{
		// consentIntelligentManagement is expected to install the consent listener; without it no
		// consent events appear, as the next test shows.
		call("ffiConfigure", "{\"androidAppGUIDString\": \"app-guid\", \"consentIntelligentManagement\": true}");
		// The stub marks requirements known first, then required, then posts one change.
		call("ffiSetConsentRequired", true);
		JSONObject status = new JSONObject(call("ffiGetConsentStatus"));
		// should_prompt is true because consent is required, there is no response time yet and the
		// prompt is not cleared.
		assertTrue(status.getBoolean("required") && status.getBoolean("should_prompt") && status.getBoolean("requirements_known"));
		// The stub has no partners, since getConsentPartnersJson is "[]".
		assertEquals(0, status.getJSONArray("partners").length());
		call("ffiSetConsentPrompted");
		assertFalse(new JSONObject(call("ffiGetConsentStatus")).getBoolean("should_prompt"));
		call("ffiSetConsentGranted", true);
		status = new JSONObject(call("ffiGetConsentStatus"));
		// Granting stores the current time as the response time, so it is above 0.
		assertTrue(status.getBoolean("granted") && (status.getLong("response_time") > 0));
		// One event each for required, prompted and granted, each carrying the data {}.
		assertEquals(3, events.size());
		assertEquals("consent-status-change-notification {}", events.get(0));
	}

	@Test
	public void consentEventsOnlyWithIntelligentManagement()
	{
		call("ffiConfigure", "{\"androidAppGUIDString\": \"app-guid\", \"consentIntelligentManagement\": false}");
		call("ffiSetConsentRequired", true);
		// No listener was set, so consentChanged posts nothing.
		assertTrue(events.isEmpty());
	}

	@Test
	public void processDeeplinkDispatchesTheDeeplinkWithItsId() throws Exception
	{
		call("ffiConfigure", CONFIG);
		call("ffiProcessDeeplink", "link-1", "app://open");
		// Without the third, timeout argument, nothing is expected to reach the tracker.
		assertTrue(events.isEmpty());
		call("ffiProcessDeeplink", "link-1", "app://open", 2.0);
		assertEquals(1, events.size());
		// Strips the "code " prefix that the attach lambda adds, leaving the event's JSON data.
		final JSONObject data = new JSONObject(events.get(0).substring("process-deeplink-notification ".length()));
		assertEquals("link-1", data.getString("id"));
		// deeplink is a JSON string inside the data; the stub's Deeplink gives the url as given as
		// its destination.
		assertEquals("app://open", new JSONObject(data.getString("deeplink")).getString("destination"));
	}
}
