package com.torrenor.hk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenor.hk.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Does the phone's part for the launcher and the tests: starts the servers' stand-in, starts
 * SplashActivity as the launcher would, runs the main looper while the app's requests are out,
 * starts each Activity the app starts (results included) and tells what the screen in front shows.
 */
public class AppDriver {
	public static StubServer server;

	/** Activities started and not yet destroyed, the front one last. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/** Whether settle() prints the screen in front each time it changes (the start does). */
	public boolean echo;
	private String shown;
	/** Intents the app sent outside itself (browser, store, share, mail...). */
	public final List<Intent> external = new ArrayList<>();

	/** Starts a new stand-in with its seed state (stopping the one before) and points the app at it. */
	public static StubServer startServer() {
		if (server != null)
			server.stop();
		server = StubServer.start(0);
		System.setProperty("torrenor.fw.url", server.fwUrl());
		System.setProperty("torrenor.mtel.url", server.mtelUrl());
		return server;
	}

	public AppDriver() {
		startServer();
		// An installed app is signed: the phone gives its certificate (LoginActivity logs its hash).
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.signatures = new Signature[] { new Signature("0102") };
	}

	/** Starts the app as the launcher does and runs it until it is idle. */
	public Activity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public Activity launch(Intent intent) {
		intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		push(Robolectric.buildActivity(SplashActivity.class, intent), -1);
		return settle();
	}

	private void push(ActivityController<? extends Activity> controller, int requestCode) {
		if (!stack.isEmpty())
			top().pause().stop();
		stack.add(controller);
		requestCodes.add(requestCode);
		controller.setup();
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity front() {
		return stack.isEmpty() ? null : top().get();
	}

	/** Runs the main looper, the app's requests and its activity changes until nothing moves. */
	@SuppressWarnings("unchecked")
	public Activity settle() {
		long deadline = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean moved = false;
			for (int i = 0; i < stack.size(); i++) {
				ShadowActivity shadow = shadowOf(stack.get(i).get());
				ShadowActivity.IntentForResult started;
				while ((started = shadow.getNextStartedActivityForResult()) != null) {
					moved = true;
					Intent intent = started.intent;
					String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
					if (cls == null || !cls.startsWith("com.torrenor.hk")) {
						external.add(intent);
						continue;
					}
					try {
						push(Robolectric.buildActivity((Class<Activity>) Class.forName(cls), intent), started.requestCode);
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				moved = true;
				startService(service);
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity activity = stack.get(i).get();
				// kept one more pass when what it started (during a controller's idle) is still to be picked up
				if (!activity.isFinishing() || shadowOf(activity).peekNextStartedActivityForResult() != null)
					continue;
				moved = true;
				boolean wasTop = i == stack.size() - 1;
				ActivityController<? extends Activity> done = stack.remove(i);
				int requestCode = requestCodes.remove(i);
				if (wasTop)
					done.pause();
				done.stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					if (requestCode >= 0 && i > 0) {
						ShadowActivity shadow = shadowOf(activity);
						ReflectionHelpers.callInstanceMethod(Activity.class, top().get(), "onActivityResult",
								ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, shadow.getResultCode()),
								ClassParameter.from(Intent.class, shadow.getResultIntent()));
					}
					top().restart().resume();
				}
			}
			if (echo && !stack.isEmpty() && !screen().equals(shown))
				System.out.println("SCREEN " + (shown = screen()));
			boolean busy = moved || !shadowOf(Looper.getMainLooper()).isIdle() || requestsOut();
			quiet = busy ? 0 : quiet + 1;
			if (!busy)
				sleep(20);
		}
		return front();
	}

	/** Runs a service of the app that the app or a library started, as the system would. */
	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The shown date (yyyy/MM/dd) so many days from today: the stand-in's seed dates move with today. */
	public static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(c.getTime());
	}

	private static boolean requestsOut() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().startsWith("com.torrenor.hk.helper.utils.NetworkUtils"))
				return true;
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public <T extends View> T view(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null)
			return (T) dialog.findViewById(id);
		return (T) front().findViewById(id);
	}

	public Activity click(int id) {
		view(id).performClick();
		return settle();
	}

	public void type(int id, String text) {
		EditText edit = view(id);
		edit.setText(text);
	}

	/** The showing dialog, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The class and visible texts of the screen in front, and of a dialog over it. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity activity = front();
		out.append(activity == null ? "(no activity)" : activity.getClass().getSimpleName()).append(':');
		if (activity != null)
			texts(activity.getWindow().getDecorView(), out);
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("\n  dialog:");
			texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				out.append(" [").append(text.toString().trim().replace('\n', ' ')).append(']');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
