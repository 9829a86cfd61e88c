package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Host example: does the AIR runtime's part, and the Android system's, under Robolectric. It loads
 * the extension named by -Dextension, runs the calls in the file named by -Dcalls (a JSON array a
 * line: the function's name, then its arguments) and prints what each returned and the status
 * events that followed. Permission requests are answered granting those in -Dgrant; the system
 * asks for a rationale for those in -Drationale (both comma-separated).
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionHost
{
	@Test
	public void run() throws Exception
	{
		// Sends Log output, Tracker's send lines included, to stdout next to the results.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Rationales are set before the extension loads, so its first call already sees them.
		for (String permission : list(System.getProperty("rationale")))
		{
			shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		}

		// Needs a public no-argument constructor, and the cast fails unless the class implements
		// FREExtension.
		FREExtension extension = (FREExtension)Class.forName(System.getProperty("extension")).getDeclaredConstructor().newInstance();
		extension.initialize();
		FREContext context = extension.createContext("");
		List<String> events = new ArrayList<String>();
		context.attach(activity, (code, level) -> events.add(code + " " + level));
		Map<String, FREFunction> functions = context.getFunctions();

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
		{
			// Blank lines are skipped, so a calls file may space out its calls.
			if (line.isBlank())
			{
				continue;
			}
			JSONArray call = new JSONArray(line);
			// Element 0 is the function name and the rest are arguments: ["hasPermissions", "[]"]
			// gives one argument.
			FREObject[] args = new FREObject[call.length() - 1];
			for (int i = 0; i < args.length; ++i)
			{
				args[i] = toObject(call.get(i + 1));
			}
			// An unknown function name gets null from the map, so this throws
			// NullPointerException.
			FREObject result = functions.get(call.getString(0)).call(context, args);
			System.out.println("call " + call.getString(0) + " returned " + result);
			// Runs after every call; a call that starts no activity leaves nothing to answer.
			launchStartedActivities(activity, list(System.getProperty("grant")));
			// Runs posted work, so the events it sends print under this call.
			shadowOf(Looper.getMainLooper()).idle();
			for (String event : events)
			{
				System.out.println("event " + event);
			}
			// Cleared so that each call prints only its own events.
			events.clear();
		}

		context.dispose();
		extension.dispose();
	}

	/**
	 * As the runtime hands an argument over: a string, boolean or number; anything else as null.
	 */
	public static FREObject toObject( Object arg )
	{
		// Every Number becomes a double, so 7 is handed over as 7.0. JSON objects, arrays and null
		// become null.
		return (arg instanceof String) ? FREObject.newObject((String)arg)
				: (arg instanceof Boolean) ? FREObject.newObject((Boolean)arg)
				: (arg instanceof Number) ? FREObject.newObject(((Number)arg).doubleValue()) : null;
	}

	/**
	 * The system's part: launches each activity the app started and answers its permission
	 * request, granting those listed and denying the rest. Returns the last one launched, if any.
	 */
	public static Activity launchStartedActivities( Activity activity, List<String> grant ) throws Exception
	{
		Activity started = null;
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
		{
			if (intent.getComponent() == null)
			{
				// The system's own permission dialog, answered below.
				continue;
			}
			// Throws unless the target class can be loaded and is an Activity.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			started = Robolectric.buildActivity(type, intent).setup().get();
			ShadowActivity.PermissionsRequest request = shadowOf(started).getLastRequestedPermission();
			if (request != null)
			{
				String[] permissions = request.requestedPermissions;
				int[] results = new int[permissions.length];
				for (int i = 0; i < permissions.length; ++i)
				{
					boolean granted = grant.contains(permissions[i]);
					if (granted)
					{
						// Also granted in the application, so later permission checks see it.
						shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
					}
					results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				}
				// Delivered as the system would, with the request code the activity used.
				started.onRequestPermissionsResult(request.requestCode, permissions, results);
			}
		}
		return started;
	}

	private static List<String> list( String commaSeparated )
	{
		// "a,b" gives [a, b]. Spaces are kept, and an empty property gives one empty name.
		return (commaSeparated == null) ? new ArrayList<String>() : Arrays.asList(commaSeparated.split(","));
	}
}
