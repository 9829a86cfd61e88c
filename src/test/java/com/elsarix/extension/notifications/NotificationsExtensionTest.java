/*
 * Drives the notifications extension the way the AIR runtime would, under Robolectric. setUp
 * builds an activity, creates a context and attaches it, and status events are collected as "code
 * level" strings. Each test calls a function by name, with arguments converted by
 * ExtensionHost.toObject. Permission requests are answered by
 * ExtensionHost.launchStartedActivities, and then the main looper is idled. The tests check the
 * returned booleans, the permissions handed to AuthorisationActivity and the authorisation:changed
 * event for each outcome.
 */
package com.elsarix.extension.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.notifications.permissions.AuthorisationActivity;

import host.ExtensionHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsExtensionTest
{
	private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;

	private static final String VIBRATE = Manifest.permission.VIBRATE;

	/**
	 * A JSON array string, the form readPermissions parses from args[0].
	 */
	private static final String NEEDED = "[\"" + NOTIFY + "\", \"" + VIBRATE + "\"]";

	private final List<String> events = new ArrayList<String>();

	private Activity activity;

	private FREContext context;

	private Map<String, FREFunction> functions;


	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FREExtension extension = new NotificationsExtension();
		extension.initialize();
		context = extension.createContext("");
		// Attach must come before any call, because the context's activity and its event sink are
		// set only here.
		context.attach(activity, (code, level) -> events.add(code + " " + level));
		functions = context.getFunctions();
	}


	/**
	 * Calls a function as the runtime does.
	 */
	private String call( String name, Object... args )
	{
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; ++i)
		{
			objects[i] = ExtensionHost.toObject(args[i]);
		}
		// String.valueOf turns a null result into "null", which is what
		// malformedArgumentsReturnNull compares against; an unknown name would throw
		// NullPointerException.
		return String.valueOf(functions.get(name).call(context, objects));
	}


	/**
	 * Requests the permissions, and has the system answer, granting those given.
	 */
	private Activity request( String... grant ) throws Exception
	{
		assertEquals("true", call("requestPermissions", NEEDED));
		Activity started = ExtensionHost.launchStartedActivities(activity, Arrays.asList(grant));
		// Runs whatever was posted to the main looper, so the test reads events only after that
		// work is done.
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}


	@Test
	public void hasPermissionsOnceGranted() throws Exception
	{
		// A fresh Robolectric app has nothing granted, so the answer starts as false.
		assertEquals("false", call("hasPermissions", NEEDED));
		request(NOTIFY, VIBRATE);
		assertEquals("true", call("hasPermissions", NEEDED));
	}


	@Test
	public void requestPermissionsReportsAuthorisedAndFinishes() throws Exception
	{
		Activity started = request(NOTIFY, VIBRATE);
		assertTrue(started instanceof AuthorisationActivity);
		assertTrue(started.isFinishing());
		assertEquals("[authorisation:changed {\"status\":\"authorised\"}]", events.toString());
	}


	@Test
	public void shouldExplainPermissionsWhenTheSystemSaysSo()
	{
		assertEquals("false", call("shouldExplainPermissions", NEEDED));
		// Only VIBRATE asks for a rationale, yet the answer turns true, so one listed permission
		// is enough.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(VIBRATE, true);
		assertEquals("true", call("shouldExplainPermissions", NEEDED));
	}


	@Test
	public void optionalPermissionsAreKeptOnlyWhenTheManifestDeclaresThem()
	{
		// CAMERA is passed as optional, but the extra is expected to hold only NOTIFY and then
		// VIBRATE, required permissions first.
		call("requestPermissions", "[\"" + NOTIFY + "\"]", "[\"" + VIBRATE + "\", \"" + Manifest.permission.CAMERA + "\"]");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(new String[] { NOTIFY, VIBRATE }, started.getStringArrayExtra(AuthorisationActivity.EXTRA_PERMISSIONS));
	}


	@Test
	public void statusIsShouldExplainOrDenied() throws Exception
	{
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(VIBRATE, true);
		// The first request grants NOTIFY only and is expected to give should_explain; the second
		// grants nothing and is expected to give denied.
		request(NOTIFY);
		request();
		assertEquals("[authorisation:changed {\"status\":\"should_explain\"}, authorisation:changed {\"status\":\"denied\"}]", events.toString());
	}


	@Test
	public void cancelledRequestIsNotDetermined()
	{
		// Builds AuthorisationActivity directly, bypassing requestPermissions, so the test
		// controls the result it receives.
		Intent intent = new Intent(activity, AuthorisationActivity.class).putExtra(AuthorisationActivity.EXTRA_PERMISSIONS, new String[] { NOTIFY });
		Activity started = Robolectric.buildActivity(AuthorisationActivity.class, intent).setup().get();
		// Empty arrays, as for a cancelled request, under the code the activity itself requested
		// with.
		started.onRequestPermissionsResult(shadowOf(started).getLastRequestedPermission().requestCode, new String[0], new int[0]);
		assertEquals("[authorisation:changed {\"status\":\"not_determined\"}]", events.toString());
	}


	@Test
	public void resultForAnotherRequestDispatchesNothingButFinishes()
	{
		Intent intent = new Intent(activity, AuthorisationActivity.class).putExtra(AuthorisationActivity.EXTRA_PERMISSIONS, new String[] { NOTIFY });
		Activity started = Robolectric.buildActivity(AuthorisationActivity.class, intent).setup().get();
		started.onRequestPermissionsResult(12, new String[] { NOTIFY }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(events.isEmpty());
		// The activity is expected to finish even when it dispatches nothing.
		assertTrue(started.isFinishing());
	}


	@Test
	public void malformedArgumentsReturnNull()
	{
		// Unparseable JSON makes readPermissions throw; PermissionsFunction hands the exception to
		// Errors and returns null.
		assertEquals("null", call("hasPermissions", "not json"));
		// With no arguments, readPermissions yields null for both lists, and the call is still
		// expected to return null rather than a boolean.
		assertEquals("null", call("requestPermissions"));
	}

}
