/*
 * Checks and requests Android runtime permissions for the extension. The constructor stores the
 * extension context in the static extContext field. The instance methods take their activity from
 * that field, and AuthorisationActivity reads it to send results back. requestPermissions starts
 * AuthorisationActivity, and the outcome arrives later as an AuthorisationEvent.CHANGED event.
 * hasPermissions and shouldExplainPermissions answer from the current state straight away.
 * filterOptionalPermissionsFromManifest builds the list to request, adding optional permissions
 * only when the manifest declares them.
 */
package com.elsarix.extension.notifications.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.notifications.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class Authorisation
{
	private static final String TAG = Authorisation.class.getSimpleName();



	public Authorisation( IExtensionContext extensionContext )
	{
		// The field is static, so the context from the most recent construction is the one every
		// instance and AuthorisationActivity use.
		extContext = extensionContext;
	}


	/**
	 * The result is the required list plus each optional permission found in the manifest's
	 * requested permissions; for example, required [A], optional [B, C] and a manifest declaring A
	 * and C gives [A, C], while a null or empty optional list gives a copy of the required list.
	 */
	public static String[] filterOptionalPermissionsFromManifest( Context context, List<String> permissions, List<String> optionalPermissions )
	{
		ArrayList<String> listPermissions = new ArrayList<String>(permissions);
		if (optionalPermissions != null && optionalPermissions.size() > 0)
		{
			try
			{
				// Any exception here, including iterating a null requestedPermissions, is printed
				// and swallowed, so the required permissions are still returned along with any
				// optional ones matched before the failure.
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
				for (String permission : optionalPermissions)
				{
					for (int i=0; i<pi.requestedPermissions.length; ++i)
					{
						if (permission.equals(pi.requestedPermissions[i]))
						{
							listPermissions.add(permission);
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return listPermissions.toArray(new String[0]);
	}


	/**
	 * The loop does not stop at the first refusal, so every permission is checked and logged; an
	 * empty array returns true.
	 */
	public boolean hasPermissions( String[] permissions )
	{
		Logger.d(TAG, "hasPermissions()");
		boolean hasPermissions = true;
		for (int i = 0; i < permissions.length; ++i)
		{
			if (!hasPermission(permissions[i]))
			{
				hasPermissions = false;
			}
		}
		return hasPermissions;
	}


	public boolean hasPermission( String permission )
	{
		boolean hasPermission = true;
		// Below API 23, permissions are decided at install, so the activity's own
		// checkCallingOrSelfPermission is used instead of the compat check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(extContext.getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
			{
				hasPermission = false;
			}
		}
		else
		{
			if ( extContext.getActivity().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED )
			{
				hasPermission = false;
			}
		}

		Logger.d(TAG, "hasPermission( %s )=%s", permission, (hasPermission ? "true" : "false"));
		return hasPermission;
	}


	//--------------------------------------
	// Permission requests
	//--------------------------------------

	public boolean requestPermissions( String[] permissions )
	{
		Logger.d(TAG, "requestPermissions()");
		// Below API 23 nothing is launched, and true is returned either way, so the return value
		// never reports the grant outcome.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Intent i = new Intent( extContext.getActivity(), AuthorisationActivity.class);
			i.putExtra(AuthorisationActivity.EXTRA_PERMISSIONS, permissions );
			extContext.getActivity().startActivity(i);
		}
		return true;

	}



	/**
	 * Returns true if at least one permission should show a rationale; an empty array returns
	 * false.
	 */
	public boolean shouldExplainPermissions( String[] permissions )
	{
		Logger.d(TAG, "shouldExplainPermissions()");
		boolean should = false;
		for (int i=0; i<permissions.length; ++i)
		{
			if (shouldExplainPermission(permissions[i]))
			{
				should = true;
			}
		}
		return should;
	}


	public boolean shouldExplainPermission( String permission )
	{
		Logger.d(TAG, "shouldExplainPermission( %s )", permission);
		return ActivityCompat.shouldShowRequestPermissionRationale( extContext.getActivity(), permission );
	}


	/**
	 * Stays null until an Authorisation is constructed; AuthorisationActivity checks it for null
	 * before dispatching.
	 */
	public static IExtensionContext extContext;

}
