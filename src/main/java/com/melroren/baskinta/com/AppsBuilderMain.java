/*
 * Starts the app once init reports a mode. A push launch shows the notification's text in a
 * message bar and stops there. Any other mode downloads the app definition, caches it if it passes
 * the integrity check, and then starts from whatever definition getJsonApp returns. If that
 * definition fails the check, an alert bar is shown. Otherwise the app login is checked: on
 * success the promo popup, mailing list and beacons jobs run in turn, each started by the previous
 * job's callback, and a refused login finishes the activity.
 */
package com.melroren.baskinta.com;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.melroren.baskinta.com.AppsBuilderApplication.ABMode;
import com.melroren.baskinta.com.AppsBuilderApplication.ABResult;
import com.melroren.baskinta.com.AppsBuilderApplication.DownloadData;
import com.melroren.baskinta.com.AppsBuilderApplication.OnABAuthListener;
import com.melroren.baskinta.com.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.melroren.baskinta.com.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: loads the app definition, then runs the startup chain (auth, promo popup,
 * mailing list, beacons)
 */
public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		public abstract void callback(AppsBuilderApplication.ABMode mode);
	}

	private AppsBuilderApplication app;
	private TextView page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		page = new TextView(this);
		page.setText(R.string.app_name);
		setContentView(page);

		app.init(this, new OnABModeListener() {

			@Override
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					app.getAbMessageBar(AppsBuilderMain.this, false).show(
							getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT),
							"OK", -1, null);
				} else {
					downloadApp();
				}
			}
		});
	}

	private void downloadApp() {
		// The app id fills the format placeholder of the get_app path, which is appended to the
		// server base.
		String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId(this));

		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData _argResponse) {
				try {
					// A failed download yields an empty body, which throws JSONException here, so
					// nothing is cached or replaced and startApp uses whatever definition
					// getJsonApp already has.
					JSONObject json = new JSONObject(_argResponse._result);
					if (app.checkForIntegrity(AppsBuilderMain.this, json) == ABResult.SUCCESS) {
						Utilities.setCacheJsonFile(AppsBuilderMain.this, _argResponse._result);
						AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The listener runs on the download thread, so startApp, which touches views, is
				// posted to the UI thread; it runs whether or not the download succeeded.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						startApp();
					}
				});
			}
		}, false);
	}

	private void startApp() {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(this);
		// Checked again because this point is reached whether or not the download stored a new
		// definition.
		if (app.checkForIntegrity(this, jsonApp) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app could not be loaded", "OK", -1, null);
			return;
		}

		app.checkForAuth(this);
		app.checkAuthApp(this, page, jsonApp, new OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult result) {
				if (result == ABResult.SUCCESS) {
					// Job 0 starts the chain; each job's callback moves it on by one.
					runStartupJob(0);
				} else {
					finish();
				}
			}
		}, true);
	}

	/**
	 * Run the startup jobs in turn on the UI thread: promo popup, mailing list, beacons
	 */
	private void runStartupJob(final int job) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				OnJobCompleteListener next = new OnJobCompleteListener() {

					@Override
					public void callback(ABResult result) {
						// Any result, success or not, moves the chain on to the next job.
						runStartupJob(job + 1);
					}
				};

				// Job 3 matches no branch, so the chain ends quietly after beacons calls back.
				if (job == 0) {
					app.promoPopup(AppsBuilderMain.this, next);
				} else if (job == 1) {
					app.mailingList(AppsBuilderMain.this, next);
				} else if (job == 2) {
					app.beacons(AppsBuilderMain.this, next);
				}
			}
		});
	}
}
