package com.evdatra.canes.worker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.activity.LoginActivity;
import com.evdatra.canes.worker.activity.SplashActivity;

/**
 * The app's start as its host runs it (README): the stand-in server, SplashActivity launched, its
 * timer run, and each screen that comes up printed with what it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		launch();
	}

	/** The start job: the splash timer opens the tabs, whose home tab asks for a login. */
	static LoginActivity launch() {
		Host.server();
		Activity splash = print(Robolectric.buildActivity(SplashActivity.class).setup().get());
		// The splash screen starts the tabs from a timer, so the test waits until a started
		// activity is recorded.
		Host.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity tabs = print(Host.next(splash, FirstFrameActivity.class));
		// Without a login, the home tab starts the login screen, and the test again waits for it
		// to be started.
		Host.until(() -> shadowOf(tabs).peekNextStartedActivity() != null);
		return (LoginActivity) print(Host.next(tabs, LoginActivity.class));
	}

	private static Activity print(Activity activity) {
		System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
		// Prints the decor view's text as Host.screen renders it, one line per view.
		System.out.print(Host.screen(activity.getWindow().getDecorView()));
		return activity;
	}
}
