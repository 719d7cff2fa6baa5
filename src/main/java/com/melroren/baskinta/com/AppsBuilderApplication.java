/*
 * Central application object: on process start it registers the device with the Parse and Urban
 * Airship push services, using keys saved earlier in the shared preferences file. Activities call
 * init first to pick a push, demo or release start. They then use its helpers for the image
 * request queue, the server address, the app JSON and the category tree in it, and login, mailing
 * list, promo and beacon steps. Most state lives in the single AB_SHARED_PREFERENCES file, which
 * several methods read and write under their own keys. The app JSON, the image queue and the
 * loader are also held in static fields once built.
 */
package com.melroren.baskinta.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.melroren.baskinta.com.Other.MessageBar;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	/**
	 * Built once by getRequestImgQueue and shared by every caller; getImageLoader and
	 * addImageRequest both go through it.
	 */
	private static RequestQueue requestImgQueue;
	/**
	 * Name of the one preferences file used for every key in this class, such as server, json,
	 * parse, urbanairship, auth and feed entries.
	 */
	public final static String AB_SHARED_PREFERENCES = "com.melroren.baskinta.com.AB_SHARED_PREFERENCES";


    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.melroren.baskinta.com.PUSH_INTENT";
	public final static String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public final static String AB_BROADCAST = "com.melroren.baskinta.com.intent.action.broadcast";
	public final static String AB_BEACONS_SERVICES = "com.melroren.baskinta.com.intent.action.beacons_services";
    public final static String AB_SERVICES = "com.melroren.baskinta.com.intent.action.services";

	/**
	 * In-memory copy of the app JSON; getJsonApp fills it from preferences or the cache file when
	 * null, and setJsonApp replaces it and persists it.
	 */
	private static JSONObject jsonApp;
	/**
	 * Current server base address; setServer fills it, and getServer overwrites it with the
	 * resource value whenever the app is not in demo mode.
	 */
	private String server;
	/**
	 * Zero means not yet known: getAppId then parses R.string.app_id and stores the result here.
	 */
	private static int APP_ID = 0;

	/**
	 * Static so the static isDemoApp can read it; set only through setAppDemo during init.
	 */
	private static boolean demo = false;
	private boolean gpsEnabled = false;
	private static WebView advWebView;
	private MediaPlayer player;
	/**
	 * Memory cache handed to the shared ImageLoader; created together with the loader in
	 * getImageLoader.
	 */
	private static ImageLoader.ImageCache mImageCache;

    private static final String TAG = "AppsBuilderApplication";
    /**
     * 1024 * 1024 * 4 = 4,194,304, the size given to BitmapLruImageCache.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;

	private static ImageLoader mImageLoader;

	/**
	 * Returned as it stands by getGoogleServicesLocationClient; this class never assigns it
	 * itself.
	 */
	public static LocationClient mLocationClient ;

	private boolean isLayoutFixedMenu;
    private boolean isLayoutTab;
    private boolean isLayoutTabSlide;
	private boolean noLandscape;
    /**
     * Activity and callback saved by facebookLoginClicked so that facebookView, which runs later
     * from the session callback, can reach them.
     */
    private Activity activity;
    private OnABAuthListener authCallback;

    public static final int MENU_LOGOUT = 16777201;
    public static final int MENU_PROFILE = 16777202;

    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;

    /**
     * Last feed read by getFeed; null after an entry that could not be parsed.
     */
    private JSONObject feeds;

    /**
     * Set to true by facebookLoginClicked each time it asks the session to open.
     */
    public boolean facebookSessionStarted = false;

    public enum ABResult {
        SUCCESS, FAILED
    }

	public enum ABMode {
		DEMO, RELEASE, PUSH
	}

    public interface OnABAuthListener {
        public abstract void onAuthListener(ABResult result);
    }

	public interface OnJobCompleteListener {

		public abstract void callback(ABResult result);

	}

    public interface ABSwipeToRefreshListener {

        public abstract void onRefresh();

    }

    public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject jsonResponse);
	}

	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData _argResponse);
	}

	public interface OnAsyncDownloadQueueCompleteListener {

		public void onAsyncDownloadComplete(Utilities.FileRequestQueue downloadData);
	}

	/**
	 * Push registration runs here so it happens once per process, before any activity calls init.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        registerToExternalPushService(this.getApplicationContext());
	}

    /**
     * Register to the configured external push services (Parse, Urban Airship)
     */
    public void registerToExternalPushService(Context c) {

        // getParseInfo returns an empty object when nothing was saved, so the has check below
        // decides whether Parse is used.
        JSONObject parseInfos = getParseInfo(c);
        if(parseInfos.has("application_id"))
        {
            Log.i(TAG, "PARSE ENABLED" );
            String application_id = parseInfos.optString("application_id");
            String client_key = parseInfos.optString("client_key");
            // The installation is tagged with the stored AppsBuilder id, which is an empty string
            // if setAppsBuilderId has not been called yet.
            Parse.initialize(c, application_id, client_key);
            ParseInstallation.getCurrentInstallation().addUnique("appsbuilderid", getAppsBuilderId(this.getApplicationContext()));
            ParseInstallation.getCurrentInstallation().saveInBackground();
            // The installation id is passed to Utilities.setServiceEvent under the "parse" name.
            Utilities.setServiceEvent(c, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
        }
        else
        {
            Log.i(TAG, "switch off parse");
            // Parse is still initialized, with empty keys, when no application_id is stored.
            Parse.initialize(c,"","");
        }


        JSONObject urbanAirshipInfos = getUrbanairshipInfo(this);
        // Urban Airship starts only when a non-empty gcm_sender is stored; a key that exists but
        // holds "" leaves it off.
        if(urbanAirshipInfos.has("gcm_sender") && !TextUtils.isEmpty(urbanAirshipInfos.optString("gcm_sender")))
        {
            Log.i(TAG, "URBAN ENABLED");
            String gcmSender = urbanAirshipInfos.optString("gcm_sender");
            String appKey = urbanAirshipInfos.optString("app_key");
            String appSecret = urbanAirshipInfos.optString("app_secret");
            // Starts from the default options and overrides them with the stored values; the keys
            // go into the development fields and inProduction is false, so the development pair is
            // the one used.
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(c);
            options.gcmSender = gcmSender;
            options.developmentAppKey = appKey;
            options.developmentAppSecret = appSecret;
            options.inProduction = false;
            // This app uses one GCM account: no additional GCM senders
            options.additionalGCMSenderIds = new String[] {};
            UAirship.takeOff(this, options);
            // User notifications are turned on only when the shared airship returns a push
            // manager.
            PushManager pushManager = UAirship.shared().getPushManager();
            if (pushManager != null) {
                pushManager.setUserNotificationsEnabled(true);
            }

        }

    }


    /**
     * A start from a push intent reports PUSH at once and skips all the setup below, so layout
     * flags, demo flag, server and app id keep whatever values they already had.
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			callback.callback(ABMode.PUSH);
		} else {
			// Layout and orientation flags are reset to false on every normal start; other code
			// can switch them on later.
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Demo mode and GPS come from string resources, where "1" means on and any other value
			// means off.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer use R.string.baseurl and write it to preferences.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(activity, this);
            Utilities.registerDevice(activity);
			// Bluetooth notifications are switched on in preferences on every normal start.
			enableBluetoothNotification(this.getApplicationContext(), true);


			if (isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// Release mode parses R.string.app_id into APP_ID; demo mode leaves APP_ID as it
				// was, and getAppId parses it later when still zero.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * True only when the app JSON has a non-empty "beacons" array.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;

		if (getJsonApp(activity).has("beacons")) {
			JSONArray b = getJsonApp(activity).optJSONArray("beacons");
			if (b.length() > 0) {
				beacons = true;
			}
		}

		return beacons;
	}

	public MessageBar getAbMessageBar(Activity activity, boolean alert) {

		// MessageBar.getInstance is called with the activity and then init is run on the result on
		// every call, with the alert flag given here.
		MessageBar abMessageBar = MessageBar.getInstance(activity);
		abMessageBar.init(activity, alert);

		return abMessageBar;
	}

	/**
	 * When the location client is still null, AppsBuilderExtra.setUserLocationRetrieve is called;
	 * the static field is then returned as it is, which may still be null.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context c) {

		if(mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(c);
		}

		return mLocationClient;

	}

	private void setAppDemo(boolean value) {
		demo = value;
	}

	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * Lazily creates one started queue for the whole process, with a disk cache under the
	 * activity's cache dir at the R.string.path_cache pattern filled with the app id, plus
	 * "/images". The first caller's activity decides the path.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(
					activity.getCacheDir(),
					String.format(activity.getString(R.string.path_cache),
							activity.getString(R.string.app_id))
							+ "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}

		return requestImgQueue;
	}

	/**
	 * Add a ImageRequest to the download queue
	 * 
	 * @param activity
	 *            The current Activity
	 * @param imageRequest
	 *            The request to add to the queue
	 */
	public static void addImageRequest(Activity activity,
			ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}

	/**
	 * Get the ImageLoader to download the image from network and display it
	 * if needed (It hanldes caching details for any image that is displayed in
	 * the whole app)
	 * 
	 * @param activity
	 *            The current Activity
	 * @return The ImageLoader
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity),
					mImageCache);
		}
		return mImageLoader;
	}

	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	private void setGpsEnabled(Boolean value) {
		gpsEnabled = value;
	}

	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Stores the two logout-button flags under separate keys; both are false by default when read
	 * back.
	 */
	public void setButtonLogout(Context c, boolean logout, boolean logoutHome) {

		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();

		editor.putBoolean("auth_buttonMenuLogout", logout).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", logoutHome).commit();

	}

	public boolean getButtonLogoutEnabled(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	/**
	 * Flag read back by isEnabledBluetoothNotification, which defaults to false if never written;
	 * init writes true on each normal start.
	 */
	public void enableBluetoothNotification(Context context, boolean enable) {

		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		settings.edit().putBoolean("enabled_bluetooth_notification", enable)
				.commit();

	}

	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		return settings.getBoolean("enabled_bluetooth_notification", false);
	}



	public boolean isAppLayoutTab() {
        return isLayoutTab;
	}

    public void setAppLayoutFixedMenu(Boolean value) {
        isLayoutFixedMenu = value;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean value) {
		isLayoutTab = value;
	}

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean value) {
        this.isLayoutTabSlide = value;
    }

	/**
	 * All three values null removes the "urbanairship" key. Otherwise a JSON object is stored, and
	 * org.json's put drops any key whose value is null, so a null gcm_sender leaves Urban Airship
	 * off on the next registration.
	 */
	public static void setUrbanairshipInfo(Context context,
			String gcm_sender, String app_key, String app_secret) {

		SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();

		if(gcm_sender == null && app_key == null && app_secret == null)
		{
			// Remove the key
			editor.remove("urbanairship").commit();
		}

		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcm_sender);
			infos.put("app_key", app_key);
			infos.put("app_secret", app_secret);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		editor.putString("urbanairship", infos.toString()).commit();

	}

	/**
	 * Defaults to "{}" when nothing was stored, so a caller gets an empty object rather than a
	 * missing key; result stays null only if the stored text fails to parse.
	 */
	public JSONObject getUrbanairshipInfo(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		JSONObject result = null;
		try {
			 result = new JSONObject(settings.getString(
                    "urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Both values null removes the "parse" key. With only one null, org.json's put leaves that key
	 * out of the stored object, and a missing application_id means registration treats Parse as
	 * off.
	 */
	public static void setParseInfo(Context context,
			String application_id, String client_key) {

		SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		if(application_id == null &&
				client_key == null)
		{
			// remove the whole keys
			editor.remove("parse").commit();
		}
		else
		{
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", application_id);
				infos.put("client_key", client_key);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			editor.putString("parse", infos.toString()).commit();
		}

	}

	/**
	 * Starts from an empty object so that text which fails to parse still yields an object with no
	 * keys, which registerToExternalPushService reads as "Parse off".
	 */
	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		JSONObject result = new JSONObject();
		try {
			 result = new JSONObject(settings.getString(
                    "parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Records the current time in milliseconds as the authentication timestamp;
	 * getTimeoutAuthentication returns -1 if it was never set.
	 */
	public void setTimeoutAuthentication(Context c) {

		SharedPreferences settings = c.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();

		editor.putLong("auth_timeout", new Date().getTime()).commit();

	}

	public long getTimeoutAuthentication(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Returns true exactly once per install: the first read finds the default true and writes
	 * false, so every later call returns false.
	 */
	public boolean isFirstStart(Context context) {

		SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);

		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}

		return firstStart;

	}

	/*
	 * Save the AppsBuilder ID of this device
	 */
	public static void setAppsBuilderId(Context context,
			String abId) {
		SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		settings.edit().putString("appsbuilderid", abId).commit();

	}

	/**
	 * Returns an empty string until setAppsBuilderId has stored an id.
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		return settings.getString("appsbuilderid", "");

	}

	/**
	 * The activity argument is not used; only the static APP_ID changes.
	 */
	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}

	/**
	 * An empty or null server falls back to R.string.baseurl. The chosen value is both kept in the
	 * field and persisted under "server" for getServer in demo mode.
	 */
	public void setServer(Activity activity, String server) {
		if (server != null && !TextUtils.isEmpty(server))
			this.server = server;
		else
			this.server = activity.getString(R.string.baseurl);

		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}

	/**
	 * Outside demo mode the resource base URL always wins, even over a value set with setServer.
	 * In demo mode the field is used, then the stored "server" value, then the resource when
	 * nothing was stored.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else {
			if (server == null) {
				SharedPreferences settings = getSharedPreferences(
						AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

				server = settings.getString("server",
						getString(R.string.baseurl));
			}
		}
		return server;
	}

	/**
	 * Parses the resource lazily, so any caller gets the id even in demo mode, where init does not
	 * set it.
	 */
	public static int getAppId(Context context) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		return APP_ID;
	}

	/**
	 * Stores the feed JSON under a key made from the current millisecond time and returns that key
	 * for a later getFeed. Two calls in the same millisecond share a key, and the second
	 * overwrites the first.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String fid = String.valueOf(System.currentTimeMillis());
		try {

			activity.getSharedPreferences(AB_SHARED_PREFERENCES,
					Context.MODE_PRIVATE).edit().putString(fid, feeds.toString()).commit();

		} catch(Exception e) {
			e.printStackTrace();
		}

		return fid;
	}

	public JSONObject getFeed(Activity activity, String fid) {
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).getString(fid, "");

		// A feed id can be read once: reading removes the entry. If the entry is missing or
		// unparsable, null is returned.
		activity.getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).edit().remove(fid).commit();

		// An empty string from a missing key throws JSONException here, which is what makes the
		// method return null.
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			feeds = null;
		}

		return feeds;
	}

	/**
	 * A null argument is ignored, so neither the memory copy nor the stored "json" value is
	 * cleared.
	 */
	public static void setJsonApp(Context context, JSONObject infos) {
		if(infos != null) {
			jsonApp = infos;
			SharedPreferences settings = context.getSharedPreferences(
                    AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

			Editor editor = settings.edit();
			editor.putString("json", infos.toString()).commit();
		}
	}

	/**
	 * Lookup order: memory copy, then the "json" preference, then Utilities.getCacheJsonFile. On a
	 * parse failure jsonApp stays null and null is returned.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			String sInfos = context.getSharedPreferences(
                    AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(
					"json", "");

			if(TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}

			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// After a load from storage the result is written back through setJsonApp, so a copy
			// read from the cache file ends up in preferences too; a null result is skipped by
			// setJsonApp.
			if(getAppId(context) != 0) {
				// Update JSONApp local with the new one
				setJsonApp(context, jsonApp);
			}

		}
		return jsonApp;
	}

	public void setFacebookPreferences(boolean authentication) {

		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();

	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);

		return settings.getBoolean("facebookAuth", false);
	}

	public void setMailingListRegistered(boolean register) {

		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", register).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);

		return settings.getBoolean("mailing_list", false);
	}

	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}

		return player;
	}

	/**
	 * FAILED when the JSON is null, has no "categories" key, or its categories array is empty; the
	 * activity argument is not read.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
		if (jsonApp == null || !jsonApp.has("categories")
				|| jsonApp.optJSONArray("categories").length() <= 0) {
			return ABResult.FAILED;
		} else {
			return ABResult.SUCCESS;
		}
	}

	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}

    /**
     * Auth is needed only when json.pageoption.auth exists and its "enable" is not false, since a
     * missing "enable" counts as true. Every other case reports SUCCESS straight to the listener
     * on the calling thread.
     */
    public void checkAuthApp(final Activity activity, final View view, JSONObject json, final OnABAuthListener listener, final boolean isHome) {
        JSONObject auth = null;
        boolean enable = false;
         try {
             if (json != null && json.has("pageoption")) {
                 // If "pageoption" exists but is not an object, optJSONObject returns null and the
                 // chained call throws the NullPointerException caught below, which leaves auth
                 // null and so counts as no auth.
                 auth = json.optJSONObject("pageoption").optJSONObject("auth");
             }

            if (auth != null) {
                enable = auth.optBoolean("enable", true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if ((auth == null) || !enable) {
            listener.onAuthListener(ABResult.SUCCESS);
        } else {
            // The auth check goes through runOnUiThread, so the listener is called later from
            // Utilities.checkForAppAuth, not from here.
            prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, isHome);
                }

            });

        }
    }

	/**
	 * With a null activity the runnable is dropped and never runs, so any callback it would have
	 * fired is lost.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable r) {

		if (parent != null) {
			parent.runOnUiThread(r);
		}
	}

	/**
	 * Clears both logout-button flags when the app JSON has a pageoption without an auth entry;
	 * with no pageoption at all the flags are left unchanged.
	 */
	public void checkForAuth(Activity activity) {
		JSONObject jsonApp = getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for the email once per install. The job completes at once when the mailing list is
	 * missing, disabled, or already answered. Otherwise a dialog is shown, and both its buttons
	 * mark the list as registered, so the dialog is not shown again.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {

        JSONObject mailingList = Utilities.getMailingListEnabled(activity);

		if (mailingList == null || !mailingList.optBoolean("enable", false)
				|| getMailingListRegistered()) {
			callback.callback(ABResult.SUCCESS);
		} else {
			final String mailingListMessageThanks = mailingList.optString(
					"message_thx", "");
			final String mailingListMessage = mailingList.optString("message",
					"");

			final Runnable yesClick = new Runnable() {

				@Override
				public void run() {
                    // Yes handler: checks the email with EmailValidator. A bad one shows a retry
                    // message and leaves the dialog open without calling the callback. A good one
                    // is posted to the server, and the callback fires only when the thanks message
                    // is clicked.
                    Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					EditText emailView = (EditText) activity
							.findViewById(R.id.email);

					String emailSet = emailView.getText().toString();

					EmailValidator ev = EmailValidator.getInstance();

					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);

					if (cancel) {
						mMessageBar.show("Please insert a valid email.",
								"RETRY", -1,
								new MessageBar.OnMessageClickListener() {

									@Override
									public void onMessageClick() {
										// Do nothing
									}

								});
					} else {
						// Registered is saved before the request is sent, and getRemoteFile is
						// given no listener, so a failed post is never seen here and the email is
						// not asked for again.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(
								View.GONE);

						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);

						data.put("email", emailSet);

						Utilities.getRemoteFile(activity, sUrl, data, null, false);

						mMessageBar.show(mailingListMessageThanks, "OK", -1,
								new MessageBar.OnMessageClickListener() {

									@Override
									public void onMessageClick() {
										callback.callback(ABResult.SUCCESS);
									}

								});
					}

				}
			};

			// No handler: declining also counts as registered, so the user is not asked again, and
			// the job finishes with SUCCESS.
			final Runnable noClick = new Runnable() {

				@Override
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};

			// Builds the dialog on the UI thread from the login layout, showing the configured
			// message and an empty email field; Utilities.prepareRunnableAuth wires the yes and no
			// runnables to it.
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					View view = Utilities
							.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					TextView messageView = (TextView) view
							.findViewById(R.id.message);
					EditText emailView = (EditText) view
							.findViewById(R.id.email);

					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view,
							yesClick, noClick, false);

				}
			});

		}
	}

    /**
     * Fetches the promo text for this app id. An empty message, or any failure such as bad JSON,
     * reports SUCCESS at once, so startup goes on without a popup; otherwise the HTML is shown
     * over the activity content and SUCCESS comes when OK is pressed.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);

        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));

        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData _argResponse) {
                try {

                    JSONObject jResponse = new JSONObject(_argResponse._result);
                    final String content = jResponse.optString("message");

                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        final ViewGroup container = (ViewGroup) activity
                                .findViewById(android.R.id.content);

                        // Posting to the content view runs the inflation on the UI thread, since
                        // the download callback may arrive on another thread.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                // The popup layout is inflated into android.R.id.content, so it
                                // sits on top of the current screen instead of replacing it.
                                View newContent = activity
                                        .getLayoutInflater()
                                        .inflate(R.layout.promopopup, container);

                                final View mContainer = newContent.findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);

                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);

                                TextView mButton = (TextView) mContainer
                                        .findViewById(R.id.mbButton);

                                mButton.setText("OK");
                                mButton.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // OK only hides the popup; its views stay in the
                                        // hierarchy.
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }

                                });

                                // The server address is the base URL, so relative links in the
                                // promo HTML resolve against it.
                                mWebView.loadDataWithBaseURL(
                                        app.getServer(),
                                        content,
                                        "text/html", "utf-8", null);

                            }
                        });
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

	/**
	 * Walks the category tree by index: with position [2, 0, 5] it goes to categories[2].child,
	 * then child[0].child, and sets "child" on element 5 there. Only the in-memory app JSON
	 * changes; nothing is saved to preferences here, and a bad index is caught and logged.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		if(position != null && position.size() != 0) {
			try {
				JSONArray categories = getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				for( ; i < position.size() - 1; i++) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}
				categories.getJSONObject(position.get(i)).put("child",childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same index walk as addContentToTree, but it returns the node that was reached. A null or
	 * empty list returns the whole app JSON, and a missing index or a missing "child" array
	 * returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {

		JSONObject json = getJsonApp(activity);
		if(positions != null && positions.size() != 0 ) {
			try {
				try {
					JSONArray categories = json.getJSONArray("categories");
					int i = 0;
					for(; i < positions.size() - 1; i++) {
						categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
					}
					json = categories.getJSONObject(positions.get(i));
				} catch(NullPointerException e) {
					e.printStackTrace();
					json = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
		}

		return json;
	}


    /**
     * Restores a session from saved state when there is one, else builds a new one for the given
     * app id, and makes it the active session. This object is the status callback, so every state
     * change reaches facebookView through call.
     */
    public void facebookLoginClicked (Activity act, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
        activity = act;
        authCallback = callback;

        Session session = null;

        if (savedInstanceState != null) {
            session = Session.restoreSession(activity, null, this, savedInstanceState);
        }
        if (session == null) {
            session = new Session.Builder(activity).setApplicationId(facebookId).build();
        }
        Session.setActiveSession(session);
        // A session with a cached token opens for read at once, with no login screen.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(activity).setCallback(this));
        }


        // A new, failed or closed session needs a login; without a network only a message is shown
        // and the auth callback is not called.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (!Utilities.isNetworkAvailable(activity)) {
                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            } else {
                // A session that is neither open nor closed can still be opened directly; a closed
                // one cannot be reopened, so openActiveSession builds and opens a fresh active
                // session.
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                } else {
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            }
        }
    }

    /**
     * When the session is open, registers its token on the server and stores the returned user profile
     * @param session
     */
    private void facebookView(final Session session) {

        if (session.isOpened()) {
            setFacebookPreferences(true);

            new Thread(new Runnable() {

                @Override
                public void run() {

                    final AppsBuilderApplication app = (AppsBuilderApplication) activity
                            .getApplication();

                    HashMap<String, String> data = new HashMap<String, String>();
                    // The Facebook register URL comes from the resource pattern filled with the
                    // app id, and the session token is posted to it.
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));

                    data.put("token", session.getAccessToken());

                    Utilities.getRemoteFile(getApplicationContext(), url, data,
                            new OnAsyncDownloadCompleteListener() {

                                @Override
                                public void onAsyncDownloadComplete(DownloadData _argResponse) {
                                    String sResponse = _argResponse._result;
                                    try {
                                        JSONObject jResponse = new JSONObject(sResponse);
                                        // The stored profile is the text of the response's
                                        // "user_profile" value; any parse error, or a missing
                                        // value, is swallowed and the stored profile stays as it
                                        // was.
                                        app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                                    } catch(Exception e) {}
                                }

                            }, false);

                }
            }).start();

           // Uses the callback saved by facebookLoginClicked, so that method must have run before
           // any session callback arrives.
           authCallback.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);

        }
    }

    /**
     * Status callback for every session this object registered with; each state change goes to
     * facebookView.
     */
    @Override
    public void call(Session session, SessionState state, Exception e) {
        facebookView(session);
    }

    /**
     * Works on the active session, not on the one saved by facebookLoginClicked.
     */
    public void onClickLogout(Activity act) {

        final AppsBuilderApplication app = (AppsBuilderApplication) act
                .getApplication();

        Session session = Session.getActiveSession();
        // The token and the stored flag are cleared only for a session that exists and is not already closed.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

	/**
	 * Syncs the app JSON's beacon list into the local beacon database, then reports SUCCESS after
	 * Utilities.verifyBluetooth answers. With no beacons it reports SUCCESS at once.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {


		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {

			JSONObject json = getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");

			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> _ids = new ArrayList<Integer>();

				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();

				// Every stored beacon is disabled first, so a beacon that is no longer in the JSON
				// stays in the database but turned off; those still listed get their "enabled"
				// value from the JSON below.
				dbHelper.disableAllBeacons();

				// The ids already stored decide below whether each JSON beacon is updated or
				// inserted.
				Cursor cursor = dbHelper.getAllBeacons();

				while (cursor.moveToNext()) {
					_ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				cursor.close();

				JSONObject ibeacon;
				// Upsert by "id": a known id is updated in place, an unknown one is added, so
				// running this twice does not add duplicate rows.
				for (int x = 0; x < ibeacons.length(); x++) {
					ibeacon = ibeacons.optJSONObject(x);
					if (_ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					}
				}

				dbHelper.close();

				// The bluetooth check's boolean answer is ignored; the job reports SUCCESS either
				// way.
				Utilities.verifyBluetooth(activity,
						new OnSuccessListener() {

							@Override
							public void callback(boolean response) {
								callback.callback(ABResult.SUCCESS);

							}
						});
			}
		}

	}

    /**
     * Boolean result callback used by Utilities.verifyBluetooth in beacons.
     */
    public static interface OnSuccessListener {
        public abstract void callback(boolean response);
    }

    public void setUserProfile(Context c, String profile) {

        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("user_profile", profile).commit();

    }

    /**
     * Returns an empty string when no profile was stored.
     */
    public String getUserProfile(Context c) {

        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    /**
     * A profile counts as present only above three characters, so an empty string or "{}" gives
     * false.
     */
    public boolean enabledUserProfile(Context c) {

        String profile = getUserProfile(c);
        return (profile.length() > 3);
    }

    /**
     * Result holder passed to OnAsyncDownloadCompleteListener; the callbacks in this class read
     * only _result, the response text.
     */
    static final class DownloadData {
		public Bundle _args;
		public String _result;
	}

}
