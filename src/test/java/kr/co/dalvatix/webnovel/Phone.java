package kr.co.dalvatix.webnovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import com.fenrodex.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.dalvatix.webnovel.activity.MainFragmentActivity;
import standin.StandInServer;

/**
 * Does the phone's part for the tests and the launcher: starts the stand-in server, runs the main
 * looper while background tasks finish, and follows the activities that the app starts.
 */
public class Phone {

	public static void startServer() throws Exception {
		StandInServer.version = "2.0.4";
		StandInServer.bannerFile = "banner.xml";
		StandInServer.unavailable = false;
		StandInServer.streamed = false;
		StandInServer.start();
		// the phone's media player can play the sound files (1 s each)
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	// Each media player that the app creates from now on (some on background threads).
	public static List<MediaPlayer> mediaPlayers() {
		final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		return players;
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idleFor(10);
			if (done.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// The next activity that the app started, or null.
	public static Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// Waits until the app starts an activity of the given type (skipping others) and returns its intent.
	public static Intent waitForStarted(final Class<?> type) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent next = nextStarted(); next != null; next = nextStarted()) {
					if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	// The web view is the phone's: a page that finishes loading enters its history (and stays
	// there when the app clears the history, as a real web view keeps the current page).
	public static void loaded(WebView web, String url) {
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		if (web.copyBackForwardList().getSize() == 0) shadowOf(web).pushEntryToHistory(web.getUrl());
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	// From the launcher (or a link) through splash to the main screen, whose check page finishes
	// as a loading page would.
	public static MainFragmentActivity startApp(Intent launch) throws Exception {
		open(splash.class, launch);
		MainFragmentActivity main = open(MainFragmentActivity.class, waitForStarted(MainFragmentActivity.class));
		loaded(web(main), web(main).getUrl());
		loaded(web(main), web(main).getUrl());
		return main;
	}

	public static MainFragmentActivity startApp() throws Exception {
		return startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static WebView web(Activity activity) {
		return (WebView) activity.findViewById(R.id.mainWebview);
	}

	public static AlertDialog waitForDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != null && latest.isShowing() && !(latest instanceof android.app.ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// The screen tells its failure in a dialog whose OK closes it.
	public static void okCloses(Activity activity, String text) throws Exception {
		AlertDialog dialog = waitForDialog();
		org.junit.Assert.assertEquals(text, message(dialog));
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
		org.junit.Assert.assertTrue(activity.isFinishing());
	}

	public static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
