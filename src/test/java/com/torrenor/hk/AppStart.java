package com.torrenor.hk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: run by the README's command. Starts the servers' stand-in and the app as the phone's
 * launcher would, and prints the screen in front each time it changes, until the app is idle.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		AppDriver app = new AppDriver();
		app.echo = true;
		app.launch();
		for (android.content.Intent intent : app.external)
			System.out.println("SENT OUTSIDE " + intent);
		app.close();
	}
}
