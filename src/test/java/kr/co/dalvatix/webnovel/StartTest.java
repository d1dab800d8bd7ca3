/*
 * Checks the splash screen's start-up decisions against the version that StandInServer reports
 * (2.0.4 by default, per Phone.startServer). Equal versions go straight to the main screen,
 * carrying the link query, the push url and the last viewed section. A newer major version forces
 * an update, and a newer minor one offers an update that can be skipped. An unreachable server
 * does not block start-up.
 */
package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.fenrodex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.dalvatix.webnovel.activity.MainFragmentActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	@Test
	public void sameVersionOpensMainScreenWithLinkPushAndSection() throws Exception {
		// The stored lastView picks both the splash background drawable and the startWeb extra for
		// the main screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("ErovelPref", 0).edit().putString("lastView", "bman").commit();
		// The query part of the link, genre=sf&page=2, is what arrives as UrlParam.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fenrodex://open?genre=sf&page=2"));
		link.putExtra("pushUrl", "http://webnovel.example/event/3");
		splash activity = open(splash.class, link);

		assertEquals("버전 2.0.4 [4]", ((TextView) activity.findViewById(R.id.tv_ver)).getText().toString());
		assertEquals(R.drawable.splash_bman, shadowOf(activity.findViewById(R.id.splashView).getBackground()).getCreatedFromResId());

		Intent main = waitForStarted(MainFragmentActivity.class);
		assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("genre=sf&page=2", main.getStringExtra("UrlParam"));
		assertEquals("http://webnovel.example/event/3", main.getStringExtra("pushUrl"));
		assertEquals("bman", main.getStringExtra("startWeb"));
		assertTrue(activity.isFinishing());
	}

	// Splash against the server's version: the update dialog that it shows with the given message.
	static AlertDialog updateDialog(String version, int text) throws Exception {
		// The static field is read by the server when splash asks for the version, so it must be
		// set before splash is opened.
		StandInServer.version = version;
		open(splash.class, new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = waitForDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(text), message(dialog));
		return dialog;
	}

	@Test
	public void newerMajorForcesUpdate() throws Exception {
		// Major 3 against installed 2 forces the update.
		StandInServer.version = "3.0.0";
		splash activity = open(splash.class, new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = waitForDialog();
		assertEquals(activity.getString(R.string.update_msg_force), message(dialog));

		// The positive button opens the download page with ACTION_VIEW, then splash finishes
		// without starting the main screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent update = nextStarted();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("http://www.update.example/download/app.html", update.getDataString());
		final splash closing = activity;
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return closing.isFinishing();
			}
		});
		// Nothing more is started after closing, so a forced update can't be bypassed.
		assertNull(nextStarted());
	}

	@Test
	public void newerMinorOffersUpdateAndCancelGoesOn() throws Exception {
		AlertDialog dialog = updateDialog("2.0.5", R.string.update_msg);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Skipping the update does not start the main screen at once; it comes only after the main
		// looper advances 500 ms.
		assertNull(nextStarted());
		idleFor(500);
		assertEquals(MainFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void versionPartsCompareAsNumbers() throws Exception {
		// 10.0 against 2.0.4 must force the update; compared as text, "10" would sort before "2".
		// dismiss clears the way so the next waitForDialog sees the new dialog.
		updateDialog("10.0", R.string.update_msg_force).dismiss();
		// Minor 1 against 0 with the same major only offers the update.
		updateDialog("2.1", R.string.update_msg);
	}

	@Test
	public void unreachableServerOpensMainScreen() throws Exception {
		// The finally block restarts the server even if an assertion fails.
		StandInServer.stop();
		try {
			open(splash.class, new Intent(Intent.ACTION_MAIN));
			Intent main = waitForStarted(MainFragmentActivity.class);
			assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
			// With no server answer, no startWeb is passed on.
			assertNull(main.getStringExtra("startWeb"));
		} finally {
			StandInServer.start();
		}
	}
}
