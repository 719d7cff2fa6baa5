// Stand-in for Google Play services' ConnectionResult (device service, not rebuilt).
package com.google.android.gms.common;

public class ConnectionResult {
}
