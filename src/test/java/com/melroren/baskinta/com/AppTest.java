package com.melroren.baskinta.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import appserver.AppServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app's server and gives each test a fresh process state, as a new start of the app would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected AppsBuilderApplication app;

    @Before
    public void startServer() throws Exception {
        AppServer.start();
        coldStart();
        AppsBuilderApplication.mLocationClient = null;
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
    }

    /** Forgets the in-memory app definition, as a new process would. */
    protected static void coldStart() {
        ReflectionHelpers.setStaticField(AppsBuilderApplication.class, "jsonApp", null);
    }

    /** Launches AppsBuilderMain as Android does. */
    protected static AppsBuilderMain launch(Intent intent) {
        return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
    }

    /** A launch with a push extra, its message dismissed: the app runs without its startup chain. */
    protected static AppsBuilderMain launchQuiet() {
        AppsBuilderMain main = launch(new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class)
                .putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "push"));
        clickBar(main);
        return main;
    }

    /** The definition that the server serves. */
    protected static JSONObject served() throws Exception {
        return AppServer.data.getJSONObject("apps").getJSONObject("1");
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message bar's message, or null while it is hidden. */
    protected static String bar(Activity activity) {
        return shown(activity, R.id.mbContainer) ? text(activity.findViewById(R.id.mbContainer), R.id.mbMessage) : null;
    }

    protected static void clickBar(Activity activity) {
        activity.findViewById(R.id.mbContainer).findViewById(R.id.mbButton).performClick();
    }
}
