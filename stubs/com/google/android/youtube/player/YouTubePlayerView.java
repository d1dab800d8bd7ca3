/*
 * Stand-in for the YouTube Android Player API's player view. The player service can't be had
 * here: the view needs the YouTube app on the phone, as the real API does, and "plays" a video by
 * showing its id; an id that no YouTube video can have fails with NOT_PLAYABLE.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final TextView screen;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		screen = new TextView(context);
		screen.setTextColor(Color.WHITE);
		screen.setGravity(Gravity.CENTER);
		addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		try {
			getContext().getPackageManager().getPackageInfo("com.google.android.youtube", 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
			return;
		}
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			private PlayerStateChangeListener stateListener;

			@Override
			public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
				stateListener = listener;
			}

			@Override
			public void loadVideo(String videoId) {
				if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
					if (stateListener != null) stateListener.onError(ErrorReason.NOT_PLAYABLE);
					return;
				}
				screen.setText(videoId);
			}
		}, false);
	}
}
