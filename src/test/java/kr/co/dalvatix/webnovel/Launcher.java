package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.dalvatix.webnovel.activity.MainFragmentActivity;
import kr.co.dalvatix.webnovel.activity.PopupDialogActivity;

/**
 * Runs the app as a phone would (not a test): starts the stand-in server, launches splash with the
 * launcher intent, follows it to the main screen and prints what each screen shows. Run with
 * mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		startServer();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		show(open(splash.class, launch));

		// The web view is the phone's: its check page finishes as a loading page would.
		Activity main = open(MainFragmentActivity.class, waitForStarted(MainFragmentActivity.class));
		loaded(web(main), web(main).getUrl());
		Intent popup = waitForStarted(PopupDialogActivity.class);
		show(main);

		Activity dialog = open(PopupDialogActivity.class, popup);
		idleFor(500);
		show(dialog);
	}

	static void show(Activity activity) {
		List<String> lines = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), lines);
		System.out.println("== " + activity.getClass().getSimpleName());
		for (String line : lines) System.out.println("   " + line);
	}

	static void collect(View view, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof WebView) lines.add("[web] " + ((WebView) view).getUrl());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0) lines.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), lines);
		}
	}
}
