/*
 * Runs the whole startup chain against AppServer. A plain launch registers the device and caches
 * the served app JSON in a file and in preferences. It then leads through login, the promo popup
 * and the mailing list until the beacons are stored. A launch from a push notification shows the
 * pushed text instead and must not register.
 */
package com.melroren.baskinta.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import appserver.AppServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class StartTest extends AppTest {

    @Test
    public void startRegistersLoadsTheAppAndRunsTheChain() throws Exception {
        final AppsBuilderMain main = launch(null);

        waitFor(() -> shown(main, R.id.username) && !AppsBuilderApplication.getAppsBuilderId(main).isEmpty());
        // AppServer makes up device-N ids only when the posted form has no appsbuilderid, so the
        // prefix shows a fresh registration.
        assertTrue(AppsBuilderApplication.getAppsBuilderId(main).startsWith("device-"));
        assertEquals("android", AppServer.received("device/register").get(0).get("platform"));
        String served = served().toString();
        assertEquals(served, Utilities.getCacheJsonFile(main));
        assertEquals(served, main.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", ""));
        assertEquals("Members only", text(main.findViewById(R.id.login), R.id.message));

        ((EditText) main.findViewById(R.id.username)).setText("member");
        ((EditText) main.findViewById(R.id.password)).setText("secret");
        main.findViewById(R.id.yes).performClick();
        waitFor(() -> shown(main, R.id.promopopupContainer));

        main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
        waitFor(() -> shown(main, R.id.email));
        assertEquals("Join our mailing list", text(main.findViewById(R.id.login), R.id.message));

        // Declining the list is the chain's last user step; the test then waits for two beacons in
        // the local database.
        main.findViewById(R.id.no).performClick();
        final DBBeaconsAdapter db = new DBBeaconsAdapter(main).open();
        waitFor(() -> db.getAllBeacons().getCount() == 2);
        db.close();
    }

    @Test
    public void pushLaunchShowsThePushTextAndRegistersNothing() throws Exception {
        AppsBuilderMain main = launch(new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class)
                .putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Concert tonight in the square"));

        assertEquals("Concert tonight in the square", bar(main));
        // Gives background threads time to post before the main looper is drained, so an empty
        // device/register list means no request was made, not merely none yet.
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppServer.received("device/register").isEmpty());
    }
}
