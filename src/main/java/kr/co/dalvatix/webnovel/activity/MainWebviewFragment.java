/*
 * Hosts the app's main web content in a WebView and connects its pages to native features. When
 * the view is created it first loads a fixed check page. Once that page finishes, goHome builds
 * the menu item's start URL with device, version and country parameters, then opens any link
 * parameter or push URL carried by the hosting activity's intent. The WebViewClient keeps http(s)
 * links inside the view and turns custom-scheme links into native actions: viewer, players,
 * payment, profile photo, other apps and store pages. The profile-photo flow chains camera or
 * album results into a crop step before an AsyncTask uploads the file, and a JavaScript bridge
 * named "android" sets or clears strUserID, which gates the payment screen.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alipay.sdk.pay.activity.PayDemoActivity;
import com.fenrodex.R;
import com.tnkfactory.ad.TnkSession;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.dalvatix.webnovel.splash;
import kr.co.dalvatix.webnovel.util.Util;

/**
 * One instance shows one menu item. Its state lives in fields shared by the web clients, the
 * JavaScript bridge and the activity-result chain.
 */
public class MainWebviewFragment extends Fragment {

	/**
	 * Read from the arguments and stored. Nothing in this class reads it back.
	 */
	int position = 0;
	/**
	 * The item's "menu_link". goHome uses it to build the start page, canGoBack uses it for the
	 * home check, and isAppPage uses it to match hosts.
	 */
	String baseUrl = "";
	/**
	 * Full URL last built by goHome. When this page finishes loading, onPageFinished clears the
	 * history so home becomes the root of back navigation.
	 */
	String baseUrlLink = "";
	/**
	 * URL reported by onReceivedError. onPageFinished compares it with the finished URL to decide
	 * whether the error overlay stays, then resets it to "".
	 */
	String strErrorUrl = "";
	/**
	 * String map for the item. Only the keys menu_link, is_app, item_id and name are read.
	 */
	HashMap<String, String> m_dataMap = null;
	
	/**
	 * Number of automatic reloads made after ERR_CACHE_MISS. It is capped at one and reset when a
	 * page finishes without a recorded error.
	 */
	int m_nErrorCnt = 0;
	
	/**
	 * Overlay shown above the WebView while a load error stands.
	 */
	ImageView iv_block;
	WebView m_webview = null;
    ProgressBar m_webLoadingBar = null;
    boolean m_isShowErrorBox=false;
    /**
     * Bound to the thread that creates the fragment. It is used to move bridge calls onto that
     * thread and to delay hiding the overlay.
     */
    private final Handler handler = new Handler();
    
    /**
     * Empty means no logged-in user. Only the bridge's login, on an app page, sets it, and
     * onClickBill reads it.
     */
    private String strUserID="";
    
