package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;

public class ViewerActivity extends Activity {
}
