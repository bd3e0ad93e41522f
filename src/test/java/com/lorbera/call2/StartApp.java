/*
 * Runs the app's first start under Robolectric on a phone with no stored login. Host.phone
 * prepares the device, and the starting screen is built through its whole lifecycle. Host.next
 * then waits until that screen asks for the tab screen and starts it. The test checks that no one
 * is logged in, that the first tab is selected and that the account tab shows its login layout.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.tabs.MyAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app as a user opens it: StartingScreen from the launcher, its start-up tasks, then the tab
 * screen. A PNG of each screen goes to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void firstStartWithNoAccountShowsTheTabsLoggedOff() {
		// Comes before the activity is built, so that the phone providers and SIM number are in
		// place when the starting screen is created.
		Host.phone();
		StartingScreen starting = Robolectric.buildActivity(StartingScreen.class).setup().get();
		Host.screenshot(starting, "starting-screen");
		TabWidget tabs = Host.next(TabWidget.class);
		Host.screenshot(tabs, "tab-screen");
		assertFalse(TabWidget.isLogged);
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertEquals(View.VISIBLE, MyAccount.self.findViewById(R.id.login_layout).getVisibility());
	}
}