    /**
     * Packs the position and the map into arguments so onCreate can read them back, including when
     * the system recreates the fragment. HashMap is Serializable, so it fits in the Bundle.
     */
    public static MainWebviewFragment newInstance(int position, HashMap<String, String> itemData) {
    	MainWebviewFragment f = new MainWebviewFragment();
    	Bundle b = new Bundle();
    	b.putInt("position", position);
        b.putSerializable("itemData", itemData);
    	f.setArguments(b);
    	return f;
    }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Bundle itemData = getArguments(); 	
    	// Requires arguments set by newInstance. Without them getArguments returns null and this
    	// line throws.
    	setItemData(itemData.getInt("position"), (HashMap<String, String>)itemData.getSerializable("itemData"));
    }
    
    /**
     * Switches the fragment to another item. If the view already exists, the current load is
     * stopped and the history cleared, but the new baseUrl is not loaded here; goHome must be
     * called for that. A null map throws on the lookup below.
     */
    public void setItemData(int pos, HashMap<String, String> itemData) {
    	if(m_webview != null) {
    		m_webview.stopLoading();
        	m_webview.clearHistory();
    	}
    	position = pos;
    	m_dataMap = itemData;
    	baseUrl = m_dataMap.get("menu_link");
    }
    
    @Override
	public void onResume() {
    	Log.i("snapstar","snapstar onresume");
    	super.onResume();
    }
    
    /**
     * Reloads the home page with no extra parameter. Any exception is printed and swallowed.
     */
    public void setCurrentSiteCookie(){
    	try {
    		goHome(null);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
	/**
	 * Configures the WebView and registers the bridge before the first load, so the check page can
	 * already call it. The chain then continues in onPageFinished, which calls goHome.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		
		m_webview = (WebView)view.findViewById(R.id.mainWebview);
		m_webLoadingBar = (ProgressBar)view.findViewById(R.id.webLoadingBar);
		m_webview.setScrollbarFadingEnabled(true);
		m_webview.getSettings().setLoadsImagesAutomatically(true);
    	m_webview.getSettings().setJavaScriptEnabled(true);
    	m_webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	m_webview.addJavascriptInterface(new WebViewInterface(), "android");
    	
		// On API 19 and above the cache mode is set explicitly to LOAD_DEFAULT.
		if(Build.VERSION.SDK_INT >= 19) {
        	m_webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        
		m_webview.loadUrl("http://hpwxsmb.com/check_id.php");

        iv_block = (ImageView)view.findViewById(R.id.iv_web_block);
        iv_block.setVisibility(View.GONE);
		// Needs the WebView, progress bar and overlay already assigned, because the clients use
		// all three, so it runs last.
		setListener();
		
		return view;
	}
	
	public void loadUrl(String url) {
		m_webview.loadUrl(url);
	}
	
	public boolean canGoBack() {
		// 마지막 기록이 홈 주소이면 뒤로가기 불가
		WebBackForwardList list = m_webview.copyBackForwardList();
		WebHistoryItem item = list.getItemAtIndex(list.getSize() - 1);
		if (item != null) {
			if (item.getUrl().indexOf(baseUrl) > -1 && (baseUrl.length() == item.getUrl().length() || baseUrl.length() == item.getUrl().length() - 1)) return false;
		}
		return m_webview.canGoBack();
	}
	public void goBack() {
		m_webview.goBack();
	}
	
	/**
	 * Without a user ID it shows a toast and opens the login page. Otherwise it starts the payment
	 * activity with USER_ID. Any exception is swallowed silently.
	 */
	public void onClickBill() {
		try{
			if(TextUtils.isEmpty(strUserID))
			{
				Toast.makeText(getActivity(),getString(R.string.login_service), Toast.LENGTH_SHORT).show();
				m_webview.loadUrl("http://hpwxsmb.com/login");
			}
			else
			{
			Activity activity = getActivity();
			Intent intent = new Intent(activity, PayDemoActivity.class);
			intent.putExtra("USER_ID", strUserID);
			startActivity(intent);
			}
		}catch (Exception e) {
			
		}
	}
	
	public void goHome(String param) {
		if (baseUrl != null && baseUrl.length() > 0) {
			String strCurVersion = "";
			Activity activity = getActivity();
			try {
	            PackageManager packageManager = activity.getPackageManager();
	    		PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
	    		// If the package lookup fails, "ver=" is sent empty and loading still goes on.
	    		strCurVersion = packageInfo.versionName;
	        }catch(Exception e) {
	        	e.printStackTrace();
	        }
			
			String strUrl = "device_id=" + Util.GetDevicesUUID(activity) + "&ver=" + strCurVersion + Util.getCountryParam(activity, "&") + "&app=1";
			// The limit -1 keeps empty trailing pieces. A base URL without '?' yields one item and
			// is used unchanged.
			String[] items = baseUrl.split("\\?", -1);
			String targetUrl = baseUrl;
			if (items != null && items.length > 1) {
				targetUrl = items[0];
				strUrl += "&" + items[1];
			}
			if (param != null && param.length() > 0) strUrl += "&" + param;
			baseUrlLink = targetUrl + "?" + strUrl;
	    	m_webview.loadUrl(baseUrlLink);
	    	// Runs on every home load. addShortcut checks a stored flag, so the shortcut is
	    	// requested at most once per item.
	    	addShortcut();
		}
	}
	
	/**
	 * The ID is passed as the "mediaID" extra. openYoutubePlayer below passes it the same way.
	 */
	public void openSoundPlayer(String strId) {
		Intent intent = new Intent(getActivity(), SoundPlayActivity.class);
		intent.putExtra("mediaID", strId);
		startActivity(intent);
	}
	
	public void openYoutubePlayer(String strId) {
		Intent intent = new Intent(getActivity(), YoutubePlayActivity.class);
		intent.putExtra("mediaID", strId);
		startActivity(intent);
	}
	
	/**
	 * Installs both clients. The activity is captured once here, so the callbacks use the activity
	 * present at setup time.
	 */
	public void setListener() {
		final Activity activity = getActivity();
		m_webview.setWebViewClient(new WebViewClient(){ 
	    	
	    	// Prefixes are checked in order and the first match wins. Returning true means the app
	    	// has handled the URL and the WebView will not load it. The method returns false only
	    	// when the final browser intent finds no activity, which leaves the URL to the
	    	// WebView.
	    	@Override 
	        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
	    		boolean returnValue=false; 

	    		// http and https links are loaded into this same view, so ordinary links never
	    		// leave the app.
	    		if( (url.startsWith("http://")) || (url.startsWith("https://"))){ 
	    			m_webview.loadUrl(url); 
	    			returnValue=true; 
	            } else if( url.startsWith("bookpalweb://profile")) {
	            	makeImagePickSelector();
	            	returnValue=true; 
	            } else if( url.startsWith("bookpalweb://charge")) {
	            	onClickBill();
	            	returnValue=true; 
	            } else if( url.startsWith("bookpalweb://freecharge")) {
	            	setTnkStyle();
	            	returnValue=true; 
            	} else if (url.startsWith("webnovelview")) {
            		String strBookID = url.replaceAll("webnovelview://", "");
            		Intent openView = new Intent(activity, ViewerActivity.class);
            		openView.putExtra("bookID", strBookID);
            		startActivity(openView);
            		
            		returnValue = true;
	            } else if (url.startsWith("bookpalwebdown")) {
	            	String strBookID = url.replaceAll("bookpalwebdown://", "");
	            	Intent openView = new Intent(activity, ViewerActivity.class);
            		openView.putExtra("bookID", strBookID);
            		// Same viewer as above, with downMode set to true.
            		openView.putExtra("downMode", true);
            		startActivity(openView);
            		returnValue = true;
	            } else if (url.startsWith("bookpalnovelaudio://")) {
	            	String strID = url.replaceAll("bookpalnovelaudio://", "");
	            	openSoundPlayer(strID);
	            	returnValue=true; 
            	} else if (url.startsWith("bookpalnovelvideo://")) {
            		String strID = url.replaceAll("bookpalnovelvideo://", "");
            		openYoutubePlayer(strID);
            		returnValue=true; 
            	} else if (url.startsWith("bookpalnew2://")) {
            		String strUrl = url.replaceAll("bookpalnew2://", "https://");
            		openWebBrowser(strUrl);
	            	returnValue=true; 
            	} else if (url.startsWith("bookpalnew://")) {
	            	String strUrl = url.replaceAll("bookpalnew://", "http://");
	            	openWebBrowser(strUrl);
	            	returnValue=true; 
            	} else if (url.startsWith("dalvatix://") || url.startsWith("boyvel://")) {
            		try {
	            		Intent marketIntent = new Intent("android.intent.action.VIEW");
	            		marketIntent.setData(Uri.parse(url));
	            		startActivity(marketIntent);
            		}catch(Exception e) {
            			final String msg;
            			final String market;
            			if (url.startsWith("dalvatix://")) {
            				msg = getString(R.string.cant_start_dalvatix);
	            			market = "market://details?id=com.bookview.dalvatix";
            			}else{
	            			msg = getString(R.string.cant_start_boyvel);
	            			market = "market://details?id=com.dalvatix.boyvel";
            			}
            			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            			dialog.setMessage(msg);
    		            dialog.setTitle(R.string.title_noti)
    		            	.setCancelable(true)
    		                .setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
    		                   public void onClick(DialogInterface dialog, int id) {
    		                	   Intent marketIntent = new Intent("android.intent.action.VIEW");
    		                       marketIntent.setData(Uri.parse(market));
    		                       startActivity(marketIntent);
    		                   }
    		                })
    		                .setNegativeButton(R.string.btn_ok, null);
    		            dialog.show();
            		}
            		returnValue=true; 
	    		} else if (url.startsWith("kakaolink://") || url.startsWith("storylink://")) {
	    			try {
	    				Intent marketIntent = new Intent("android.intent.action.VIEW");
	                    marketIntent.setData(Uri.parse(url));
	                    startActivity(marketIntent);
	    			}catch(Exception e) {
	    				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
	    				if (url.startsWith("storylink://")) dialog.setMessage(R.string.cant_start_kakaolink);
	    				else dialog.setMessage(R.string.cant_start_kakao);
	    				dialog.setTitle(R.string.title_noti)
		                	.setCancelable(true)
		                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int id) {
		                       }
		                    });
		                dialog.show();
	    			}
	    			returnValue=true; 
	    		} else if (url.startsWith("market://")) {
	            	Intent marketIntent = new Intent("android.intent.action.VIEW");
	                marketIntent.setData(Uri.parse(url));
	                startActivity(marketIntent);
	                returnValue=true; 
	    		} else if (url.startsWith("bookpalapp://")) {
	    			processCommonAppCall(url);
	    			returnValue=true; 
	    		} else { 
		            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));  
		            intent.addCategory("android.intent.category.BROWSABLE");  
		            intent.putExtra("com.android.browser.application_id", activity.getPackageName());
		            try {  
		                activity.startActivity(intent);  
		                returnValue = true;  
		            } catch (ActivityNotFoundException ex) {  
		            	// 경로를 찾지 못한경우
		            }  
	    		}

	            return returnValue; 
	        }
	    	
	    	// Records the failing URL and shows the overlay. The next onPageFinished decides
	    	// whether the overlay stays.
	    	@Override
	    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    		super.onReceivedError(view, errorCode, description, failingUrl);
	    		strErrorUrl = failingUrl;
	    		
	    		iv_block.setVisibility(View.VISIBLE);	
	    		
	    		// 웹뷰 ERR_CACHE_MISS 발생 시 한 번 다시 로드 (페이지가 열리면 다시 셀 수 있다)
	    		if(description.indexOf("ERR_CACHE_MISS") > -1 && m_nErrorCnt < 1)
	    		{
	    			m_webview.loadUrl(failingUrl);
	    			m_nErrorCnt++;
	    		}
	    		
	    	}
	    	
	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		m_webLoadingBar.setVisibility(View.VISIBLE);
	    	}
	    	
            public void onPageFinished(WebView view, String url) {
                m_webLoadingBar.setVisibility(View.INVISIBLE);

                // When the check page finishes, its history is cleared so back cannot return to
                // it. Home is then loaded with the intent's "UrlParam", and any "pushUrl" is
                // requested right after.
                if (view.getUrl().equals("http://hpwxsmb.com/check_id.php")) {
                	view.clearHistory();
                	// 링크로 받은 파라미터와 푸시 주소는 첫 화면에서 연다
                	goHome(activity.getIntent().getStringExtra("UrlParam"));
                	String pushUrl = activity.getIntent().getStringExtra("pushUrl");
                	if (pushUrl != null) m_webview.loadUrl(pushUrl);
                }
                
                if (view.getUrl().equals(baseUrlLink)) {
                	view.clearHistory();
                }
                
                // If the page that just finished is the one that failed, the overlay stays.
                // Otherwise the retry count is reset and the overlay is hidden 50 ms later through
                // the handler.
                if (strErrorUrl.length() > 0 && strErrorUrl.equals(url)) {
                	iv_block.setVisibility(View.VISIBLE);
                }else{
                	m_nErrorCnt = 0;
            		handler.postDelayed(new Runnable() {
            			public void run() {
            				if (iv_block != null) iv_block.setVisibility(View.GONE);
            			}
            		}, 50);
                }
                // Cleared so the next finished page is not matched against an old failure.
                strErrorUrl = "";
            }
	    }); 


		m_webview.setWebChromeClient(new WebChromeClient() {
			
        	@Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_noti)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

                return true;
            }
        	
        	@Override
        	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        	    new AlertDialog.Builder(activity)
        	        .setTitle(R.string.title_noti)
        	        .setMessage(message)
        	        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int which) {
        	                result.confirm();
        	            }
        	        })
        	        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int which) {
        	                result.cancel();
        	            }
        	        })
        	        .setCancelable(false)
        	        .create()
        	        .show();

        	    return true;
        	}
        	
        	@Override  
        	public void onProgressChanged(WebView view, int progress) {
        		// WebView reports progress from 0 to 100, and it goes straight into the bar.
        		m_webLoadingBar.setProgress(progress);
        	}

        	

        });
	}
	
	/**
	 * Opens the URL in whichever app handles ACTION_VIEW. When none does, the exception is printed
	 * and nothing else happens.
	 */
	public void openWebBrowser(String strUrl) {
		try{
			Intent webI = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)); 
			startActivity(webI);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the ad SDK's offer list, titled with the free-coupon string.
	 */
	private void setTnkStyle() {
		// 광고 참여로 무료 충전 (오퍼월)
		TnkSession.showAdList(getActivity(), getString(R.string.title_free_coupon));
	}
	
	/* 컨택카메라 부분 */
	private Uri mImageCaptureUri;

	
	/**
	 * Returns a file URI for "tmp_<current millis>.jpg" in a profile folder on external storage.
	 * The folder is created if missing; the file itself is not created here.
	 */
	private Uri createSaveCropFile(){
		
		String strPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/dalvaTixProfile/";
		File chkFile = new File(strPath);
	    if(!chkFile.exists())
	    {
	    	chkFile.mkdirs();
	    }
	    String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
	    return Uri.fromFile(new File(strPath, url));
	}
	
	/**
	 * Request code 0. The camera writes the photo straight to mImageCaptureUri through
	 * EXTRA_OUTPUT.
	 */
	private void doTakePhotoAction() // 카메라 촬영 후 이미지 가져오기
	{
		Log.i("snapstar","doTakePhotoAction()");
	    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    mImageCaptureUri = createSaveCropFile();
	    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
	    
	    startActivityForResult(intent, 0);
	}
	
	/**
	 * Request code 1. The picked image's content URI comes back in the result intent.
	 */
	private void doTakeAlbumAction() // 앨범에서 이미지 가져오기
	{
		Log.i("snapstar","doTakeAlbumAction()");
	    Intent intent = new Intent(Intent.ACTION_PICK);
	    intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
	    startActivityForResult(intent, 1);
	}
	
	/**
	 * The list order matches "which": index 0 is take picture and index 1 is select picture.
	 */
	public void makeImagePickSelector() {
		ArrayList<String> aryList = new ArrayList<String>();
		aryList.add(getString(R.string.btn_take_picture));
		aryList.add(getString(R.string.btn_select_picture));
		
		Activity activity = getActivity();
		AlertDialog.Builder imageSelector = new AlertDialog.Builder(activity);
		
		ArrayAdapter<String> arrayAdt = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, aryList);
		imageSelector.setAdapter(arrayAdt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) doTakePhotoAction();
				else if (which == 1) doTakeAlbumAction();
			}
		});
		imageSelector.setCancelable(true);
		imageSelector.show();
	}
	
	/**
	 * Resolves a content URI to a file path through the DATA column. A null URI queries the whole
	 * external image table, and sorting by date_modified desc makes the first row the newest. A
	 * null or empty cursor, or a null path, gives null.
	 */
	private File getImageFile(Uri uri)
    {
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        if (uri == null) uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        
        Activity activity = getActivity();
        Cursor mCursor = activity.getContentResolver().query(uri, projection, null, null, "date_modified desc");

        if(mCursor == null || mCursor.getCount() < 1) {
        	if (mCursor != null) mCursor.close();
        	return null;
        }
        int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        mCursor.moveToFirst();

        String path = mCursor.getString(column_index);

        if (mCursor!=null ) mCursor.close();
        
        return path == null ? null : new File(path);
    }
	
	/**
	 * Returns true only if the whole copy succeeded. Any IOException from opening, copying or
	 * closing gives false. The input stream is closed in finally.
	 */
	public boolean copyFile(File srcFile, File destFile) {
	    boolean result = false;
	    try {
	        InputStream in = new FileInputStream(srcFile);
	        try {
	            result = copyToFile(in, destFile);
	        } finally {
	            in.close();
	        }
	    } catch (IOException e) {
	        result = false;
	    }
	    
	    return result;
	}

	
	
	/**
	 * Copies in 4096-byte chunks until read returns -1. The output is closed in finally. The input
	 * stream belongs to the caller and is not closed here.
	 */
	private static boolean copyToFile(InputStream inputStream, File destFile)
	{
	    try {
	        OutputStream out = new FileOutputStream(destFile);
	        try {
	            byte[] buffer = new byte[4096];
	            int bytesRead;
	            while ((bytesRead = inputStream.read(buffer)) >= 0) {
	                out.write(buffer, 0, bytesRead);
	            }
	        } finally {
	            out.close();
	        }
	        return true;
	    } catch (IOException e) {
	        return false;
	    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("snapstar","onActivityResult resultCode=" + resultCode);
		Log.d("snapstar","onActivityResult requestCode=" + requestCode);
		
		// A cancelled or failed step ends the chain. mImageCaptureUri keeps whatever it last held.
		if(resultCode != Activity.RESULT_OK) {
			
			return;
		}
		
		switch(requestCode){
			
			case 0: // 사진을 찍은 경우 
			{
				Log.d("snapstar","PICK_FROM_CAMERA");
				
				// Sends the camera file to the crop activity, which writes its result over the
				// same file and returns with request code 2.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mImageCaptureUri, "image/*");
				
				
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);				
				
				startActivityForResult(intent, 2);
	
				break;
			}
			
			case 1: // 앨범 이미지를 가져온 경우 
			{
				Log.d("snapstar","PICK_FROM_ALBUM");
				
				
				// The picked image is copied into a new temp file first, so the crop step writes
				// to the copy and not the user's original photo.
				mImageCaptureUri = data.getData();
				File original_file = getImageFile(mImageCaptureUri);
				if (original_file == null) { // 경로를 알 수 없는 사진
					Toast.makeText(getActivity(), R.string.data_error, Toast.LENGTH_SHORT).show();
					break;
				}
				
				mImageCaptureUri = createSaveCropFile();
			    File copy_file = new File(mImageCaptureUri.getPath());
			    
			    copyFile(original_file, copy_file);

				// 복사한 이미지도 crop 으로 넘김
				Log.d("snapstar","PICK_FROM_CAMERA");
				
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mImageCaptureUri, "image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				
				startActivityForResult(intent, 2);

				break;
			}
			
			case 2: // 이미지 crop출력
			{
				Log.w("snapstar","CROP_FROM_CAMERA");
				// The cropped file's path is uploaded on a background thread, because network I/O
				// is not allowed on the main thread.
				String full_path = mImageCaptureUri.getPath();
				Log.w("snapstar","비트맵 Image path = " + full_path);
				
				imageUploader imgUp = new imageUploader();
				imgUp.execute(full_path);
			
				break;
			}
		}
	}
	
	/**
	 * Sends a multipart POST with three parts: device_id, lan (the country_code string) and
	 * mb_icon (the file, named userPhoto.jpg). Each part is "--boundary", headers, a blank line,
	 * the body and CRLF, and "--boundary--" closes the body. Returns true once the response has
	 * been read to the end; any exception gives false. Must run off the main thread.
	 */
	public boolean HttpFileUpload(String urlString, String deviceID, String fileName) {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		FileInputStream fileInputStream = null;
		HttpURLConnection conn = null;
		
		try
		{
			fileInputStream = new FileInputStream(fileName);
			URL connectUrl = new URL(urlString);
			Log.d("snapstar","deviceID  is ["+deviceID+"]");
			
			// open connection 
			conn = (HttpURLConnection)connectUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			
			// write data
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			// id
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			// writeBytes keeps only the low byte of each char, so the field values written this
			// way must be ASCII.
			dos.writeBytes("Content-Disposition: form-data; name=\"device_id\"" + lineEnd); 
			dos.writeBytes(lineEnd); 
			dos.writeBytes(deviceID); 
			dos.writeBytes(lineEnd); 
			
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("Content-Disposition: form-data; name=\"lan\"" + lineEnd); 
			dos.writeBytes(lineEnd); 
			dos.writeBytes(getText(R.string.country_code).toString()); 
			dos.writeBytes(lineEnd);
			
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("Content-Disposition: form-data; name=\"mb_icon\";filename=\"userPhoto.jpg\"" + lineEnd); 
			dos.writeBytes(lineEnd); 
			
			int bytesAvailable = fileInputStream.available(); 
			int maxBufferSize = 1024;
			// The chunk size is whatever available() reports, capped at 1024. For an empty file
			// the size is 0, read returns 0, and the part is sent with no bytes.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize); 
			byte[] buffer = new byte[bufferSize]; 
			// read image
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize); 
			while (bytesRead > 0)
			{
				dos.write(buffer, 0, bytesRead); 
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize); 
				bytesRead = fileInputStream.read(buffer, 0, bufferSize); 
			}
			dos.writeBytes(lineEnd); 
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd); 
			// close streams
			fileInputStream.close(); 
			dos.flush(); 
			// Reading the response waits for the server's answer. An error status makes
			// getInputStream throw, so the method returns false.
			InputStream is = conn.getInputStream();
			int ch; 
			StringBuffer b = new StringBuffer();
			while( ( ch = is.read() ) != -1 ){ 
			b.append( (char)ch ); 
			}
			dos.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("snapstar", "exception " + e.getMessage());
		}
		finally
		{
			// 실패해도 파일과 연결을 닫는다
			try{
				// Runs on success and on failure, so the file stream is closed and the connection
				// released either way.
				if (fileInputStream != null) fileInputStream.close();
				if (conn != null) conn.disconnect();
			}catch(Exception e){}
		}
		return false;
	}
	
	public void processCommonAppCall(String url) {
		Map<String, String> callMap = new HashMap<String, String>();
		callMap.put("store", "");
		callMap.put("package", "");
		callMap.put("scheme", "");
		callMap.put("host", "");
		
    	// Skips the first 18 characters of the URL, then splits the rest on '&'. A URL shorter
    	// than 18 characters throws here.
    	String[] items = url.substring(18).split("\\&", -1);
    	StringBuffer exParam = new StringBuffer();
    	if (items != null) {
	        for(String item:items) {
	        	String[] keyVals = item.split("\\=", -1);
				if (keyVals != null && keyVals.length >= 2) {
					String proc = callMap.get(keyVals[0]);
					if (proc != null) {
						callMap.put(keyVals[0], keyVals[1]);
					}else{
						if (exParam.length() > 0) exParam.append("&");
						exParam.append(item);
					}
				}
			}
    	}
    	String callUrl = String.format("%s://%s?%s", callMap.get("scheme"), callMap.get("host"), exParam);
    	try {
    		Intent marketIntent = new Intent("android.intent.action.VIEW");
            marketIntent.setData(Uri.parse(callUrl));
            startActivity(marketIntent);
    	}catch(Exception e) {
    		final String storeType = callMap.get("store"); 
    		final String packageName = callMap.get("package"); 
    		final String market;
    		// Store "n" selects the alternate app-store link. Any other value, including empty,
    		// selects the standard market details page for the package.
    		if (storeType.equals("n")) {
    			market = "appstore://store?packageName=" + packageName;
    		}else{
    			market = "market://details?id=" + packageName;
    		}
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setMessage(getString(R.string.cant_start_app));
            dialog.setTitle(R.string.title_noti)
            	.setCancelable(true)
                .setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   try {
                		   Intent marketIntent = new Intent("android.intent.action.VIEW");
                    	   marketIntent.setData(Uri.parse(market));
                    	   startActivity(marketIntent);
                	   }catch(Exception e1) {
                		   // If opening the store link also fails, and that store was the
                		   // alternate one, a second dialog offers a browser download page for
                		   // that store app.
                		   if (storeType != null && storeType.equals("n")) {
                			   final String msg = "네이버 앱스토어 설치 후 다운로드 가능합니다.";
                			   AlertDialog.Builder dialog2 = new AlertDialog.Builder(getActivity());
                			   dialog2.setMessage(msg);
                	           dialog2.setTitle(R.string.title_noti)
                	            	.setCancelable(true)
                	                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                	                   public void onClick(DialogInterface dialog, int id) {
                	                	   Intent webI = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.nstore.naver.com/appstore/downloadNaverAppStore.nhn")); 
                		        		   startActivity(webI);
                	                   }
                	                });
                	           dialog2.show();
                		   }
                	   }
                   }
                })
                .setNegativeButton(R.string.btn_ok, null);
            dialog.show();
    	}
	}
	
	/**
	 * Runs only when is_app is "1" and the preference flag keyed by item_id is unset. It
	 * broadcasts the launcher's install-shortcut action with an intent that opens splash carrying
	 * appType. The icon is the drawable "icon_<item_id>", or the launcher icon when that drawable
	 * is missing.
	 */
	public void addShortcut() {
        String isApp = m_dataMap.get("is_app");
        String itemType = m_dataMap.get("item_id");
        
        Context ctx = getActivity().getApplicationContext();			
        SharedPreferences pref = ctx.getSharedPreferences("ErovelPref", Context.MODE_PRIVATE);
		boolean isRegShortcut = pref.getBoolean(itemType, false);
		
		if (isApp == null || !isApp.equals("1") || isRegShortcut) return;
		
		Intent shortcutIntent = new Intent(ctx, splash.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.putExtra("appType", itemType);
		
		int nIconID = Util.findResID(getActivity(), "drawable", "icon_" + itemType);
		if (nIconID <= 0) nIconID = R.drawable.ic_launcher;
  
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, m_dataMap.get("name"));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(getResources(), nIconID));
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		addIntent.putExtra("duplicate", false);

		ctx.sendBroadcast(addIntent);
		// The flag is stored right after the broadcast, whether or not the launcher added the
		// shortcut, so the request is not repeated.
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(itemType, true);
		editor.commit();
	}
	
	/**
	 * params[0] is the local file path. doInBackground uploads it with this device's UUID.
	 * onPostExecute runs on the main thread, shows a toast and, on success, reloads the page.
	 */
	public class imageUploader extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return HttpFileUpload("http://hpwxsmb.com/market/member_image_update.php", Util.GetDevicesUUID(getActivity()), params[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean uploaded) {
			Toast.makeText(getActivity(), uploaded ? R.string.work_fine : R.string.data_error, Toast.LENGTH_SHORT).show();
			if (uploaded) m_webview.reload();
		}
	}
	private boolean isAppPage(String url) {
		if (url == null) return false;
		String host = Uri.parse(url).getHost();
		if (host == null) return false;
		if (host.equalsIgnoreCase(Uri.parse("http://hpwxsmb.com/check_id.php").getHost())) return true;
		if (baseUrl == null || baseUrl.length() == 0) return false;
		String baseHost = Uri.parse(baseUrl).getHost();
		return baseHost != null && host.equalsIgnoreCase(baseHost);
	}

	/**
	 * Bridge methods are called on a WebView background thread, so each one posts its work to the
	 * handler. That lets it read the WebView and the field on the main thread.
	 */
	private class WebViewInterface {

	    @JavascriptInterface
	    public void login(final String strID) {
	    	handler.post(new Runnable() {
                @Override
                public void run() {
                	// The ID is accepted only while the current page belongs to an app host. Pages
                	// from other hosts loaded in the view cannot set it.
                	if (m_webview != null && isAppPage(m_webview.getUrl())) {
                		strUserID=strID;
                	}
                }
            });
	    }
	    
	    @JavascriptInterface
	    public void logout() {
	    	handler.post(new Runnable() {
                @Override
                public void run() {
                	// Logout clears the ID whatever page is showing, which makes onClickBill send
                	// the user to login again.
                	strUserID="";
                }
            });
	    }
	}
}
