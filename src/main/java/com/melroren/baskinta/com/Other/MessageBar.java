/*
 * Drives a single shared message bar. init must run before show: it finds the bar in the
 * activity's content view or inflates one, then sets the background colour. show fills in the
 * message and the button, then makes the bar visible, and a tap on the button hides the bar before
 * calling the optional listener. Because the one instance holds one bar view, each init rebinds it
 * to the latest activity.
 */
package com.melroren.baskinta.com.Other;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melroren.baskinta.com.R;

/**
 * A bar at the bottom of the activity with a message and one action
 */
public class MessageBar {

	private static MessageBar instance;
	private View bar;

	public interface OnMessageClickListener {
		public abstract void onMessageClick();
	}

	/**
	 * The activity argument is not used here; every call returns the same instance.
	 */
	public static MessageBar getInstance(Activity activity) {
		if (instance == null) {
			instance = new MessageBar();
		}
		return instance;
	}

	public void init(Activity activity, boolean alert) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		bar = content.findViewById(R.id.mbContainer);
		// An existing bar in this content view is reused, so repeated init calls never add a
		// second bar.
		if (bar == null) {
			bar = LayoutInflater.from(activity).inflate(R.layout.messagebar, content, false);
			content.addView(bar);
		}
		bar.bringToFront();
		bar.setBackgroundColor(activity.getResources().getColor(alert ? R.color.bar_alert : R.color.bar_normal));
	}

	public void show(String message, String action, int actionIcon, final OnMessageClickListener listener) {
		((TextView) bar.findViewById(R.id.mbMessage)).setText(message);

		TextView button = (TextView) bar.findViewById(R.id.mbButton);
		button.setText(action);
		// An actionIcon of -1 becomes resource id 0, which clears the left drawable.
		button.setCompoundDrawablesWithIntrinsicBounds(actionIcon == -1 ? 0 : actionIcon, 0, 0, 0);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});

		bar.setVisibility(View.VISIBLE);
	}
}
