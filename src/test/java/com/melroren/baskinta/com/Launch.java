/*
 * Starts AppServer and sets up AppsBuilderMain under Robolectric. It then gives the main looper
 * and the network threads about a second together, and prints the device id and, depth first,
 * every shown TextView.
 */
package com.melroren.baskinta.com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (mvn test -Dtest=Launch): starts the app's server, launches AppsBuilderMain as
 * Android does, lets the startup chain run for a second and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        AppServer.start();
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        // Each pass runs the main-looper tasks due within the next 10 ms, then sleeps 10 ms so
        // background HTTP calls to AppServer can finish and post back; 100 passes give about one
        // second.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        System.out.println("Device registered as " + AppsBuilderApplication.getAppsBuilderId(main) + "; the screen shows:");
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints the hint in brackets instead; for example, an empty EditText
            // hinted Email prints "EditText: [Email]".
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
