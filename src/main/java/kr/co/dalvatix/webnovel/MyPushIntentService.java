/*
 * Handles each incoming push message and decides how to show it. The JSON body is parsed and every
 * extra is logged. The optional "sound" extra then plays a tone, a vibration or both. If one of
 * this app's activities is on top of the frontmost task, the text goes to a dialog activity.
 * Otherwise the "win" extra picks a dialog, a relaunch of the splash screen, or, by default, a
 * status-bar notification that opens the splash screen. A "url" extra is passed on as "pushUrl",
 * and any exception from these steps is caught and logged.
 */
package kr.co.dalvatix.webnovel;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;

import com.fenrodex.R;
import com.umeng.common.message.Log;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kr.co.dalvatix.webnovel.activity.DialogActivity;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {
	private static final String TAG = MyPushIntentService.class.getName();

	@Override
    protected void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);
        try{
			/* 消息体 */
            String message = intent.getStringExtra("body");
            // A missing or non-JSON "body" makes this throw, so the catch ends the call and
            // nothing is shown, played or posted.
            UMessage msg = new UMessage(new JSONObject(message));
            Log.d(TAG, "message=" + message);    //消息体
            Log.d(TAG, "custom=" + msg.custom);    //自定义消息的内容

            {
                Log.d("snapstar", "gcm!!!!!!!!!!");

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Set<String> keys = extras.keySet();
                    Iterator<String> iterate = keys.iterator();
                    while (iterate.hasNext()) {
                        String key = iterate.next();
                        Log.d("snapstar", "key = [" + key + "]");

                        Log.d("snapstar", intent.getStringExtra(key));
                    }
                }
            }

            // Stays false unless the frontmost task's top activity belongs to this package; it
            // chooses between the dialog path and the "win"/notification paths.
            boolean bIsRun = false;

            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            // Only the frontmost task is inspected. The app counts as running only when one of its
            // own activities is on top; if it is in the background, it counts as not running. Newer
            // platforms list only the app's own tasks, so an empty list counts as not running too.
            List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);

            ComponentName topActivity = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity; // 현재 최상위 엑티비티 가져오기
            ComponentName baseActivity = taskInfo.isEmpty() ? null : taskInfo.get(0).baseActivity; // 현재 최하위 엑티비티 가져오기

            if(topActivity != null){
                if (topActivity.getPackageName().equals(getPackageName()))
                    bIsRun = true;
            }

            String strMsg = intent.getStringExtra("msg");
            String temp = intent.getStringExtra("title");
            // A null or empty "title" falls back to the app name. Only the notification uses this
            // title; the dialogs get just the message.
            String strTitle  = (temp!=null && temp.length()>0)? temp : getString(R.string.app_name);
            {
                // "1" plays the notification sound, "2" vibrates and "3" does both. A missing or
                // other value does neither. This runs before any branch below, so it happens
                // whichever way the message is shown.
                String sound = intent.getStringExtra("sound");

                if(sound != null){
                    if(sound.equals("1"))
                        playSound();
                    else if(sound.equals("2"))
                        playVibrator();
                    else if(sound.equals("3")){
                        playSound();
                        playVibrator();
                    }
                }
            }

            String pushUrl = intent.getStringExtra("url");


            // While the app is in front, the dialog gets isAppRun true and a null URL, so any
            // "url" extra is not passed on in this case.
            if(bIsRun)
                showDialog(context, strMsg, true, null);
            else {
                // "1" and "2" each return early, so no notification is posted. A missing or other
                // value falls through to the notification.
                String win = intent.getStringExtra("win");

                if(win != null){
                    if(win.equals("1")){
                        showDialog(context, strMsg, false, pushUrl);
                        return;
                    }
                    else if(win.equals("2")){
                        ComponentName compName = new ComponentName(getPackageName(), splash.class.getName());

                        Intent actIntent = new Intent(Intent.ACTION_MAIN);
                        actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Starting an activity from a service context, outside any task, needs
                        // FLAG_ACTIVITY_NEW_TASK; the launcher action and category start the
                        // splash screen as a normal app launch.
                        actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actIntent.setComponent(compName);

                        if(pushUrl != null && pushUrl.length() > 0)
                            actIntent.putExtra("pushUrl", pushUrl);

                        startActivity(actIntent);
                        return;
                    }
                }

                NotificationManager notificationManager;
                // 알림 매니저
                CharSequence contentTitle;
                // 알림의 타이틀
                CharSequence contentText;
                // 알림의 내용
                Notification notification;
                // 알림 객체
                Intent notificationIntent;
                // 알림을 표시할 인텐트
                PendingIntent contentIntent;
                // 실제 알림을 표시하는 대기 인텐트
                long when;
                // 알림에 표시될 시간

                notificationManager = (NotificationManager) getSystemService(context.NOTIFICATION_SERVICE); // 단말기에서 노티피 매니져를 받음.
                when = System.currentTimeMillis();
                notification = new Notification();
                notification.icon = R.drawable.ic_launcher;
                // 상태바에 표시될 이미지 설정
                notification.tickerText = strMsg;
                // 알림 시 상태바에 표시될 메시지
                notification.when = when;
                // 알림에 표시될 시간
                contentTitle = strTitle;
                contentText = strMsg;
                notificationIntent = new Intent(this, splash.class);
                // 알림을 표시할 인텐트를 생성

                if(pushUrl != null && pushUrl.length() > 0)
                    notificationIntent.putExtra("pushUrl", pushUrl);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so tapping any shown notification opens the splash screen with the
                // latest pushUrl. The fixed notify ID also replaces the previous notification
                // instead of stacking a new one.
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // 실제 알림을 표시하는 대기 인텐트를 생성

                notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                // 인텐트, 알림 제목, 알림 내용를 지정
                notificationManager.notify(585468, notification);
            }

        }catch(Exception e){
            // Catches errors from every step above, including a failure in playVibrator, which
            // then skips showing the message.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Vibrates once for 1000 ms. It has no catch of its own, so a failure here goes to onMessage's
     * catch.
     */
    void playVibrator(){
        Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(1000);
    }

    /**
     * Plays the device's default notification tone. Failures are printed and swallowed so that
     * showing the message still goes ahead.
     */
    void playSound(){
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens DialogActivity in a new task with the message, the running flag and a possibly null
     * "pushUrl". The activity is started through the caller's context, not this service.
     */
    void showDialog(Context ctx, String strMsg, boolean isAppRun, String url){

        ComponentName compName = new ComponentName(getPackageName(), DialogActivity.class.getName());

        Intent actIntent = new Intent(Intent.ACTION_MAIN);
        actIntent.putExtra("msg", strMsg);
        actIntent.putExtra("isAppRun", isAppRun);
        actIntent.putExtra("pushUrl", url);
        actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actIntent.setComponent(compName);

        ctx.startActivity(actIntent);
    }
}
