/*
 * Launch screen that records the screen width, keeps the query of a VIEW deep link, shows the
 * version label and picks a section splash image. When the network is available, a background task
 * reads the newest version from a server and compares it with the installed one. Depending on the
 * result it forces an update, offers an optional one, or goes on. startApp is the way into
 * MainFragmentActivity. After 500 ms it passes on the deep-link query, the push URL and the
 * section key, then finishes the splash screen. The two fields are set in onCreate and read later
 * by startApp's delayed runnable.
 */
package kr.co.dalvatix.webnovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrodex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.dalvatix.webnovel.activity.ActivityHandler;
import kr.co.dalvatix.webnovel.activity.MainFragmentActivity;
import kr.co.dalvatix.webnovel.base.Constant;
import kr.co.dalvatix.webnovel.util.Util;

public class splash extends Activity 
{
    /**
     * Raw query string of a VIEW deep link, forwarded as "UrlParam". It stays null for other
     * launches.
     */
    String m_strUrlParam = null;
    /**
     * Section key chosen in onCreate and forwarded as "startWeb". It is null when there is no
     * saved or shortcut section.
     */
    String m_startSec = null;
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.splash);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Constant.D_WIDTH = metrics.widthPixels;
        
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
        	  Uri uri = intent.getData();
        	  // getQuery returns the part after '?' without the '?', or null when the link has
        	  // none.
        	  m_strUrlParam = uri.getQuery();
        	  
        	  Log.e("snapstar", "strUrlParam=["+m_strUrlParam+"]");
       }
        
        TextView tv = (TextView)findViewById(R.id.tv_ver);
        try {
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	// On success the label shows the versionName plus a fixed bracketed suffix. If the
        	// package lookup throws, the label is hidden.
        	tv.setText(getString(R.string.version, packageInfo.versionName) + " [" +4 +"]");
		} catch (Exception e) {
			tv.setVisibility(View.GONE);
		}
				
		{
			// The "lastView" preference holds the last viewed section key. With no saved value and
			// no shortcut extra the key stays null and the default splash image is kept.
			SharedPreferences prefs = getSharedPreferences("ErovelPref", MODE_PRIVATE);
			String themeID = prefs.getString("lastView", null);
			// A section shortcut starts its own section.
			if (getIntent().getStringExtra("appType") != null)
				themeID = getIntent().getStringExtra("appType");
			
			setAppTheme(themeID);
		}
                
        startProcess();
    }
    
    void startProcess(){
		boolean isNetwork = false;
		try{
			// A failing network check is treated as offline. Offline launches skip the version
			// check and start the app at once.
			isNetwork = Util.isNetworkAvailable(this);
    	}catch(Exception e){}
    	
		if(isNetwork){
			versionChecker ver = new versionChecker();
			ver.execute();
		}
		else
			startApp();    	
    }        
    
    void setAppTheme(String key){
    	m_startSec = key;
    	
		if(m_startSec != null){    
	        ImageView splashView = (ImageView)findViewById(R.id.splashView);  
	        // The key selects the drawable named "splash_" plus the key, e.g. key "a" looks up
	        // splash_a. If no such drawable exists (id not above 0), the default splash image is
	        // used.
	        int resId = Util.findResID(this, "drawable", "splash_" + m_startSec);
	        if(resId <= 0)
	        	resId = R.drawable.splash;
	        
        	splashView.setBackgroundResource(resId);   
		}    	
    }

    
    public void startApp() {
        // The Handler is created on the UI thread, so the runnable runs there after 500 ms.
        // finish() then removes the splash screen, so Back does not return to it.
        new Handler().postDelayed(new Runnable() {
             @Override
             public void run() {
	        	 Intent intent = new Intent(splash.this, MainFragmentActivity.class);
	        	 
	        	 if(m_strUrlParam != null)
	        		 intent.putExtra("UrlParam", m_strUrlParam);
	        	 
	        	 // Set when the splash screen was opened from a push notification or the push
	        	 // "win" = "2" launch.
	        	 String pushUrl = getIntent().getStringExtra("pushUrl");
	        	 
	        	 if(pushUrl != null && pushUrl.length() > 0)
	        		 intent.putExtra("pushUrl", pushUrl);
	        	 
	        	 if(m_startSec != null && m_startSec.length() > 0)
	        		 intent.putExtra("startWeb", m_startSec);
	        	 
	        	 startActivity(intent);    
	        	 finish();
             }
        }, 500);  
    }

    
    void openUpdateUrl(){
    	boolean closeApp = true;
 
    	try{
    		Intent marketIntent = new Intent(Intent.ACTION_VIEW); 
        	// The app is closed whether or not the browser could be started, because closeApp is
        	// always true here.
        	marketIntent.setData(Uri.parse("http://www.update.example/download/app.html"));
	        startActivity(marketIntent);		        
		}catch(Exception e){}
		
		if(closeApp)
			closeApp();
    }    

    
    void closeApp(){
       	Thread thread = new Thread(new ActivityHandler(this));
       	thread.start();
    }

    
    public class versionChecker extends AsyncTask<Void, Void, String>{
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        protected String doInBackground(Void... params) {
            String newVersion = null;
            URL updateURL = null;
                BufferedReader in = null;
                HttpURLConnection conn = null;
            try {
                Log.i("snapstar", "requestVersion   1");
                // Only the first line of the response is used as the version string.
                updateURL = new URL("http://api.example/plugin/mobile/version_webnovel" +Util.getCountryParam(splash.this, "?"));
                conn = (HttpURLConnection) updateURL.openConnection();
                // Only the connect step is bounded; a failed or slow connection lands in the catch
                // below.
                conn.setConnectTimeout(500 /* milliseconds */);
                Log.i("snapstar", "requestVersion   2");
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                Log.i("snapstar", "requestVersion   3");
                String sRead = in.readLine();
                Log.i("snapstar", "requestVersion   4");
                // readLine returns null for an empty response, and onPostExecute then starts the
                // app.
                newVersion = sRead;

            } catch (Exception e) {
                Log.i("snapstar", "requestVersion" + e);
                Log.i("snapstar", "requestVersion   err");
                e.printStackTrace();
                // On any error the version is "0.0". Its major 0 is below any installed major of 1
                // or more, so that case just starts the app.
                newVersion = "0.0";
            } finally {
            	// in or conn is null if opening failed.
            	try{
            		if (in != null) in.close();
            		if (conn != null) conn.disconnect();
            	}catch(Exception e){}
            }
            return newVersion;


        }
        protected void onPostExecute(String newVer) {
            // A null or empty result skips the comparison and starts the app.
            if(newVer != null && newVer.length()>0){
                try {
                    String strNewVersion = newVer;
                    PackageManager packageManager = splash.this.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(splash.this.getPackageName(), 0);
                    String strCurVersion = packageInfo.versionName;

                    // The major version is the number before the first dot; "2.3.1" gives 2 and
                    // "10.1" gives 10. A version that is not numbers and dots throws, and the catch
                    // then starts the app.
                    String[] curParts = strCurVersion.split("\\.");
                    String[] newParts = strNewVersion.split("\\.");
                    int nCurMVer = Integer.parseInt(curParts[0]);
                    int nNewMVer = Integer.parseInt(newParts[0]);

                    Log.i("snapstar", "curVer = " + strCurVersion);
                    Log.i("snapstar", "newVer = " + newVer);
                    
                    // 메이저 업데이트
            		if(nNewMVer > nCurMVer){
                        // Forced update: the dialog cannot be dismissed, and the cancel button
                        // ends the whole process instead of starting the app.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(splash.this);
                        dialog.setCancelable(false);
                        dialog.setMessage(R.string.update_msg_force)
                                .setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										openUpdateUrl();
									}
                                })
								.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Log.i("snapstar", "version Finish!!");
										finish();
										moveTaskToBack(true);
										android.os.Process.killProcess(android.os.Process.myPid());
										System.exit(0);
										
									}
                                })
                         .show();
            		}
            		
            		else if(nNewMVer < nCurMVer){
						startApp();
            		}
            		else{
                        // The parts after the major are compared one by one as numbers, a missing
                        // part counting as 0: "1.2.5" is older than "1.10", "1.3" newer than "1.2.9".
                        int nCurLVer = 0;
                        int nNewLVer = 0;
                        // The loop stops at the first part that differs, leaving that part's two
                        // numbers in nCurLVer and nNewLVer. Example: installed "1.2" and server
                        // "1.2.0" compare 2 = 2, then 0 = 0, so the versions are equal and the app
                        // starts.
                        for (int i = 1; nCurLVer == nNewLVer && i < Math.max(curParts.length, newParts.length); i++) {
                            nCurLVer = i < curParts.length ? Integer.parseInt(curParts[i]) : 0;
                            nNewLVer = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
                        }
                		
                		// Optional update: Cancel continues into the app, while Update opens the
                		// download page and closes the app.
                		if(nCurLVer < nNewLVer){
                            AlertDialog.Builder dialog = new AlertDialog.Builder(splash.this);
                            dialog.setCancelable(false);
                           dialog.setMessage(R.string.update_msg)
                           .setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
                        	   public void onClick(DialogInterface dialog, int id) {
                        		   openUpdateUrl();
                        	   }
                           })
                           .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        	   public void onClick(DialogInterface dialog, int id) {
                        		   startApp();
                        		   return; 
                        	   }
                           })
                           .show();
                		}
                		else 
                			startApp();
            		}
            	}catch(Exception e){
                    // Parse failures from non-numeric version parts end up here and fall back to
                    // starting the app.
                    e.printStackTrace();
                    startApp();
            	}
            }
            else
                startApp();
        }

    }	
}
