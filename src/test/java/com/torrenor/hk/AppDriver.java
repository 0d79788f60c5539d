package com.torrenor.hk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.stub.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part for the launcher and the tests: starts the servers' stand-in, starts
 * SplashActivity as the launcher would, runs the main looper while the app's work is out,
 * starts each Activity and Service the app starts (results included) and tells what the screen in
 * front shows. As a test's @Rule it ends all it started when the test ends.
 */
public class AppDriver extends ExternalResource {
	/** How long settle() waits for work of the app that makes no progress before it fails. */
	private static final long PATIENCE = 60000;

	public static StubServer server;

	/** Activities started and not yet destroyed, the front one last. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/** Services started and not yet destroyed. */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/** The app's threads and image downloads still out from before this driver: not this test's. */
	private final Set<Thread> earlier = appThreads();
	private final int earlierImages = UrlImageViewHelper.getPendingDownloads();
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
		// A new app process: the brand list it keeps while it runs is not an earlier test's (images of a stopped stand-in)
		CacheManager.mProductBrandObjectList = null;
		// An installed app is signed: the phone gives its certificate (LoginActivity logs its hash).
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.signatures = new Signature[] { new Signature("0102") };
	}

	/** The test ended: ends what the driver started. */
	@Override
	protected void after() {
		close();
	}

	/** Lets the app's work finish, closes its screens and services (and what they start then), stops the stand-in. */
	public void close() {
		try {
			settle();
			if (!stack.isEmpty())
				top().pause();
			while (!stack.isEmpty()) {
				stack.remove(stack.size() - 1).stop().destroy();
				requestCodes.remove(requestCodes.size() - 1);
			}
			for (ServiceController<? extends Service> service : services)
				service.destroy();
			services.clear();
			settle();
		} finally {
			server.stop();
		}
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

	/**
	 * Runs the main looper, the app's work and its activity changes until nothing moves: no request
	 * or other thread of the app out, no image loading, no task due, and then 5 times 50 ms of the
	 * app's clock with nothing started. The clock moves only then, so what the app puts off runs
	 * alike on a fast or a busy machine. Fails when the app's work makes no progress for a minute.
	 */
	@SuppressWarnings("unchecked")
	public Activity settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + PATIENCE;
		int quiet = 0;
		while (quiet < 5) {
			// asked before the looper: a thread posts its answer before it ends
			String working = working();
			boolean moved = !main.isIdle();
			main.idle();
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
			if (moved) {
				quiet = 0;
				deadline = System.currentTimeMillis() + PATIENCE;
			} else if (!working.isEmpty()) {
				if (System.currentTimeMillis() > deadline)
					throw new AssertionError("No progress in " + PATIENCE / 1000 + " s, still out:" + working + "\n" + screen());
				sleep(2);
			} else {
				main.idleFor(Duration.ofMillis(50));
				quiet++;
			}
		}
		return front();
	}

	/** Settles until the state holds, letting up to 10 s of the app's clock pass; fails if it does not. */
	public void until(String state, BooleanSupplier reached) {
		for (int i = 0; !reached.getAsBoolean(); i++) {
			if (i == 40)
				throw new AssertionError("Not reached: " + state + "\n" + screen());
			settle();
		}
	}


	/**
	 * Runs a service of the app that the app or a library started, as the system would, until the
	 * intents it was given are handled on its own thread; one that stopped itself is destroyed.
	 */
	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		ServiceController<? extends Service> controller;
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(looper).idle();
		if (shadowOf(controller.get()).isStoppedBySelf())
			controller.destroy();
		else
			services.add(controller);
	}

	/** The shown date (yyyy/MM/dd) so many days from today: the stand-in's seed dates move with today. */
	public static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(c.getTime());
	}

	/** The work of this test's app still out (its requests and other threads, image downloads), or "". */
	private String working() {
		String out = "";
		for (Thread t : appThreads())
			if (!earlier.contains(t))
				out += " " + t.getClass().getName();
		if (UrlImageViewHelper.getPendingDownloads() > earlierImages)
			out += " images";
		return out;
	}

	/** The live threads of the app's own classes (NetworkUtils' requests, SkinCareProductMainPageFragment's). */
	private static Set<Thread> appThreads() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null)
			root = root.getParent();
		Thread[] all = new Thread[root.activeCount() + 16];
		Set<Thread> app = new HashSet<>();
		for (int i = root.enumerate(all) - 1; i >= 0; i--)
			if (all[i].isAlive() && all[i].getClass().getName().startsWith("com.torrenor.hk."))
				app.add(all[i]);
		return app;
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

	/** The page a web view shows: data not in base64 is read as a URL, so it ends at '#' and its %-escapes are decoded. */
	public String html(int webViewId) {
		ShadowWebView.LoadData page = shadowOf((WebView) view(webViewId)).getLastLoadData();
		return "base64".equals(page.encoding) ? new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8)
				: Uri.decode(page.data.split("#")[0]);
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
