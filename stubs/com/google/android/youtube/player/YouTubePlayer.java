/*
 * Stand-in for the YouTube Android Player API's player (see YouTubePlayerView).
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/**
	 * This stub has only NOT_PLAYABLE; the real ErrorReason has many more values.
	 */
	enum ErrorReason { NOT_PLAYABLE }

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	/**
	 * This stub declares only onError; the real listener also has loading, loaded, ad and video
	 * start and end callbacks.
	 */
	interface PlayerStateChangeListener {
		void onError(ErrorReason reason);
	}

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void loadVideo(String videoId);
}
