package com.soldavo.cloudcompanion.core;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the app's screens in one list for the whole process.
 */
public class ExitApplication {

	private static ExitApplication _instance;
	private List<Activity> _activities = new LinkedList<Activity>();

	public static ExitApplication getInstance() {
		if (_instance == null) {
			_instance = new ExitApplication();
		}
		return _instance;
	}

	public void addActivity(Activity activity) {
		_activities.add(activity);
	}
}
