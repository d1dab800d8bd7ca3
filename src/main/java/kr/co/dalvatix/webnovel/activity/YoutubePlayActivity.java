package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;

public class YoutubePlayActivity extends Activity {
}
