/*
 * Checks, through Robolectric and the local app server that AppTest starts, the app's device-side
 * jobs: the definition cache across cold starts, the category tree, the settings rules, the
 * message bar, the location client, beacon storage and the shared media player. Most tests launch
 * quietly so the startup chain does not run, then call AppsBuilderApplication directly. Job
 * callbacks write their result into a one-element array that the lambdas share.
 */
package com.melroren.baskinta.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import appserver.AppServer;

import com.google.android.gms.location.LocationClient;
import com.melroren.baskinta.com.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceJobsTest extends AppTest {

    /**
     * A one-slot holder the lambdas can write; it is reset to null before each job call so that a
     * stale result cannot make a check pass.
     */
    private final ABResult[] result = new ABResult[1];

    /**
     * Builds a mutable list of tree positions, one index per level of categories, as the category
     * lookups below use them.
     */
    private static ArrayList<Integer> positions(Integer... positions) {
        return new ArrayList<Integer>(Arrays.asList(positions));
    }

    @Test
    public void appDefinitionSurvivesAColdStart() throws Exception {
        final AppsBuilderMain main = launch(null);
        // A full launch reaches the login view only after the definition has been downloaded and
        // stored.
        waitFor(() -> shown(main, R.id.login));
        SharedPreferences settings = main.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String served = served().toString();

        // After a cold start, getJsonApp must rebuild the definition from storage.
        coldStart();
        assertEquals(served, AppsBuilderApplication.getJsonApp(main).toString());
        // With the json preference removed as well, the definition must come from the file cache,
        // and getJsonApp must write it back to the preference.
        settings.edit().remove("json").commit();
        coldStart();
        assertEquals(served, AppsBuilderApplication.getJsonApp(main).toString());
        assertEquals(served, settings.getString("json", ""));
    }

    @Test
    public void categoryTreeIsWalkedAndGrownByPositions() throws Exception {
        AppsBuilderMain main = launchQuiet();
        JSONObject json = served();
        AppsBuilderApplication.setJsonApp(main, json);

        assertEquals(ABResult.SUCCESS, app.checkForIntegrity(main, json));
        // A definition without the expected structure must fail the integrity check.
        assertEquals(ABResult.FAILED, app.checkForIntegrity(main, new JSONObject("{\"name\":\"x\"}")));
        assertEquals("Village", AppsBuilderApplication.getABCategory(main, positions(2, 0)).getString("name"));
        // Empty positions return the root definition itself, the same object, not a copy.
        assertSame(json, AppsBuilderApplication.getABCategory(main, positions()));
        // An index past the end of a level gives null rather than an exception.
        assertNull(AppsBuilderApplication.getABCategory(main, positions(2, 5)));

        // Content added under a category becomes reachable one level deeper.
        app.addContentToTree(main, positions(2, 0), new JSONArray("[{\"name\":\"Church\"}]"));
        assertEquals("Church", AppsBuilderApplication.getABCategory(main, positions(2, 0, 0)).getString("name"));

        assertTrue(AppsBuilderApplication.hasBeacons(main));
        // hasBeacons reads the in-memory definition, so an empty beacons array makes it false at
        // once.
        json.put("beacons", new JSONArray());
        assertFalse(AppsBuilderApplication.hasBeacons(main));
    }

    @Test
    public void settingsKeepTheirRules() throws Exception {
        AppsBuilderMain main = launchQuiet();
        // A feed is kept in memory under the returned id and never written to the shared
        // preferences.
        String fid = app.setNextFeed(main, new JSONObject("{\"feed\":\"news\"}"));
        assertEquals("news", app.getFeed(main, fid).getString("feed"));
        assertFalse(main.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(fid));

        // isFirstStart is true only on its first call.
        assertTrue(app.isFirstStart(main));
        assertFalse(app.isFirstStart(main));

        // An empty profile object counts as no profile, while one with an id enables it.
        app.setUserProfile(main, "{}");
        assertFalse(app.enabledUserProfile(main));
        app.setUserProfile(main, "{\"id\":7}");
        assertTrue(app.enabledUserProfile(main));

        app.setServer(main, "http://elsewhere.invalid/");
        // setServer leaves the server at the baseurl string.
        assertEquals(main.getString(R.string.baseurl), app.getServer());
    }

    @Test
    public void messageBarShowsInItsColourAndItsActionHidesIt() throws Exception {
        AppsBuilderMain main = launchQuiet();
        final boolean[] clicked = new boolean[1];
        View bar = main.findViewById(R.id.mbContainer);

        // An alert bar takes the bar_alert colour, and tapping its button runs the listener and
        // hides the bar.
        app.getAbMessageBar(main, true).show("Saved offline", "UNDO", -1, () -> clicked[0] = true);
        assertEquals("Saved offline", bar(main));
        assertEquals("UNDO", text(bar, R.id.mbButton));
        assertEquals(main.getColor(R.color.bar_alert), ((ColorDrawable) bar.getBackground()).getColor());
        clickBar(main);
        assertTrue(clicked[0]);
        assertNull(bar(main));

        // The same instance with alert set to false recolours the same bar view with bar_normal.
        app.getAbMessageBar(main, false).show("Welcome", "OK", -1, null);
        assertEquals(main.getColor(R.color.bar_normal), ((ColorDrawable) bar.getBackground()).getColor());
        clickBar(main);
        assertNull(bar(main));
    }

    @Test
    public void locationClientStartsWithTheAppAndReportsTheLastLocation() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(33.98);
        location.setLongitude(35.8);
        // The shadow's last known GPS fix is what the client's getLastLocation must report.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        AppsBuilderMain main = launch(null);
        // A full launch must already have connected the shared client.
        LocationClient client = AppsBuilderApplication.mLocationClient;
        assertTrue(client.isConnected());
        // getGoogleServicesLocationClient must return the connected client rather than build a new
        // one.
        assertSame(client, AppsBuilderApplication.getGoogleServicesLocationClient(main));
        assertEquals(33.98, client.getLastLocation().getLatitude(), 0);
        // A full launch must also register the device exactly once.
        waitFor(() -> AppServer.received("device/register").size() == 1);
    }

    @Test
    public void beaconsAreStoredUpdatedAndDisabled() throws Exception {
        AppsBuilderMain main = launchQuiet();
        JSONObject json = served();
        // Without beacons the job succeeds and no database file is created.
        JSONArray beacons = (JSONArray) json.remove("beacons");
        AppsBuilderApplication.setJsonApp(main, json);
        app.beacons(main, r -> result[0] = r);
        assertEquals(ABResult.SUCCESS, result[0]);
        assertFalse(main.getDatabasePath("beacons.db").exists());

        // With Bluetooth on, the beacons are stored and no bar is shown.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        json.put("beacons", beacons);
        result[0] = null;
        app.beacons(main, r -> result[0] = r);
        assertEquals(ABResult.SUCCESS, result[0]);
        assertNull(bar(main));

        // With Bluetooth off the job still succeeds, but the bar asks the user to turn Bluetooth
        // on; the first beacon's message is edited and the second beacon is dropped from the
        // definition.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        beacons.getJSONObject(0).put("message", "Mass at noon");
        beacons.remove(1);
        result[0] = null;
        app.beacons(main, r -> result[0] = r);
        assertEquals(ABResult.SUCCESS, result[0]);
        assertEquals("Turn on Bluetooth to receive the beacons' messages", bar(main));

        DBBeaconsAdapter db = new DBBeaconsAdapter(main).open();
        Cursor cursor = db.getAllBeacons();
        // Both rows remain: the edited beacon is updated and still enabled, and the dropped one is
        // kept but disabled.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Mass at noon", cursor.getString(cursor.getColumnIndex("message")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("enabled")));
        cursor.moveToNext();
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("enabled")));
        db.close();
    }

    @Test
    public void oneMediaPlayerIsShared() {
        launchQuiet();
        // getMediaPlayer must return the same instance on every call.
        assertSame(app.getMediaPlayer(), app.getMediaPlayer());
    }
}
