/*
 * Hosts a tab's child screens inside one activity: each child it starts replaces the group's
 * content with that child's window, so the tab bar stays while the user moves between children.
 */
package com.lorbera.call2.core;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.Window;

/**
 * A tab's activity group: the child it starts is shown inside the tab.
 */
public class MyActivityGroup extends ActivityGroup {

	/**
	 * Starts the child activity and shows its window as this group's content.
	 */
	public void startChildActivity(Intent intent) {
		// The child's id is its class name, so starting the same class again targets the same id.
		Window window = getLocalActivityManager().startActivity(
				intent.getComponent().getClassName(),
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			setContentView(window.getDecorView());
		}
	}
}
