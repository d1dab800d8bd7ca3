/*
 * Opens the video player activity with a media id and checks its three outcomes against the
 * YouTubePlayerView in stubs. With no YouTube package installed it fails with need_app_down. Once
 * the package is installed, a valid id is shown in the view. An id that fails the stub's
 * eleven-character pattern gives error_player. Each failure is a dialog whose OK closes the
 * activity.
 */
package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrodex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.dalvatix.webnovel.activity.YoutubePlayActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	Context app = RuntimeEnvironment.getApplication();

	YoutubePlayActivity play(String id) {
		return open(YoutubePlayActivity.class, new Intent(app, YoutubePlayActivity.class).putExtra("mediaID", id));
	}

	@Test
	public void playsTheVideoOrTellsWhyNot() throws Exception {
		// No YouTube package is installed yet, so the view's package check fails with
		// SERVICE_MISSING.
		okCloses(play("dQw4w9WgXcQ"), app.getString(R.string.need_app_down));

		// the phone has the YouTube app
		PackageInfo youtube = new PackageInfo();
		youtube.packageName = "com.google.android.youtube";
		// Registering only the package name is enough for getPackageInfo to succeed.
		shadowOf(app.getPackageManager()).installPackage(youtube);

		YoutubePlayActivity player = play("dQw4w9WgXcQ");
		ViewGroup view = (ViewGroup) player.findViewById(R.id.youtube_view);
		// The view's first child is the TextView that shows the loaded id.
		assertEquals("dQw4w9WgXcQ", ((TextView) view.getChildAt(0)).getText().toString());
		assertFalse(player.isFinishing());

		// "no-such-video" is 13 characters long, not 11, so loadVideo reports NOT_PLAYABLE.
		okCloses(play("no-such-video"), app.getString(R.string.error_player));
	}
}
