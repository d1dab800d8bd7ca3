/*
 * Shows a notification message from the intent extras as a cancelable dialog and finishes itself
 * when the dialog is closed or cancelled. When isAppRun is false, an extra button launches the
 * app's splash activity as a new task, forwarding pushUrl when present.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.fenrodex.R;

import kr.co.dalvatix.webnovel.splash;

public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Requested before super.onCreate and setContentView, since window features must be set
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification_box);

		// msg is the dialog text, isAppRun decides whether the launch button appears, and pushUrl
		// is optional.
		Bundle bun = this.getIntent().getExtras();
		String msg = bun.getString("msg");
		boolean bisAppRun = bun.getBoolean("isAppRun");
		final String pushUrl = bun.getString("pushUrl");

        AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
        dialog.setMessage(msg);
        
        // 실행중이 아니라면
        if(!bisAppRun)
        {        
        	dialog.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int id)
        		{
        			ComponentName compName = new ComponentName(getPackageName(), splash.class.getName());        			
        			
					// finish only marks this activity to end, so the launch below still runs in
					// the same callback.
					DialogActivity.this.finish();
					
        			Intent actIntent = new Intent(Intent.ACTION_MAIN);
        			actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        			actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			// url이 있다면
        			if (pushUrl != null && pushUrl.length() > 0) {
        				actIntent.putExtra("pushUrl", pushUrl);	
        			}
        			
        			
        			actIntent.setComponent(compName);
        			
        			DialogActivity.this.startActivity(actIntent);
        		}
        	});
        }
        
        // The close button and cancel both finish the activity, so it does not stay behind once
        // its dialog is gone.
        dialog.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int id)
        	{
        		DialogActivity.this.finish();
        	}
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				DialogActivity.this.finish();
			}
		});
        dialog.setCancelable(true); 
        dialog.setTitle(R.string.title_noti);
        dialog.show();    
	}

}
