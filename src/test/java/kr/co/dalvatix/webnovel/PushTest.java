/*
 * Sends messages to the push service as its intents would arrive and checks what the app does with
 * them. Depending on the win extra and on which app is in front, the app shows a dialog activity,
 * opens the splash screen or posts a status-bar notification. Which app is in front comes from the
 * shadow ActivityManager's task list: setUp points it at the launcher, and inFront or a test
 * changes it. Started activities are read back in order through Phone.nextStarted. The dialog
 * activity is also opened directly, to check its buttons when the app is running and when it is
 * not.
 */
package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.fenrodex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import kr.co.dalvatix.webnovel.activity.DialogActivity;
import kr.co.dalvatix.webnovel.activity.MainFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Robolectric gives each test a fresh application, so these fields are read again for every
	 * test instance.
	 */
	Context app = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		// Each test starts the server and sets the media player's file lengths before any message
		// is sent.
		startServer();
		// By default the launcher is on top, so the app counts as not running unless a test calls
		// inFront with the app's own package.
		inFront("com.android.launcher");
	}

	// Which app is in front is the phone's answer.
	void inFront(String packageName) {
		// Replaces the whole task list with one task whose top activity belongs to packageName.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	// A message as the push service delivers it.
	void push(String body, String win, String sound) {
		Intent message = new Intent(app, MyPushIntentService.class);
		message.putExtra("body", body);
		message.putExtra("msg", "새 회차가 올라왔습니다");
		message.putExtra("title", "");
		message.putExtra("url", "http://webnovel.example/novel/7");
		// A null win or sound leaves that extra out entirely, which is how the notification path
		// and the silent path are reached.
		if (win != null) message.putExtra("win", win);
		if (sound != null) message.putExtra("sound", sound);
		// Creates the service and hands it the message through onStartCommand, with flags 0 and
		// start id 1.
		Robolectric.buildService(MyPushIntentService.class, message).create().startCommand(0, 1);
	}

	static final String BODY = "{\"custom\":\"novel7\"}";

	@Test
	public void backgroundMessagesShowDialogOpenSplashOrNotify() throws Exception {
		// With win "1" and the launcher in front, the message becomes a DialogActivity that
		// carries the push url.
		push(BODY, "1", null);
		Intent dialog = nextStarted();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("새 회차가 올라왔습니다", dialog.getStringExtra("msg"));
		assertEquals("http://webnovel.example/novel/7", dialog.getStringExtra("pushUrl"));
		// The default of true makes this assertion fail unless isAppRun was really set to false.
		assertFalse(dialog.getBooleanExtra("isAppRun", true));

		// With win "2", the app opens the launcher entry (splash) directly instead of asking the
		// user.
		push(BODY, "2", null);
		Intent open = nextStarted();
		assertEquals(splash.class.getName(), open.getComponent().getClassName());
		assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Neither the dialog path nor the open path posts a notification.
		assertEquals(0, shadowOf(notifications).size());

		// the pushed url ends in the main page
		MainFragmentActivity main = startApp(open);
		assertEquals("http://webnovel.example/novel/7", web(main).getUrl());

		// With no win extra, the message becomes a notification instead of starting an activity.
		push(BODY, null, null);
		assertEquals(1, shadowOf(notifications).size());
		// 585468 is the id under which the app posts this notification; getNotification finds it
		// only by that id.
		Notification note = shadowOf(notifications).getNotification(585468);
		assertEquals("새 회차가 올라왔습니다", String.valueOf(note.tickerText));
		// Tapping the notification goes to splash with the url, the same path the win "2" case
		// takes.
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(splash.class.getName(), tap.getComponent().getClassName());
		assertEquals("http://webnovel.example/novel/7", tap.getStringExtra("pushUrl"));
	}

	@Test
	public void noTaskListedCountsAsNotRunning() throws Exception {
		// newer platforms list only the app's own tasks, and none while it doesn't run
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		push(BODY, null, null);
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void foregroundShowsDialogWithoutUrlAndSoundThreeRingsAndVibrates() throws Exception {
		// The create listener is registered before the push, so that players made on background
		// threads are also collected.
		List<MediaPlayer> players = mediaPlayers();
		// the phone's ringer volume is up
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// With the app's own package on top, the app counts as running.
		inFront(app.getPackageName());
		push(BODY, "1", "3");
		Intent dialog = nextStarted();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertTrue(dialog.getBooleanExtra("isAppRun", false));
		// A running app gets no pushUrl, so the dialog can't navigate away from the screen the
		// user is on.
		assertNull(dialog.getStringExtra("pushUrl"));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// Sound "3" still yields exactly one player, and it is playing when nextStarted returns.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void aBodyThatIsNotJsonIsDropped() throws Exception {
		// A body that is not JSON stops the message early: no activity, no notification and no
		// vibration, even though sound is set.
		push("not json", null, "2");
		assertNull(nextStarted());
		assertEquals(0, shadowOf(notifications).size());
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void pushDialogStartsTheAppOrCloses() throws Exception {
		Intent message = new Intent(app, DialogActivity.class);
		message.putExtra("msg", "새 회차가 올라왔습니다");
		message.putExtra("isAppRun", false);
		message.putExtra("pushUrl", "http://webnovel.example/novel/7");
		DialogActivity activity = open(DialogActivity.class, message);
		AlertDialog dialog = waitForDialog();
		assertEquals("새 회차가 올라왔습니다", message(dialog));
		// For an app that is not running, the negative button is the one that starts the app.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent open = nextStarted();
		assertEquals(splash.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, open.getAction());
		assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
		// The pushUrl is passed on to splash, so the main screen can open it.
		assertEquals("http://webnovel.example/novel/7", open.getStringExtra("pushUrl"));
		assertTrue(activity.isFinishing());

		// running app: only Close, which finishes; cancelling finishes too
		message.putExtra("isAppRun", true);
		activity = open(DialogActivity.class, message);
		dialog = waitForDialog();
		// When the app is running, the negative button is hidden, so Close (positive) is the only
		// choice.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
		assertTrue(activity.isFinishing());
		activity = open(DialogActivity.class, message);
		// Cancelling (back or an outside tap) must also finish the activity, not just leave it
		// empty.
		waitForDialog().cancel();
		idleFor(10);
		assertTrue(activity.isFinishing());
	}
}
