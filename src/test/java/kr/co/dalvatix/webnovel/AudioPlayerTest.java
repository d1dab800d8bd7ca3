/*
 * Drives SoundPlayActivity against the local server started in setUp. The tests check the item's
 * title, author and length once it loads, elapsed time while playing and while paused, and a
 * purchase prompt for a paid next item that then plays by itself. They also check that leaving
 * before loading releases the player, and that an unknown id shows the server's message. Media
 * lengths come from a ShadowMediaPlayer provider, so the displayed durations are known in advance.
 */
package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrodex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.Callable;

import kr.co.dalvatix.webnovel.activity.SoundPlayActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	@Before
	public void setUp() throws Exception {
		startServer();
		// the phone's media player knows each audio file's length
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// a1.wav reports 95000 ms and every other source 62000 ms. The second argument, 0,
				// is the preparation delay, so preparing completes at once.
				boolean first = source.equals(DataSource.toDataSource("http://audio-server.example/res/audio/a1.wav"));
				return new ShadowMediaPlayer.MediaInfo(first ? 95000 : 62000, 0);
			}
		});
	}

	static SoundPlayActivity play(String id) {
		// The "mediaID" extra chooses the item that the activity loads.
		return open(SoundPlayActivity.class, new Intent(RuntimeEnvironment.getApplication(), SoundPlayActivity.class).putExtra("mediaID", id));
	}

	static String text(SoundPlayActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	static void waitForTitle(final SoundPlayActivity player, final String title) throws Exception {
		// The wait polls because the title arrives only after the item loads from the server.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.equals(text(player, R.id.txtTitle));
			}
		});
	}

	@Test
	public void playsAnItemAndMovesToTheNext() throws Exception {
		SoundPlayActivity player = play("1");
		waitForTitle(player, "별빛 정원 오디오북 1화");
		assertEquals("한서윤", text(player, R.id.txtName));
		// 95000 ms is 1 minute 35 seconds, which shows as "01:35".
		assertEquals("01:35", text(player, R.id.maxTime));
		assertEquals(95000, ((SeekBar) player.findViewById(R.id.pageseekBar)).getMax());
		// A selected Play button means playing, so it must be unselected before the first click.
		assertFalse(player.findViewById(R.id.btnPlay).isSelected());

		player.findViewById(R.id.btnPlay).performClick();
		assertTrue(player.findViewById(R.id.btnPlay).isSelected());
		// After 2100 ms of playback the clock shows two whole seconds, and the seek bar has passed
		// 2000.
		idleFor(2100);
		assertEquals("00:02", text(player, R.id.dueTime));
		assertTrue(((SeekBar) player.findViewById(R.id.pageseekBar)).getProgress() >= 2000);
		player.findViewById(R.id.btnPlay).performClick();
		assertFalse(player.findViewById(R.id.btnPlay).isSelected());
		// While paused, another 2000 ms must leave the elapsed time unchanged.
		idleFor(2000);
		assertEquals("00:02", text(player, R.id.dueTime));

		// the next item is paid: buy it, and it plays by itself (auto_play)
		player.findViewById(R.id.btnNext).performClick();
		AlertDialog buy = waitForDialog();
		assertEquals("2화는 유료입니다. 구매하시겠습니까?", message(buy));
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForTitle(player, "별빛 정원 오디오북 2화");
		// 62000 ms is the length given to any source other than a1.wav.
		assertEquals("01:02", text(player, R.id.maxTime));
		// The button is selected without a click, which shows the purchased item started on its
		// own.
		assertTrue(player.findViewById(R.id.btnPlay).isSelected());

		player.findViewById(R.id.btnNext).performClick();
		// There is no item after 2, so Next reports next_null.
		assertEquals(player.getString(R.string.next_null), message(waitForDialog()));
	}

	@Test
	public void playWaitsForLoadingAndLeavingReleasesThePlayer() throws Exception {
		final List<MediaPlayer> players = mediaPlayers();
		SoundPlayActivity player = play("1");
		player.findViewById(R.id.btnPlay).performClick();
		// Play before the item has loaded must not start playback.
		assertFalse(player.findViewById(R.id.btnPlay).isSelected());

		// leaving before the item has loaded
		player.findViewById(R.id.btnBack).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Passes only when exactly one MediaPlayer was created and it has reached END,
				// meaning it was released.
				return players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END;
			}
		});
	}

	@Test
	public void unknownItemShowsTheServersMessageAndCloses() throws Exception {
		// Id 99 is unknown to the server, whose message is expected in the dialog.
		okCloses(play("99"), "존재하지 않는 작품입니다.");
	}
}
