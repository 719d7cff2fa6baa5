/*
 * Connects a location client when the app's GPS setting is on, and keeps the static
 * AppsBuilderApplication.mLocationClient in step with that client's callbacks. The same object is
 * passed as both listeners, so a connection logs the last location, while a disconnect or a failed
 * connection clears the shared field.
 */
package com.melroren.baskinta.com;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * Starts the user's location retrieve, and is the callbacks of its LocationClient
 */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = "AppsBuilderExtra";

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context c) {
		// The field is set before connect() because onConnected reads the client back from it;
		// calling this again replaces any earlier client in the field.
		AppsBuilderApplication.mLocationClient = new LocationClient(c, this, this);
		AppsBuilderApplication.mLocationClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "location connected, last location: " + AppsBuilderApplication.mLocationClient.getLastLocation());
	}

	@Override
	public void onDisconnected() {
		// A new client is made on the next getGoogleServicesLocationClient
		AppsBuilderApplication.mLocationClient = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Cleared as on disconnect, so a client that never connected does not stay in the shared
		// field.
		AppsBuilderApplication.mLocationClient = null;
	}
}
