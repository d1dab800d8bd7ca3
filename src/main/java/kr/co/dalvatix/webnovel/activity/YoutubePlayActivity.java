/*
 * Plays one YouTube video. onCreate reads the mediaID extra and initializes the player view with
 * Constant.YOUTUBE_DEV_KEY, and the library then calls back with success or failure. On success, a
 * state listener turns player errors into closePopup, and the video loads unless the player was
 * restored. On failure, closePopup explains why. closePopup's dialog can only be left through OK,
 * which finishes the activity.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.fenrodex.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import kr.co.dalvatix.webnovel.base.Constant;

/**
 * 동영상 재생. mediaID 의 동영상을 YouTube 플레이어로 재생하고, 실패하면 알리고 닫는다.
 */
public class YoutubePlayActivity extends Activity implements YouTubePlayer.OnInitializedListener {

	String m_strVideoID = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youtube);

		m_strVideoID = getIntent().getStringExtra("mediaID");

		YouTubePlayerView playerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		playerView.initialize(Constant.YOUTUBE_DEV_KEY, this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
			@Override
			public void onError(YouTubePlayer.ErrorReason reason) {
				closePopup(R.string.error_player);
			}
		});
		// A restored player keeps its video, so it is loaded only on a fresh start.
		if (!wasRestored) player.loadVideo(m_strVideoID);
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		// 플레이어 앱이 없으면 설치 안내
		closePopup(result == YouTubeInitializationResult.SERVICE_MISSING ? R.string.need_app_down : R.string.error_player);
	}

	void closePopup(int msgID) {
		new AlertDialog.Builder(this)
			.setMessage(msgID)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			})
			.show();
	}
}
