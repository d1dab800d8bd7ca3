/*
 * Tests the main screen's web view and its chrome. Section tabs load each section's address with
 * the app's query parameters, change the header images and remember the last section for the next
 * start. The tests also cover the fallback to the bookshelf without a network, the order Back
 * follows, link queries passed in at start and while running, and the home page's history clearing
 * and error cover. Finally they check JavaScript alerts shown as dialogs, and that opening an app
 * section adds exactly one launcher shortcut.
 */
package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.fenrodex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.co.dalvatix.webnovel.activity.BookShelfActivity;
import kr.co.dalvatix.webnovel.activity.MainFragmentActivity;
import kr.co.dalvatix.webnovel.activity.MainWebviewFragment;
import kr.co.dalvatix.webnovel.util.Util;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	Context app = RuntimeEnvironment.getApplication();
	String params;

	@Before
	public void setUp() throws Exception {
		startServer();
		// Every section address gets these parameters, built from the device UUID.
		params = "?device_id=" + Util.GetDevicesUUID(app) + "&ver=2.0.4&lan=ko&app=1";
	}

	static View tab(MainFragmentActivity main, int index) {
		// The tab views are the children of the first child of the tabs container, and index picks
		// the section.
		return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index);
	}

	static MainWebviewFragment home(MainFragmentActivity main) {
		// The home fragment is found by its "mainContent" tag.
		return (MainWebviewFragment) main.getSupportFragmentManager().findFragmentByTag("mainContent");
	}

	static String url(MainFragmentActivity main) {
		return web(main).getUrl();
	}

	@Test
	public void sectionsComeFromTheArraysAndChoosingOneShowsIt() throws Exception {
		MainFragmentActivity main = startApp();
		assertEquals("http://webnovel.example/" + params, url(main));
		// on the first section at a deeper page, the logo loads its home again
		web(main).loadUrl("http://webnovel.example/novel/1");
		main.findViewById(R.id.layHome).performClick();
		idleFor(10);
		assertEquals("http://webnovel.example/" + params, url(main));
		assertEquals("B맨", ((android.widget.TextView) tab(main, 1)).getText().toString());
		// The section arrays define three tabs.
		assertEquals(3, ((ViewGroup) tab(main, 0).getParent()).getChildCount());

		tab(main, 1).performClick();
		idleFor(10);
		assertEquals("http://webnovel.example/bman" + params, url(main));
		assertEquals(R.drawable.topbg_bman, shadowOf(main.findViewById(R.id.layTop).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.title_bman, shadowOf(main.findViewById(R.id.centerLogo).getBackground()).getCreatedFromResId());
		// Choosing a section stores its key as lastView.
		assertEquals("bman", app.getSharedPreferences("ErovelPref", 0).getString("lastView", null));

		// a section address with its own query keeps it after the app's parameters
		tab(main, 2).performClick();
		idleFor(10);
		// The section's own "?genre=all" query follows the app's parameters as "&genre=all".
		assertEquals("http://webnovel.example/webtoon" + params + "&genre=all", url(main));

		main.findViewById(R.id.centerLogo).performClick();
		idleFor(10);
		assertEquals("http://webnovel.example/" + params, url(main));
		assertEquals(R.drawable.maintop_bg, shadowOf(main.findViewById(R.id.layTop).getBackground()).getCreatedFromResId());
		// The centre logo returns to the main page and resets the header, but lastView still names
		// the section chosen before.
		assertEquals("webtoon", app.getSharedPreferences("ErovelPref", 0).getString("lastView", null));

		// the next start opens the remembered section
		MainFragmentActivity again = startApp();
		// A new start reads lastView and opens webtoon instead of the main page.
		assertEquals("http://webnovel.example/webtoon" + params + "&genre=all", url(again));
	}

	@Test
	public void withoutNetworkTheBookshelfOpens() throws Exception {
		// Clearing the active network makes the main screen start the bookshelf instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(MainFragmentActivity.class, new Intent());
		assertEquals(BookShelfActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void menuAndBack() throws Exception {
		MainFragmentActivity main = startApp();
		View menu = main.findViewById(R.id.layMenu);
		main.findViewById(R.id.layBtnMenu).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		main.findViewById(R.id.layBtnMenu).performClick();
		assertEquals(View.GONE, menu.getVisibility());

		main.findViewById(R.id.layBtnMenu).performClick();
		main.findViewById(R.id.menuBtnMy).performClick();
		// The my-page address carries only device_id and lan, not the full parameter set.
		assertEquals("http://webnovel.example/mypage?device_id=" + Util.GetDevicesUUID(app) + "&lan=ko", url(main));
		assertEquals(View.GONE, menu.getVisibility());
		loaded(web(main), url(main));

		// Back: the open menu first, then the web page's history, then twice to quit
		main.findViewById(R.id.layBtnMenu).performClick();
		// Back order: close the open menu, then step back in page history, then show the exit
		// toast, and finish on the next press.
		main.onBackPressed();
		assertEquals(View.GONE, menu.getVisibility());
		main.onBackPressed();
		assertTrue(url(main).startsWith("http://webnovel.example/" + params));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertEquals(main.getString(R.string.exit_toast_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void linkQueryReachesTheHomePageOnStartAndWhileRunning() throws Exception {
		// The query from the opening link is appended after the app's parameters.
		MainFragmentActivity main = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("fenrodex://open?genre=sf")));
		assertEquals("http://webnovel.example/" + params + "&genre=sf", url(main));

		// while the app runs, splash hands the link to the running main screen (singleTask)
		splash second = open(splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fenrodex://open?event=7")));
		// onNewIntent is called by hand with the intent splash started, as a running singleTask
		// activity would receive it.
		main.onNewIntent(waitForStarted(MainFragmentActivity.class));
		assertEquals("http://webnovel.example/" + params + "&event=7", url(main));
		assertTrue(second.isFinishing());
	}

	@Test
	public void homePageChecksErrorsAndAlerts() throws Exception {
		MainFragmentActivity main = startApp();
		WebView web = web(main);
		// the check page led home; the home page finishing clears the history, so Back stops there
		assertFalse(home(main).canGoBack());
		web.loadUrl("http://webnovel.example/novel/1");
		loaded(web, "http://webnovel.example/novel/1");
		assertTrue(home(main).canGoBack());
		web.goBack();
		loaded(web, url(main));
		assertFalse(home(main).canGoBack());
		idleFor(100);

		// Code -2 is WebViewClient.ERROR_HOST_LOOKUP. The error raises the block cover, a finish
		// for the failed address keeps it, and a finish for another page hides it.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://webnovel.example/x");
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_web_block).getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://webnovel.example/x");
		idleFor(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_web_block).getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, url(main));
		idleFor(100);
		assertEquals(View.GONE, main.findViewById(R.id.iv_web_block).getVisibility());

		final boolean[] confirmed = new boolean[1];
		// JsResult's constructor is protected, hence the anonymous subclass. Its receiver records
		// that the alert was answered.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				confirmed[0] = true;
			}
		}) {};
		shadowOf(web).getWebChromeClient().onJsAlert(web, url(main), "저장했습니다", result);
		android.app.AlertDialog alert = waitForDialog();
		assertEquals("저장했습니다", message(alert));
		// Pressing OK must complete the JsResult so the page's script can go on.
		alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
		assertTrue(confirmed[0]);
	}

	@Test
	public void anAppSectionGetsOneShortcut() throws Exception {
		MainFragmentActivity main = startApp();
		tab(main, 1).performClick();
		idleFor(10);
		tab(main, 0).performClick();
		tab(main, 1).performClick();
		idleFor(10);
		Intent shortcut = null;
		int count = 0;
		// Every INSTALL_SHORTCUT broadcast is counted. Visiting the app section twice must still
		// send only one.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
				count++;
				assertEquals("B맨", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
				shortcut = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			}
		}
		assertEquals(1, count);

		// the shortcut starts its own section, not the last viewed one
		tab(main, 2).performClick();
		// The shortcut opens its own section even though lastView now names another one.
		assertEquals("http://webnovel.example/bman" + params, url(startApp(shortcut)));
	}
}
