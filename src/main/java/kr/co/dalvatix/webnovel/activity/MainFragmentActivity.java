/*
 * Hosts the main screen: a tab strip over a ViewPager whose pages are blank placeholders, while
 * one MainWebviewFragment tagged "mainContent" in contentFrame shows the selected tab's content.
 * Tabs come from parallel string-array resources that getMenu turns into maps. Selecting a tab
 * hands its map to that single fragment and restyles the top bar. onCreate builds the tabs and
 * starts a banner-popup fetch when the network is up, or opens the bookshelf otherwise, and it
 * registers for push and posts the registration ID in the background. Menu, back and new-intent
 * actions all reach the same fragment through findCurFragment.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenrodex.R;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.dalvatix.webnovel.control.PagerSlidingTabStrip;
import kr.co.dalvatix.webnovel.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainFragmentActivity extends FragmentActivity {

	/**
	 * Pager adapter whose pages are empty inflated views that only give the tab strip something to
	 * page over; the real content lives in the separate fragment in contentFrame.
	 */
	class CustomPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(View container, int position) {
			View view = View.inflate(MainFragmentActivity.this, R.layout.blankview, null);

			((ViewPager) container).addView(view);

			return view;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Reads m_aryTabList at call time, so titles follow the list that getMenu most
			// recently assigned.
			HashMap<String, String> item = m_aryTabList.get(position);

			return item == null ? "" : item.get("name");

		}

		@Override
		public int getCount() {
			return m_aryTabList.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-instantiate every page on
			// notifyDataSetChanged instead of keeping the old views.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Fragment-based alternative that would build one MainWebviewFragment per tab from the same
	 * tab list.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			HashMap<String, String> item = m_aryTabList.get(position);

			return item == null ? "" : item.get("name");

		}

		@Override
		public int getCount() {
			return m_aryTabList.size();
		}

		@Override
		public Fragment getItem(int position) {
			Log.i("appdebug", "position = " + position);
			HashMap<String, String> item = m_aryTabList.get(position);
			// Each page gets its own fragment, built from the tab's position and its map of menu
			// values.
			return MainWebviewFragment.newInstance(position, item);
		}

		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}


	private PagerSlidingTabStrip m_tabs;

	private ViewPager m_pager;

	/**
	 * Request code for the banner popup started from GetPopupList; onActivityResult matches on it
	 * to load the popup's target URL.
	 */
	final int BANNER_RESULT = 1009;

	/**
	 * Tab definitions, one map per tab, read by both adapters and by setContentUI. getMenu
	 * replaces the whole list, so code holding an older reference would see the old tabs.
	 */
	ArrayList<HashMap<String, String>> m_aryTabList = new ArrayList<HashMap<String, String>>();

	/**
	 * True for 1300 ms after a first back press at the root page; a second press in that window
	 * finishes the activity.
	 */
	boolean m_bIsClickBack = false;

	boolean m_bIsShowMenu = false;

	RelativeLayout m_layTop;
	RelativeLayout m_layMenu;
	ImageView m_centerLogo;
	private PushAgent mPushAgent;
	public final String PROJECT_ID = "YOUR_PROJECT_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		m_tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		m_tabs.setTabPaddingLeftRight(29);
		m_pager = (ViewPager) findViewById(R.id.pager);
		m_pager.setOffscreenPageLimit(1);

		// Every tab selection goes through this listener, which swaps data inside the one content
		// fragment rather than switching fragments.
		m_tabs.setOnPageChangeListener(new PagerSlidingTabStrip.OnPageChangeCustomListener() {
			@Override
			public void onPageSelected(int position) {
				System.err.println("onPageSelected()");

				try {
					HashMap<String, String> item = m_aryTabList.get(position);
					MainWebviewFragment frag = findCurFragment();
					// Reuses the single "mainContent" fragment: it is handed the new tab's
					// position and map, then the top bar is restyled for that tab.
					frag.setItemData(position, item);
					setContentUI(position);
					// Changing tabs cancels a pending double-back exit, so the next back press at
					// the root shows the toast again.
					m_bIsClickBack = false;
					m_closeToast.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs outside the try, so the site cookie is set even when the fragment lookup or
				// tab update throws.
				setSiteCookie();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageClicked() {
				setSiteCookie();
			};
		});

		// The toast must exist before any tab is selected, because onPageSelected and
		// onBackPressed cancel or show it.
		m_closeToast = Toast.makeText(this, R.string.exit_toast_msg, Toast.LENGTH_SHORT);
		initLayout();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		boolean isNetwork = false;
		strStartWeb = this.getIntent().getStringExtra("startWeb");

		try {
			isNetwork = Util.isNetworkAvailable(this);
		} catch (Exception e) {
		}
		// Tabs and banners are set up only when the network is reachable. Otherwise the bookshelf
		// opens on top, and the menu handlers retry setup later through showInitNetErrBox.
		if (isNetwork) {
			startProcess();
		}
		else {
			Intent intent = new Intent(MainFragmentActivity.this, BookShelfActivity.class);
			startActivity(intent);
		}

		// Clear any pending push notifications
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		mPushAgent.enable(mRegisterCallback);
		// When the push agent already has an ID at start-up, it is stored and posted right away;
		// otherwise mRegisterCallback does the same once registration completes.
		if (mPushAgent.isRegistered()) {
			String regID = mPushAgent.getRegistrationId();
			SharedPreferences pref = getSharedPreferences("ErovelPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("regID", regID);
			// commit writes synchronously, so the preferences that PostRegID passes on already
			// hold this regID when the task starts.
			editor.commit();

			PostRegID postRegid = new PostRegID();
			postRegid.execute();
		}
	}


	/**
	 * Called by the push library on registration. It re-checks registration inside a posted
	 * Runnable and keeps an ID only if it is longer than one character, then stores and posts it
	 * like onCreate does.
	 */
	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback(){

		@Override
		public void onRegistered(final String registrationId) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					if(mPushAgent.isRegistered()) {
						String regID = mPushAgent.getRegistrationId();
						if(regID != null && regID.length() > 1) {
							SharedPreferences pref = getSharedPreferences("ErovelPref", MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("regID", regID);
							editor.commit();

							PostRegID postRegid = new PostRegID();
							postRegid.execute();

						}
					}
				}
			});
		}

	};
	/**
	 * Background task that hands the shared preferences and the device UUID to Util.postRegID,
	 * keeping that network work off the UI thread.
	 */
	public class PostRegID extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences pref = getSharedPreferences("ErovelPref", MODE_PRIVATE);
			Util.postRegID(MainFragmentActivity.this, pref, Util.GetDevicesUUID(MainFragmentActivity.this));
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Builds the tab list and content fragment first, then starts the banner fetch whose popup is
	 * shown over them.
	 */
	private void startProcess() {
		setMenuList();

		GetPopupList bannerList = new GetPopupList();
		bannerList.execute();
	}

	/**
	 * Zips the parallel resource arrays by index into one map per tab, using the five entries of
	 * key_value as map keys. The loop runs over is_app's length, so each other array needs at
	 * least as many entries. Other code looks up "item_id", "is_app" and "name", so key_value must
	 * supply those strings.
	 */
	private void getMenu() {
		String[] key = getResources().getStringArray(R.array.key_value);
		String[] isApp = getResources().getStringArray(R.array.is_app);
		String[] menu_link = getResources().getStringArray(R.array.menu_link);
		String[] charge_type = getResources().getStringArray(R.array.charge_type);
		String[] item_id = getResources().getStringArray(R.array.item_id);
		String[] name = getResources().getStringArray(R.array.name);

		m_aryTabList = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < isApp.length; i++) {

			HashMap<String, String> item = new HashMap<String, String>();
			item.put(key[0], isApp[i]);
			item.put(key[1], menu_link[i]);
			item.put(key[2], charge_type[i]);
			item.put(key[3], item_id[i]);
			item.put(key[4], name[i]);
			m_aryTabList.add(item);
		}

	}

	private void setMenuList() {
		getMenu();	
		try {
			// 마지막으로 본 섹션(startWeb)으로 시작
			int nStart = 0;
			// Keeps the last tab whose item_id equals strStartWeb, defaulting to 0. For item_ids
			// [a, b, c] and startWeb "b", nStart is 1; a null or unmatched startWeb leaves 0.
			for (int i = 0; i < m_aryTabList.size(); i++) {
				if (m_aryTabList.get(i).get("item_id").equals(strStartWeb)) nStart = i;
			}
			HashMap<String, String> item = m_aryTabList.get(nStart);
			MainWebviewFragment frag = MainWebviewFragment.newInstance(nStart, item);
			// The content fragment is added once under the tag that findCurFragment looks up.
			// commitAllowingStateLoss lets this also run when setup is retried after state may
			// have been saved.
			getSupportFragmentManager().beginTransaction()
			.add(R.id.contentFrame, frag, "mainContent")
			.commitAllowingStateLoss();
			CustomPagerAdapter aryAdapter = new CustomPagerAdapter();
			m_pager.setAdapter(aryAdapter);
			m_pager.setCurrentItem(nStart);
			// The tab strip is bound after the adapter and start item are set, so it draws the
			// right tabs and highlight.
			m_tabs.setViewPager(m_pager);
			aryAdapter.notifyDataSetChanged();
			// With an empty list, the get above throws and the empty catch leaves the pager with
			// no adapter and no fragment added.
			setContentUI(nStart);
		} catch (Exception e) {
		}
	}

	/**
	 * Picks per-tab drawables by name: item_id "x" looks up "topbg_x" and "title_x". getIdentifier
	 * returns 0 when none exists, which triggers the default images.
	 */
	private void setContentUI(int nIndex) {
		HashMap<String, String> item = m_aryTabList.get(nIndex);
		String key = item.get("item_id");
		String saveType = item.get("is_app");
		String strPackage = getPackageName();
		Resources res = getResources();
		int bgResID = res.getIdentifier("topbg_" + key, "drawable", strPackage);
		int logoResID = res.getIdentifier("title_" + key, "drawable", strPackage);

		if (bgResID <= 0) bgResID = R.drawable.maintop_bg;
		m_layTop.setBackgroundResource(bgResID);

		if (logoResID <= 0) logoResID = R.drawable.title;
		m_centerLogo.setBackgroundResource(logoResID);

		// Only tabs whose is_app value is "1" are saved as "lastView"; other tabs leave the saved
		// value unchanged.
		if (saveType != null && saveType.equals("1")) {
			SharedPreferences pref = getSharedPreferences("ErovelPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("lastView", key);
			editor.commit();
		}
	}

	/**
	 * Asks the current content fragment to apply its site cookie; a missing fragment only prints a
	 * stack trace.
	 */
	private void setSiteCookie() {
		System.err.println("setSiteCookie()");

		try {
			MainWebviewFragment frag = findCurFragment();
			frag.setCurrentSiteCookie();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initLayout() {
		RelativeLayout layBtnMenu = (RelativeLayout) findViewById(R.id.layBtnMenu);
		layBtnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMenu();
			}
		});

		m_layMenu = (RelativeLayout) findViewById(R.id.layMenu);
		m_layTop = (RelativeLayout) findViewById(R.id.layTop);
		m_centerLogo = (ImageView) findViewById(R.id.centerLogo);
		RelativeLayout layLogo = (RelativeLayout) findViewById(R.id.layHome);

		RelativeLayout layMBtnCoupon = (RelativeLayout) findViewById(R.id.menuBtnCoupon);
		RelativeLayout layMBtnExit = (RelativeLayout) findViewById(R.id.menuBtnExit);
		RelativeLayout layMBtnClose = (RelativeLayout) findViewById(R.id.menuBtnClose);
		RelativeLayout layMBtnShelf = (RelativeLayout) findViewById(R.id.menuBtnShelf);
		RelativeLayout layMBtnMy = (RelativeLayout) findViewById(R.id.menuBtnMy);
		RelativeLayout layMBtnInterest = (RelativeLayout) findViewById(R.id.menuBtnInterest);
		RelativeLayout layBtnShelf = (RelativeLayout) findViewById(R.id.layBtnShelf);

		// The logo and the home area both jump to the first tab and close the menu, but first
		// retry setup if no tabs were loaded.
		m_centerLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (m_aryTabList == null || m_aryTabList.size() <= 0) {
						showInitNetErrBox();
						return;
					}

					m_tabs.scrollToTabs(0);
					m_layMenu.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		layLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (m_aryTabList == null || m_aryTabList.size() <= 0) {
						showInitNetErrBox();
						return;
					}
					m_tabs.scrollToTabs(0);
					m_layMenu.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		m_layMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_layMenu.setVisibility(View.GONE);
			}
		});
		// Disables the click sound on the overlay, whose own click only dismisses the menu.
		m_layMenu.setSoundEffectsEnabled(false);
		layMBtnCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					MainWebviewFragment frag = findCurFragment();
					frag.onClickBill();
					m_layMenu.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		layMBtnShelf.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				openBookShelf(0);
				m_layMenu.setVisibility(View.GONE);
			}
		});
		layBtnShelf.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				openBookShelf(0);
				m_layMenu.setVisibility(View.GONE);
			}
		});
		layMBtnMy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the my-page view in the current fragment, with the device UUID and the
					// country parameter appended as query parameters.
					String strUrl = "http://webnovel.example/mypage?device_id=" + 
							Util.GetDevicesUUID(MainFragmentActivity.this) + 
							Util.getCountryParam(MainFragmentActivity.this, "&");
					MainWebviewFragment frag = findCurFragment();
					frag.loadUrl(strUrl);
					m_layMenu.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		layMBtnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layMBtnInterest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String strUrl = "http://webnovel.example/myshelf?device_id=" + Util.GetDevicesUUID(MainFragmentActivity.this) + Util.getCountryParam(MainFragmentActivity.this, "&");
					MainWebviewFragment frag = findCurFragment();
					frag.loadUrl(strUrl);
					m_layMenu.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		layMBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_layMenu.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The hardware menu key toggles the overlay; returning false keeps the system options menu
	 * from showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		onClickMenu();
		return false;
	}

	/**
	 * Retries setup if the network has come back; otherwise shows a non-cancelable notice whose OK
	 * button only dismisses it.
	 */
	void showInitNetErrBox() {
		boolean isNetwork = false;
		try {
			isNetwork = Util.isNetworkAvailable(this);
		} catch (Exception e) {
		}

		if (isNetwork) {
			m_bIsShowMenu = true;
			startProcess();
		}
		else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(false);
			dialog.setMessage(R.string.check_network)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}

	/**
	 * An empty tab list means setup never ran, so the menu retries it instead of opening.
	 */
	private void onClickMenu() {

		if (m_aryTabList == null || m_aryTabList.size() <= 0) {
			showInitNetErrBox();
			return;
		}

		if (m_layMenu.getVisibility() == View.GONE) {
			m_layMenu.setVisibility(View.VISIBLE);
		}
		else {
			m_layMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Routes a relaunch intent to the content fragment: "UrlParam" goes to goHome, then "pushUrl",
	 * if present, is loaded, so a URL in both extras ends on pushUrl.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		try {
			MainWebviewFragment frag = findCurFragment();
			String strParam = intent.getStringExtra("UrlParam");
			if (strParam != null) frag.goHome(strParam);
			String pushUrl = intent.getStringExtra("pushUrl");
			if (pushUrl != null) frag.loadUrl(pushUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void openBookShelf(int aniType) {
		Intent intent = new Intent(MainFragmentActivity.this, BookShelfActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * Returns null when setMenuList never added the fragment, which is why most callers wrap its
	 * use in try/catch.
	 */
	MainWebviewFragment findCurFragment() {
		return (MainWebviewFragment) getSupportFragmentManager().findFragmentByTag("mainContent");
	}

	@Override
	public void onBackPressed() {
		// Back first closes the menu, then steps back in the fragment's page history, and only at
		// the root starts the double-press exit.
		if (m_layMenu != null && m_layMenu.getVisibility() == View.VISIBLE) {
			m_layMenu.setVisibility(View.GONE);
		}
		else {
			MainWebviewFragment frag = findCurFragment();
			if (frag != null && frag.canGoBack()) {
				frag.goBack();
			}
			else {
				if (m_bIsClickBack) {
					m_closeToast.cancel();
					finish();
				}
				else {
					m_closeToast.show();

					m_bIsClickBack = true;
					// Clears the exit flag after 1300 ms, so the two presses must fall within that
					// window.
					new Handler().postDelayed(new Runnable(){
						public void run() {
							m_bIsClickBack = false;
						}
					}, 1300);
				}
			}
		}
	}

	Toast m_closeToast;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 프래그먼트가 요청한 결과(사진 선택, 자르기)는 프래그먼트로 넘긴다
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("appdebug", "onActivityResult resultCode=" + resultCode);
		Log.d("appdebug", "onActivityResult requestCode=" + requestCode);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Result from the banner popup: a non-empty "targetUrl" extra is loaded in the current
			// fragment.
			case BANNER_RESULT:
				if (data != null) {
					String targetUrl = data.getStringExtra("targetUrl");
					if (targetUrl != null && targetUrl.length()  > 0) {
						MainWebviewFragment frag = findCurFragment();
						frag.loadUrl(targetUrl);
					}
				}
				break;
			}
		}
	}

	/**
	 * Fetches the banner list in the background and shows at most one banner popup for it.
	 */
	public class GetPopupList extends AsyncTask<String, Integer, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... contentID) {
			String strURL = "";
			ArrayList<HashMap<String, String>> aryReplyList = null;

			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				strURL = "http://webnovel.example/app_banner";
				nameValuePairs.add(new BasicNameValuePair("app", "1"));
				nameValuePairs.add(new BasicNameValuePair("device2", Util.GetDevicesUUID(MainFragmentActivity.this)));
				// Sends app=1, the device UUID and the country_code string resource with the
				// request.
				nameValuePairs.add(new BasicNameValuePair("lan", getText(R.string.country_code).toString()));
				String strXml = Util.getReqDataCore(strURL, nameValuePairs, "UTF-8");

				String strPattern = "resources/banner_list/item";
				// Each element at resources/banner_list/item becomes one map. Any exception leaves
				// the result null, and onPostExecute then does nothing.
				aryReplyList = Util.parseXml(strXml, strPattern);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return aryReplyList;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			if (result != null && result.size() > 0) {
				long nLimitTime;

				SharedPreferences pref = getSharedPreferences("ErovelPref", MODE_PRIVATE);
				for (HashMap<String, String> item : result) {
					String id = item.get("id");
					// The pref "bannerID_<id>" holds a time in epoch milliseconds until which that
					// banner stays hidden; the default 0 never hides it.
					nLimitTime = pref.getLong("bannerID_" + id, 0);
					long nCurTime = System.currentTimeMillis();
					String strText = item.get("text");

					// A banner is skipped while its stored time is still in the future, e.g. a
					// value of now plus 86400000 hides it for the next day.
					if (nLimitTime > 0 && nLimitTime  > nCurTime) {
						continue;
					}

					// Whether or not it has text, the first banner not skipped is launched in
					// PopupDialogActivity and the method returns, so at most one popup shows per
					// fetch.
					if (strText != null && strText.length() > 0) {

						System.err.println("item : " + item);
						Intent adPopup = new Intent(MainFragmentActivity.this, PopupDialogActivity.class);
						adPopup.putExtra("bannerData", item);
						startActivityForResult(adPopup, BANNER_RESULT);

						return;
					}

					System.err.println("item : " + item);
					Intent adPopup = new Intent(MainFragmentActivity.this, PopupDialogActivity.class);
					adPopup.putExtra("bannerData", item);
					startActivityForResult(adPopup, BANNER_RESULT);

					return;
				}
			}
		}
	}

	private String strID;

	/**
	 * Set from the "startWeb" intent extra in onCreate and matched against item_id in setMenuList
	 * to choose the opening tab.
	 */
	String strStartWeb = "";

}
