/*
 * Ties a SeekBar and a time label to a MediaPlayer that is already prepared. The constructor sets
 * the bar's range to the duration in milliseconds and becomes the bar's listener. play() starts
 * the player and posts this on the main Handler; each run moves the bar and label to the current
 * position and re-posts every 500 ms while playing. User drags seek the player. stop() pauses and
 * cancels updates. destroy() also detaches the listener and releases the player, after which
 * play() and stop() must not be called.
 */
package kr.co.dalvatix.webnovel.control;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 재생 중인 MediaPlayer 를 따라 SeekBar 와 경과 시간을 움직이고, SeekBar 를 옮기면 그 위치로 이동한다.
 */
public class PlaybarMonitor implements SeekBar.OnSeekBarChangeListener, Runnable {

	final int UPDATE_INTERVAL = 500;

	SeekBar m_seekBar;
	MediaPlayer m_player;
	TextView m_timeText;
	Handler m_handler = new Handler();

	public PlaybarMonitor(SeekBar seekBar, MediaPlayer player, TextView timeText) {
		m_seekBar = seekBar;
		m_player = player;
		m_timeText = timeText;

		// getDuration can return -1 when the length is unknown, so the max is clamped to 0.
		m_seekBar.setMax(Math.max(player.getDuration(), 0));
		m_seekBar.setProgress(0);
		m_seekBar.setOnSeekBarChangeListener(this);
		m_timeText.setText(convertTimefromMil(0));
	}

	public boolean isPlaying() {
		return m_player != null && m_player.isPlaying();
	}

	public void play() {
		m_player.start();
		m_handler.removeCallbacks(this);
		m_handler.post(this);
	}

	// 일시 정지
	public void stop() {
		if (m_player.isPlaying()) m_player.pause();
		m_handler.removeCallbacks(this);
	}

	public void destroy() {
		m_handler.removeCallbacks(this);
		m_seekBar.setOnSeekBarChangeListener(null);
		if (m_player != null) {
			if (m_player.isPlaying()) m_player.stop();
			m_player.release();
		}
		m_player = null;
	}

	// 밀리초를 "mm:ss" 로
	public String convertTimefromMil(int mil) {
		// Negative input counts as 0; 125000 ms is 125 s, shown as 02:05.
		int sec = Math.max(mil, 0) / 1000;
		return String.format("%02d:%02d", sec / 60, sec % 60);
	}

	@Override
	public void run() {
		if (m_player == null) return;
		int pos = m_player.getCurrentPosition();
		m_seekBar.setProgress(pos);
		m_timeText.setText(convertTimefromMil(pos));
		// The loop ends by itself once playback pauses or completes; play() starts it again.
		if (m_player.isPlaying()) m_handler.postDelayed(this, UPDATE_INTERVAL);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags seek; setProgress from run() reports fromUser false, so it does not seek the
		// player back.
		if (fromUser && m_player != null) {
			m_player.seekTo(progress);
			m_timeText.setText(convertTimefromMil(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
