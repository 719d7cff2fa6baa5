/*
 * Gathers helpers shared by the app's screens: HTTP calls to the app's server, a file cache of the
 * app definition, the login and dialog views, and small device checks. getRemoteFile is the one
 * network path. Its download step sends a GET, or a form-encoded POST when data is given, and
 * passes the body, or an empty string on failure, to a listener that runs on a new thread unless
 * sync is set. The server calls (device registration, service events, login, logout) build their
 * form from the stored appsbuilderid or the user's input and go through that path. Listeners must
 * therefore move back to the UI thread before touching views, as checkForAppAuth does when it
 * inflates, styles and binds the login view and then reports SUCCESS or FAILED.
 */
package com.melroren.baskinta.com;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melroren.baskinta.com.AppsBuilderApplication.ABResult;
import com.melroren.baskinta.com.AppsBuilderApplication.DownloadData;
import com.melroren.baskinta.com.AppsBuilderApplication.OnABAuthListener;
import com.melroren.baskinta.com.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.melroren.baskinta.com.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	public static class FileRequestQueue {
	}

	/**
	 * Download a url: GET when data is null, else POST data form-encoded. The listener, when not
	 * null, gets the body, or "" when the request failed. Runs on a new thread unless sync.
	 */
	public static void getRemoteFile(Context context, final String url,
			final HashMap<String, String> data,
			final OnAsyncDownloadCompleteListener listener, boolean sync) {
		Runnable download = new Runnable() {

			@Override
			public void run() {
				DownloadData response = new DownloadData();
				response._result = download(url, data);
				if (listener != null) {
					listener.onAsyncDownloadComplete(response);
				}
			}
		};

		// With sync, both the request and the listener run on the caller's thread, which is
		// blocked until the response arrives.
		if (sync) {
			download.run();
		} else {
			new Thread(download).start();
		}
	}

	/**
	 * Returns the body decoded as UTF-8, or an empty string for any status other than 200 or for
	 * any IOException, so callers cannot tell a failure from an empty body.
	 */
	private static String download(String url, HashMap<String, String> data) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (data != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> entry : data.entrySet()) {
					// The first pair gets no '&' in front; keys and values are URL-encoded and
					// joined in the map's iteration order. For example, a=1 and b="x y" give
					// a=1&b=x+y, and a null value is sent as the text null.
					form.append(form.length() == 0 ? "" : "&")
							.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				}
				// setDoOutput together with getOutputStream makes HttpURLConnection send a POST;
				// without data the request stays a GET.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// Reading the status sends the request if it has not been sent yet; statuses such as
			// 201 or 204 also count as failure here.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The application context must be an AppsBuilderApplication; any other class throws
	 * ClassCastException at this cast.
	 */
	private static String getServer(Context context) {
		return ((AppsBuilderApplication) context.getApplicationContext()).getServer();
	}

	/**
	 * Register this device on the server and store the id and push service infos it answers
	 */
	public static void registerDevice(final Activity activity) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		data.put("platform", "android");

		getRemoteFile(activity, getServer(activity) + activity.getString(R.string.register_device), data,
				new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(DownloadData _argResponse) {
						try {
							// An empty body from a failed request throws here, and so does a reply
							// without appsbuilderid; either way nothing is stored, because every
							// setter comes after these reads.
							JSONObject response = new JSONObject(_argResponse._result);
							String abId = response.getString("appsbuilderid");
							JSONObject parse = response.optJSONObject("parse");
							JSONObject urbanairship = response.optJSONObject("urbanairship");
							// A missing parse or urbanairship block becomes an empty object, so
							// its fields are stored as null rather than skipped.
							if (parse == null) {
								parse = new JSONObject();
							}
							if (urbanairship == null) {
								urbanairship = new JSONObject();
							}

							// This listener runs on the download thread, so these setters are
							// called off the UI thread.
							AppsBuilderApplication.setAppsBuilderId(activity, abId);
							AppsBuilderApplication.setParseInfo(activity,
									parse.optString("application_id", null),
									parse.optString("client_key", null));
							AppsBuilderApplication.setUrbanairshipInfo(activity,
									urbanairship.optString("gcm_sender", null),
									urbanairship.optString("app_key", null),
									urbanairship.optString("app_secret", null));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, false);
	}

	/**
	 * Posts the event without a listener, so the reply and any failure are ignored.
	 */
	public static void setServiceEvent(Context context, String service, String id) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(context));
		data.put("service", service);
		data.put("id", id);

		getRemoteFile(context, getServer(context) + context.getString(R.string.service_event), data, null, false);
	}

	/**
	 * The app_id string fills the path_cache format, and app.json sits in that folder under the
	 * cache directory, which the system may clear at any time.
	 */
	private static File getCacheFile(Context context) {
		return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache),
				context.getString(R.string.app_id)) + "/app.json");
	}

	/**
	 * An empty string means no cached definition, whether the file is missing or cannot be read.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return new String(Files.readAllBytes(getCacheFile(context).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	public static void setCacheJsonFile(Context context, String json) {
		File file = getCacheFile(context);
		// Parent folders are created first because Files.write does not create them; a failed
		// write is only logged.
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflate a new login view in front of the activity's content, in place of an earlier one
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View old = content.findViewById(R.id.login);
		// The old view is removed so that only one login view exists, and findViewById then
		// returns the new one's fields.
		if (old != null) {
			content.removeView(old);
		}

		// Inflating with attachToRoot false gives the view the content's layout params; addView
		// then places it last, in front of the other children.
		View view = LayoutInflater.from(activity).inflate(R.layout.login, content, false);
		content.addView(view);
		return view;
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		view.setVisibility(View.VISIBLE);
		// A clickable dialog takes the touches, so they don't reach the page behind it
		view.setClickable(true);
		// Moves the view to the end of its parent's children, so it draws above the rest.
		view.bringToFront();
	}

	/**
	 * The yes button leaves the view shown, so the yes runnable decides when to hide it, while the
	 * no button hides the view before running its runnable. When auth is set, the username and
	 * password fields are made visible; otherwise their visibility stays as the layout has it.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view,
			final Runnable yes, final Runnable no, boolean auth) {
		view.findViewById(R.id.yes).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				yes.run();
			}
		});

		view.findViewById(R.id.no).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				no.run();
			}
		});

		if (auth) {
			view.findViewById(R.id.username).setVisibility(View.VISIBLE);
			view.findViewById(R.id.password).setVisibility(View.VISIBLE);
		}
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		// With nothing focused there is no window token to pass, so nothing is done.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network, and also when one exists but is not yet
		// connected.
		return info != null && info.isConnected();
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// Returns null when the definition has no mailing_list object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	/**
	 * Ask for the app's login, unless the last one is younger than the auth timeout (minutes, 0 =
	 * until logout). The listener is called on the UI thread.
	 */
	public static void checkForAppAuth(final Activity activity, final View page,
			final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Needs both pageoption and auth objects in the definition, because optJSONObject returns
		// null for a missing one.
		JSONObject auth = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth");
		long lastLogin = app.getTimeoutAuthentication(activity);
		// Minutes become milliseconds: a timeout of 30 gives 1800000.
		long timeout = auth.optLong("timeout", 0) * 60 * 1000;

		// -1 marks that no login is stored. With a login at time t and a timeout of 1800000, a
		// check at t+1000000 succeeds at once and one at t+2000000 shows the login view; a timeout
		// of 0 never expires.
		if (lastLogin != -1 && (timeout == 0 || System.currentTimeMillis() - lastLogin < timeout)) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}

		// The page stays hidden while the login view is up and is shown again only after a
		// successful login.
		page.setVisibility(View.GONE);
		final View view = inflateLoginView(activity);
		prepareDialogStyle(activity, view);
		((TextView) view.findViewById(R.id.message)).setText(auth.optString("message", "Login"));

		final Runnable yesClick = new Runnable() {

			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				String username = ((EditText) view.findViewById(R.id.username)).getText().toString();
				String password = ((EditText) view.findViewById(R.id.password)).getText().toString();

				// Empty fields never reach the server: the bar asks for both and the login view
				// stays open.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					app.getAbMessageBar(activity, true).show("Insert username and password", "OK", -1, null);
					return;
				}

				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", username);
				data.put("password", password);
				String url = app.getServer() + String.format(activity.getString(R.string.auth_login),
						AppsBuilderApplication.getAppId(activity));

				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(final DownloadData _argResponse) {
						// The reply arrives on the download thread, so views change only inside
						// the runnable handed to prepareRunnableMainThread.
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {

							@Override
							public void run() {
								boolean authenticated = false;
								try {
									// Only a JSON body with auth set to true logs the user in; the
									// empty body of a failed request fails to parse and is
									// reported as a wrong login.
									authenticated = new JSONObject(_argResponse._result).optBoolean("auth", false);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (authenticated) {
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, isHome);
									// The login view is hidden and the page restored before the
									// listener runs, so the listener finds the page visible.
									view.setVisibility(View.GONE);
									page.setVisibility(View.VISIBLE);
									listener.onAuthListener(ABResult.SUCCESS);
								} else {
									app.getAbMessageBar(activity, true).show("Wrong username or password", "OK", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};

		final Runnable noClick = new Runnable() {

			@Override
			public void run() {
				// The no button has already hidden the login view, but the page stays hidden here.
				listener.onAuthListener(ABResult.FAILED);
			}
		};

		prepareRunnableAuth(activity, view, yesClick, noClick, true);
	}

	/**
	 * The stored login is removed locally before the server is asked, so the app is logged out
	 * even if the request fails; the callback, if given, receives the reply on the download
	 * thread.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));

		// commit writes synchronously, so the login is gone before the logout button is removed.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.edit().remove("auth_timeout").commit();
		app.setButtonLogout(activity, false, false);

		getRemoteFile(activity, app.getServer() + activity.getString(R.string.auth_logout), data, callback, false);
	}

	/**
	 * Tell whether Bluetooth is on; when it is off, ask the user to turn it on
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// A device without Bluetooth reports false without showing the bar.
		if (adapter == null) {
			listener.callback(false);
		} else if (adapter.isEnabled()) {
			listener.callback(true);
		} else {
			// The listener is called with false right away; the bar only asks the user and does
			// not wait for Bluetooth to come on.
			AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
			app.getAbMessageBar(activity, true).show("Turn on Bluetooth to receive the beacons' messages", "OK", -1, null);
			listener.callback(false);
		}
	}
}
