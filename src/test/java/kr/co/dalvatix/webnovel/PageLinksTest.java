/*
 * Tests how the main web view treats links. Each custom scheme starts the viewer, audio or video
 * player, a browser or the system. Partner-app links fall back to a store page when nothing can
 * open them. The tests also cover login from the JavaScript bridge, which only counts on the app's
 * pages and which charging requires, the free-charge offer wall, and the profile photo flow: album
 * pick, crop request, upload and page reload. setUp starts the app and consumes the banner popup
 * request, so nextStarted later sees only what the links start.
 */
package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.alipay.sdk.pay.activity.PayDemoActivity;
import com.fenrodex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import kr.co.dalvatix.webnovel.activity.MainFragmentActivity;
import kr.co.dalvatix.webnovel.activity.SoundPlayActivity;
import kr.co.dalvatix.webnovel.activity.ViewerActivity;
import kr.co.dalvatix.webnovel.activity.YoutubePlayActivity;
import kr.co.dalvatix.webnovel.util.Util;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

	Context app = RuntimeEnvironment.getApplication();
	MainFragmentActivity main;

	@Before
	public void setUp() throws Exception {
		startServer();
		main = startApp();
		waitForStarted(kr.co.dalvatix.webnovel.activity.PopupDialogActivity.class);
	}

	boolean link(String url) {
		// This calls the page client's shouldOverrideUrlLoading directly, and true means the app
		// handled the link.
		return shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main), url);
	}

	// The phone has a browser and a store, and no partner apps.
	void phoneWithStoreOnly() {
		// Only this store component gets an intent filter, covering http, https, market and
		// appstore VIEW links.
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : Arrays.asList("http", "https", "market", "appstore")) filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
		// With checkActivities on, starting an intent nothing resolves throws, which is how a
		// missing partner app appears.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	@Test
	public void eachSchemeGoesWhereTheCodeSendsIt() throws Exception {
		assertTrue(link("webnovelview://7"));
		Intent viewer = nextStarted();
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("7", viewer.getStringExtra("bookID"));
		// webnovelview opens the viewer for reading, so downMode is false.
		assertFalse(viewer.getBooleanExtra("downMode", false));

		link("bookpalwebdown://7");
		assertTrue(nextStarted().getBooleanExtra("downMode", false));

		link("bookpalnovelaudio://3");
		Intent audio = nextStarted();
		assertEquals(SoundPlayActivity.class.getName(), audio.getComponent().getClassName());
		assertEquals("3", audio.getStringExtra("mediaID"));
		link("bookpalnovelvideo://dQw4w9WgXcQ");
		Intent video = nextStarted();
		assertEquals(YoutubePlayActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("dQw4w9WgXcQ", video.getStringExtra("mediaID"));

		link("bookpalnew://www.example.org/a?b=1");
		// bookpalnew becomes http and bookpalnew2 becomes https, with host, path and query kept.
		assertEquals("http://www.example.org/a?b=1", nextStarted().getDataString());
		link("bookpalnew2://www.example.org/a");
		assertEquals("https://www.example.org/a", nextStarted().getDataString());

		link("mailto:help@webnovel.example");
		Intent other = nextStarted();
		assertEquals("mailto:help@webnovel.example", other.getDataString());
		// Unknown schemes go to the system as a VIEW intent with CATEGORY_BROWSABLE.
		assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));

		// an http link stays in the page
		assertTrue(link("http://webnovel.example/novel/9"));
		// An http link returns true, yet it is loaded in this same web view and starts no
		// activity.
		assertEquals("http://webnovel.example/novel/9", web(main).getUrl());
		assertNull(nextStarted());
	}

	@Test
	public void partnerLinksWithoutTheAppOfferTheStore() throws Exception {
		phoneWithStoreOnly();
		link("dalvatix://book/3");
		AlertDialog dialog = waitForDialog();
		assertEquals(app.getString(R.string.cant_start_dalvatix), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's positive button opens the store page for the partner's own package.
		assertEquals("market://details?id=com.bookview.dalvatix", nextStarted().getDataString());

		link("kakaolink://send?msg=hi");
		assertEquals(app.getString(R.string.cant_start_kakao), message(waitForDialog()));

		link("bookpalapp://call?store=n&package=com.partner.app&scheme=partner&host=open&id=5");
		dialog = waitForDialog();
		assertEquals(app.getString(R.string.cant_start_app), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// In a bookpalapp link, store=n leads to an appstore link and store=g to a market link,
		// both built from the package parameter.
		assertEquals("appstore://store?packageName=com.partner.app", nextStarted().getDataString());

		link("bookpalapp://call?store=g&package=com.partner.app&scheme=partner&host=open&id=5");
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.partner.app", nextStarted().getDataString());
	}

	void login(String id) throws Exception {
		Object bridge = shadowOf(web(main)).getJavascriptInterface("android");
		// The bridge is registered as "android". Its login method is reached by reflection, and
		// setAccessible allows calling it even if it is not public.
		Method login = bridge.getClass().getDeclaredMethod("login", String.class);
		login.setAccessible(true);
		login.invoke(bridge, id);
		// The login takes effect through posted work, so the test idles briefly.
		idleFor(10);
	}

	@Test
	public void loginOnlyFromTheAppsPagesAndChargeNeedsIt() throws Exception {
		web(main).loadUrl("http://elsewhere.example/login");
		login("reader01");
		link("bookpalweb://charge");
		// The first login came from a page outside the app's site and was ignored, so charge asks
		// for login and opens the app's login page.
		assertEquals(app.getString(R.string.login_service), ShadowToast.getTextOfLatestToast());
		assertEquals("http://hpwxsmb.com/login", web(main).getUrl());
		assertNull(nextStarted());

		// Now the current page is the app's login page, so this login is accepted.
		login("reader01");
		link("bookpalweb://charge");
		Intent pay = nextStarted();
		assertEquals(PayDemoActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("reader01", pay.getStringExtra("USER_ID"));
		Activity payment = open(PayDemoActivity.class, pay);
		assertTrue(payment.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		// The payment screen finds no products, so it finishes at once with RESULT_CANCELED and a
		// toast.
		assertEquals(app.getString(R.string.no_products), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freeChargeOpensTheOfferWall() throws Exception {
		assertTrue(link("bookpalweb://freecharge"));
		AlertDialog wall = waitForDialog();
		assertEquals(app.getString(R.string.title_free_coupon), String.valueOf(shadowOf(wall).getTitle()));
		// The offer wall opens with an empty list.
		assertEquals(0, wall.getListView().getAdapter().getCount());
	}

	// The phone's gallery: its MediaStore answers with the picked picture's path.
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can set it before the app queries. null gives a row with no path.
		 */
		static String path;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// Chooses the album in the profile link's picker and picks a picture; returns the crop request, if any.
	Intent pickFromAlbum() throws Exception {
		link("bookpalweb://profile");
		// Item 1 in the profile picker is the album.
		shadowOf(waitForDialog()).clickOnItem(1);
		Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// Hands back a picked image URI, which the app resolves through Gallery.
		shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/12")));
		// Takes every started-for-result intent and returns the first crop request. It returns
		// null when none was made.
		for (ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult(); next != null; next = shadowOf(main).getNextStartedActivityForResult()) {
			if ("com.android.camera.action.CROP".equals(next.intent.getAction())) return next.intent;
		}
		return null;
	}

	void waitForToast(final int text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void profilePhotoFromTheAlbumIsCroppedAndUploaded() throws Exception {
		File picked = new File(app.getCacheDir(), "picked.jpg");
		final byte[] photo = new byte[3000];
		// 3000 bytes of varied values, so the upload comparison detects truncated or reordered
		// data.
		for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 7);
		FileOutputStream out = new FileOutputStream(picked);
		out.write(photo);
		out.close();
		Gallery.path = picked.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");

		Intent crop = pickFromAlbum();
		assertNotNull(crop);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
		waitForToast(R.string.work_fine);
		// The server keeps the uploaded bytes under the device UUID, and they must equal the
		// file's bytes.
		assertArrayEquals(photo, StandInServer.pictures.get(Util.GetDevicesUUID(app)));
		// After a successful upload the page reloads exactly once.
		assertEquals(1, shadowOf(web(main)).getReloadInvocations());

		// a failed upload is told as one, and the page stays
		StandInServer.unavailable = true;
		shadowOf(main).receiveResult(pickFromAlbum(), Activity.RESULT_OK, new Intent());
		waitForToast(R.string.data_error);
		// The reload count stays 1, so a failed upload does not reload the page.
		assertEquals(1, shadowOf(web(main)).getReloadInvocations());

		// a picture whose path the gallery doesn't give goes no further
		ShadowToast.reset();
		Gallery.path = null;
		// Without a path the app makes no crop request and shows data_error.
		assertNull(pickFromAlbum());
		assertEquals(app.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
	}
}
