/*
 * Drives the chapter viewer the way users reach it, through links in the main screen's web view,
 * and checks its pages, sounds, menu, auto play, next-chapter offer, offline reopening and the
 * bookshelf that downloads fill. Each test starts the server and collects the shadow of every
 * media player created, so playing can tell which sound file is running. Loading happens off the
 * main thread, so text checks poll with waitFor instead of reading once.
 */
package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrodex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.dalvatix.webnovel.activity.BookShelfActivity;
import kr.co.dalvatix.webnovel.activity.MainFragmentActivity;
import kr.co.dalvatix.webnovel.activity.ViewerActivity;
import kr.co.dalvatix.webnovel.util.Util;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener in setUp; it is a plain list, read only from the test thread
	 * after waits.
	 */
	List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		startServer();
		// Replaces any earlier create listener, so only players made during this test are counted.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
	}

	boolean playing(String file) {
		// A sound counts only if its path lies in the app's data folder, where the chapter's files
		// are stored, and its player is in the STARTED state.
		DataSource source = DataSource.toDataSource(new File(Util.getDataFolder(app), file).getPath());
		for (ShadowMediaPlayer player : players) {
			if (source.equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED) return true;
		}
		return false;
	}

	// From the main screen's page, as its links open the viewer.
	static ViewerActivity openFromPage(String link) throws Exception {
		MainFragmentActivity main = startApp();
		// A link is made to reach the viewer as a tap on the page would, through the web view
		// client's url override.
		shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main), link);
		return open(ViewerActivity.class, waitForStarted(ViewerActivity.class));
	}

	static String text(final Activity viewer) {
		return ((TextView) viewer.findViewById(R.id.txtnpcmsg)).getText().toString();
	}

	static void waitForText(final Activity viewer, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(viewer));
			}
		});
	}

	@Test
	public void readsChapterPageByPageAndGoesOnToTheNext() throws Exception {
		ViewerActivity viewer = openFromPage("webnovelview://1");
		// The first page's text appears only once the chapter has loaded.
		waitForText(viewer, "정원의 문이 열렸다.");
		assertNotNull(((ImageView) viewer.findViewById(R.id.imagebg)).getDrawable());
		assertNotNull(((ImageView) viewer.findViewById(R.id.imagenpc)).getDrawable());
		assertNotNull(((ImageView) viewer.findViewById(R.id.npcmsgbg)).getDrawable());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.laynpcmsg).getVisibility());
		assertEquals("별빛 정원 1화", ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());
		assertTrue(playing("7_bgm.wav"));

		// On the first page, a left tap only shows the firstpage toast.
		viewer.findViewById(R.id.touchleft).performClick();
		assertEquals(app.getString(R.string.firstpage), ShadowToast.getTextOfLatestToast());

		viewer.findViewById(R.id.touchright).performClick();
		assertEquals("\"누구세요?\" 낮은 목소리가 물었다.", text(viewer));
		// Turning to page two starts its door sound and vibrates.
		assertTrue(playing("7_door.wav"));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// the menu and its seek bar
		viewer.findViewById(R.id.touchmiddle).performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.menuLayout).getVisibility());
		SeekBar seek = (SeekBar) viewer.findViewById(R.id.pageseekBar);
		// A maximum of 2 means pages 0 to 2, so progress 2 jumps to the last of the three pages.
		assertEquals(2, seek.getMax());
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2, true);
		assertEquals("별빛이 길을 비추었다.", text(viewer));
		viewer.findViewById(R.id.touchmiddle).performClick();
		assertEquals(View.GONE, viewer.findViewById(R.id.menuLayout).getVisibility());

		// past the last page the next chapter is offered
		viewer.findViewById(R.id.touchright).performClick();
		android.app.AlertDialog offer = waitForDialog();
		assertEquals(app.getString(R.string.show_next), message(offer));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForText(viewer, "두 번째 밤이 찾아왔다.");

		// auto play turns the page after its hold
		viewer.findViewById(R.id.btnLayAutoPlay).performClick();
		assertEquals(app.getString(R.string.start_autoplay), ShadowToast.getTextOfLatestToast());
		// One second of looper time is enough for auto play to hold a page and turn it.
		idleFor(1000);
		assertEquals("정원은 고요했다.", text(viewer));

		// the last chapter has no next one
		viewer.findViewById(R.id.btnLayNext).performClick();
		assertEquals(app.getString(R.string.no_next), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChapterOnTheDeviceOpensWithoutTheServer() throws Exception {
		ViewerActivity viewer = openFromPage("webnovelview://1");
		waitForText(viewer, "정원의 문이 열렸다.");
		// The first opening stored the chapter on the device; finishing the viewer leaves those
		// files behind.
		viewer.finish();

		StandInServer.stop();
		try {
			Intent again = new Intent(app, ViewerActivity.class).putExtra("bookID", "1");
			ViewerActivity offline = open(ViewerActivity.class, again);
			// With the server stopped, chapter 1 still opens from the files stored on the device.
			waitForText(offline, "정원의 문이 열렸다.");
			assertNotNull(((ImageView) offline.findViewById(R.id.imagebg)).getDrawable());

			// an unknown chapter can't be had: the failure is told and the viewer closes
			okCloses(open(ViewerActivity.class, new Intent(app, ViewerActivity.class).putExtra("bookID", "99")), app.getString(R.string.down_error));
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void downloadPutsTheBookOnTheShelf() throws Exception {
		// A bookpalwebdown link downloads the book as well as opening it.
		ViewerActivity viewer = openFromPage("bookpalwebdown://1");
		waitForText(viewer, "정원의 문이 열렸다.");

		final BookShelfActivity shelf = open(BookShelfActivity.class, new Intent(app, BookShelfActivity.class));
		assertEquals("별빛 정원", ((TextView) shelf.findViewById(R.id.txtBookName1)).getText().toString());
		assertNotNull(((ImageView) shelf.findViewById(R.id.imgBookThumb1)).getDrawable());
		// The second slot stays invisible, so the shelf holds exactly the one downloaded book.
		assertEquals(View.INVISIBLE, shelf.findViewById(R.id.layBookItem2).getVisibility());
	}
}
