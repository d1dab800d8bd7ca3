/*
 * Checks the startup banner popup in its image and text forms, the "hide for N days" choice that
 * suppresses it on later starts, and posting the push registration id. The tests read the app's
 * own "ErovelPref" preferences to verify what it stored. Static flags on StandInServer (streamed,
 * bannerFile, unavailable) change what the server answers for the rest of a test.
 */
package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrodex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import kr.co.dalvatix.webnovel.activity.MainFragmentActivity;
import kr.co.dalvatix.webnovel.activity.PopupDialogActivity;
import kr.co.dalvatix.webnovel.util.Util;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BannerAndPushTest {

	Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preferences file the app writes, opened in private mode (0).
	 */
	SharedPreferences pref = app.getSharedPreferences("ErovelPref", 0);

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void imageBannerPopsUpAndIsHiddenForItsDays() throws Exception {
		MainFragmentActivity main = startApp();
		// The banner arrives as a request to start PopupDialogActivity, which the test then opens
		// itself.
		Intent banner = waitForStarted(PopupDialogActivity.class);
		PopupDialogActivity popup = open(PopupDialogActivity.class, banner);
		assertEquals("신작 이벤트", text(popup, R.id.txtTitle));
		assertEquals("3", text(popup, R.id.txtViewDay));
		assertEquals(View.GONE, popup.findViewById(R.id.txtContent).getVisibility());
		// The image loads asynchronously, so the test waits for a BitmapDrawable holding a bitmap.
		waitForPicture(popup);

		// tapping the picture loads its page in the main screen
		popup.findViewById(R.id.btnContent).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
		// The popup's result is delivered to the main screen by hand, so its result handling loads
		// the event page.
		shadowOf(main).receiveResult(banner, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		assertEquals("http://webnovel.example/event/11", web(main).getUrl());

		// a picture streamed without its length shows too
		StandInServer.streamed = true;
		waitForPicture(open(PopupDialogActivity.class, banner));
		StandInServer.streamed = false;

		// "don't show for 3 days"
		PopupDialogActivity again = open(PopupDialogActivity.class, banner);
		again.findViewById(R.id.btnCheck).performClick();
		assertTrue(again.findViewById(R.id.btnCheck).isSelected());
		again.findViewById(R.id.closeBtnB).performClick();
		assertTrue(again.isFinishing());
		long limit = pref.getLong("bannerID_11", 0) - System.currentTimeMillis();
		// The stored value is an expiry time. Three days is 259,200,000 ms, and the one-minute
		// window allows for time that passes between the click and this read.
		assertTrue(limit > 3 * 86400000L - 60000 && limit <= 3 * 86400000L);

		assertNoBannerOnNextStart();
	}

	static void waitForPicture(final PopupDialogActivity popup) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable picture = ((ImageView) popup.findViewById(R.id.btnContent)).getDrawable();
				return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null;
			}
		});
	}

	static void assertNoBannerOnNextStart() throws Exception {
		startApp();
		// The real sleep gives background loading time to finish. The idle then runs the work it
		// posted, and the loop checks every activity started afterwards.
		Thread.sleep(1000);
		idleFor(100);
		for (Intent next = nextStarted(); next != null; next = nextStarted()) {
			assertNotEquals(PopupDialogActivity.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void textBannerShowsItsTextAndIsHiddenForItsDays() throws Exception {
		// Selects the text-only banner answer for this start.
		StandInServer.bannerFile = "banner_text.xml";
		startApp();
		PopupDialogActivity popup = open(PopupDialogActivity.class, waitForStarted(PopupDialogActivity.class));
		assertEquals("공지사항", text(popup, R.id.txtTitle));
		assertEquals(View.VISIBLE, popup.findViewById(R.id.txtContent).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.btnContent).getVisibility());
		assertTrue(text(popup, R.id.txtContent).startsWith("서버 점검"));

		popup.findViewById(R.id.btnCheck).performClick();
		popup.findViewById(R.id.closeBtnB).performClick();
		assertNoBannerOnNextStart();
	}

	@Test
	public void pushRegistrationIsStoredAndPosted() throws Exception {
		startApp();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The app sets isPostFin2 only after the server accepts the registration.
				return pref.getBoolean("isPostFin2", false);
			}
		});
		String regID = pref.getString("regID", null);
		assertEquals(32, regID.length());
		// The server keeps each posted id keyed by the device UUID, so the stored id must match
		// the posted one.
		assertEquals(regID, StandInServer.registrations.get(Util.GetDevicesUUID(app)));

		// an error answer leaves isPostFin2 unset
		pref.edit().remove("isPostFin2").commit();
		StandInServer.unavailable = true;
		// Called directly. The assertion right after it expects the error answer to leave the flag
		// unset.
		Util.postRegID(app, pref, Util.GetDevicesUUID(app));
		assertFalse(pref.getBoolean("isPostFin2", false));
	}
}
