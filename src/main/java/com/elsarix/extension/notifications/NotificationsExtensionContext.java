package com.elsarix.extension.notifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.notifications.permissions.Authorisation;
import com.elsarix.extension.notifications.utils.Errors;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * AIR native extension context that bridges ActionScript calls to Authorisation and hands its
 * events back as status events.
 */
public class NotificationsExtensionContext extends FREContext implements IExtensionContext
{
	private final Authorisation authorisation = new Authorisation( this );


	@Override
	public void dispatchEvent( String code, String data )
	{
		dispatchStatusEventAsync( code, data );
	}


	/**
	 * Reads a JSON array string of permissions; an absent or null argument gives null.
	 */
	private static List<String> readPermissions( FREObject[] args, int index ) throws Exception
	{
		// An absent or null argument means none given, so args[1] may be left out.
		if (index >= args.length || args[index] == null)
		{
			return null;
		}
		// A non-string argument or malformed JSON throws here, and the function then returns null.
		JSONArray array = new JSONArray( args[index].getAsString() );
		List<String> permissions = new ArrayList<String>();
		for (int i = 0; i < array.length(); ++i)
		{
			permissions.add( array.getString(i) );
		}
		return permissions;
	}


	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Keyed by the Authorisation method each function calls.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put( "hasPermissions", new PermissionsFunction( authorisation::hasPermissions ) );
		functionMap.put( "shouldExplainPermissions", new PermissionsFunction( authorisation::shouldExplainPermissions ) );
		functionMap.put( "requestPermissions", new PermissionsFunction( authorisation::requestPermissions ) );
		return functionMap;
	}


	@Override
	public void dispose()
	{
	}


	/**
	 * args[0]: the permissions the app needs; args[1], optional: those it can do without, kept
	 * only when the manifest declares them.
	 */
	private class PermissionsFunction implements FREFunction
	{
		/**
		 * An Authorisation method that takes the filtered permissions and answers true or false.
		 */
		private final Predicate<String[]> method;


		PermissionsFunction( Predicate<String[]> method )
		{
			this.method = method;
		}


		@Override
		public FREObject call( FREContext freContext, FREObject[] freObjects )
		{
			try
			{
				String[] permissions = Authorisation.filterOptionalPermissionsFromManifest(
						getActivity(),
						readPermissions( freObjects, 0 ),
						readPermissions( freObjects, 1 ) );
				// The method's answer goes back to ActionScript as a boolean.
				return FREObject.newObject( method.test( permissions ) );
			}
			catch (Exception e)
			{
				// The exception is only logged, so the caller gets null rather than false and can
				// tell a failure from a negative answer.
				Errors.handleException( e );
			}
			return null;
		}

	}

}
