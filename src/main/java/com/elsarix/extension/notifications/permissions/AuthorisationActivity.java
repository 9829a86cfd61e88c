/*
 * Shows the system permission dialog for the permission names passed in EXTRA_PERMISSIONS, then
 * reports a single combined status. onCreate reads the names, onStart issues the request, and
 * onRequestPermissionsResult folds the per-permission results into one AuthorisationStatus value.
 * That value is sent through Authorisation.extContext as an AuthorisationEvent.CHANGED event, and
 * the activity then finishes itself.
 */
package com.elsarix.extension.notifications.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.elsarix.extension.notifications.permissions.events.AuthorisationEvent;
import com.elsarix.extension.notifications.utils.Errors;
import com.elsarix.extension.notifications.utils.Logger;

public class AuthorisationActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		try
		{
			// Missing extras throw here and are passed to Errors.handleException, which leaves
			// _permissions unset.
			_permissions = this.getIntent().getExtras().getStringArray(EXTRA_PERMISSIONS);
		}
		catch( Exception e )
		{
			Errors.handleException(e);
		}
	}



	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart runs each time the activity becomes visible; the request code is the one the
		// result handler checks before dispatching.
		ActivityCompat.requestPermissions( this, _permissions, PERMISSIONS_REQUEST );
	}



	/**
	 * Combines the request results into a single status and dispatches it to the extension context
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		Logger.d(TAG, "onRequestPermissionsResult( %d, %s, %s )", requestCode, "", "");

		//	Process the results
		// Empty results for a non-empty request mean the system cancelled the interaction, so
		// nothing was decided.
		String status = (grantResults.length == 0 && _permissions.length > 0) ? AuthorisationStatus.NOT_DETERMINED : AuthorisationStatus.AUTHORISED;
		// Each refusal lowers the status, and once it is DENIED the rationale check is skipped so
		// it stays DENIED; for example, results [granted, refused with rationale, refused without]
		// go AUTHORISED, then SHOULD_EXPLAIN, then DENIED.
		for (int i=0; i<permissions.length; ++i)
		{
			Logger.d(TAG, "%s=%d", permissions[i], grantResults[i]);
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				if (!status.equals(AuthorisationStatus.DENIED) && ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[i] ))
				{
					status = AuthorisationStatus.SHOULD_EXPLAIN;
				}
				else
				{
					status = AuthorisationStatus.DENIED;
				}
			}
		}

		//	Return the result to the app
		if (PERMISSIONS_REQUEST == requestCode)
		{
			if (Authorisation.extContext != null)
			{
				Authorisation.extContext.dispatchEvent(
						AuthorisationEvent.CHANGED,
						AuthorisationEvent.formatForEvent(status) );
			}
		}

		// Every result callback ends here, so the activity never remains on top of the app.
		finish();
	}

	public static final String	EXTRA_PERMISSIONS	= "extra_permissions";

	private String[]				_permissions;

	private static final int			PERMISSIONS_REQUEST = 11;

	private static final String 		TAG = AuthorisationActivity.class.getSimpleName();

}
