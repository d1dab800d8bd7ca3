/*
 * Plays one audio item at a time, identified by the "mediaID" extra or by the prev/next buttons.
 * playAudio releases the current player, shows a loading dialog and, after 500 ms, runs
 * GetContentInfo. That task asks the server for the item's details and prepares a MediaPlayer in
 * the background. Back on the UI thread it fills in title, author and cover image, wraps the
 * player in a PlaybarMonitor together with the seek bar and time label, and stores the
 * neighbouring ids with their payment flags. A failed load shows a message whose OK button closes
 * the screen.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrodex.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import kr.co.dalvatix.webnovel.control.PlaybarMonitor;
import kr.co.dalvatix.webnovel.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SoundPlayActivity extends Activity
{
	/**
	 * Null while an item is loading, after a failed load and after destroyMediaController, so the
	 * play button and onResume check it before use.
	 */
	PlaybarMonitor m_musicController = null;
	
	ImageButton m_playButton = null;
	
	SeekBar m_seekBar = null;
	TextView m_curTime;
	TextView m_maxTime;
	
	TextView m_txtTitle;
	TextView m_txtName;
	ImageView m_contentImage ;
	
	/**
	 * Replaced by a new dialog on each playAudio call and set to null once it is dismissed.
	 */
	public ProgressDialog m_loadingDialog;
	
	/**
	 * Ids of the current and neighbouring items; a null, empty or "0" neighbour id means there is
	 * no such item.
	 */
	public String m_strCurID = null;
	public String m_strPrevID = null;
	public String m_strNextID = null;
	
	/**
	 * A value of "1" marks a neighbour that needs a confirmation popup before it is loaded.
	 */
	public String m_strPrevCash = null;
	public String m_strNextCash = null;
	
	/**
	 * Text for that confirmation popup; null or empty falls back to a default string in buyPopup.
	 */
	public String m_strPrevCmsg = null;
	public String m_strNextCmsg = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sound);
		
		m_seekBar = (SeekBar) findViewById(R.id.pageseekBar);

		m_curTime = (TextView)findViewById(R.id.dueTime);
		m_maxTime = (TextView)findViewById(R.id.maxTime);
		
		m_txtTitle = (TextView)findViewById(R.id.txtTitle);
		m_txtName = (TextView)findViewById(R.id.txtName);
		
		m_contentImage = (ImageView)findViewById(R.id.contentImage);
		
		ImageButton btnPrev = (ImageButton)findViewById(R.id.btnPrev);
		m_playButton = (ImageButton)findViewById(R.id.btnPlay);
		ImageButton btnNext = (ImageButton)findViewById(R.id.btnNext);
		
		m_playButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(m_musicController == null) return; // 아직 불러오는 중이거나 불러오지 못함
				
				if(m_musicController.isPlaying())
				{	
					m_musicController.stop();
					m_playButton.setSelected(false);
					
				}else
				{
					m_musicController.play();
					m_playButton.setSelected(true);
				}
			}
		});

		btnPrev.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no previous item a notice is shown; a flagged item asks for confirmation
				// first; otherwise it loads directly.
				if(m_strPrevID == null || m_strPrevID.length() <= 0 || m_strPrevID.equals("0"))
				{	
					showMsgBox(getString(R.string.prev_null), null);	
				}else
				{
					if(m_strPrevCash != null && m_strPrevCash.equals("1"))
					{
						buyPopup(m_strPrevCmsg, m_strPrevID);
						
					}else
					{
						playAudio(m_strPrevID);
					}
				}
			}
		});	
		
		btnNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(m_strNextID == null || m_strNextID.length() <= 0 || m_strNextID.equals("0"))
				{
					showMsgBox(getString(R.string.next_null), null);	
				}else
				{
					if(m_strNextCash != null && m_strNextCash.equals("1"))
					{
						buyPopup(m_strNextCmsg, m_strNextID);
					}else
					{
						playAudio(m_strNextID);
					}
				}
			}
		});	
		
		RelativeLayout btnVolume = (RelativeLayout)findViewById(R.id.btnVolume);
		btnVolume.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AudioManager audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				// ADJUST_SAME with FLAG_SHOW_UI leaves the level unchanged and only brings up the
				// system volume panel for the music stream.
				audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			}
		});	
		
		RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{		
				finish();	
			}
		});	
	
		
		Intent intent = getIntent();
		if(intent != null)
		{
			String contentID = intent.getStringExtra("mediaID");
			
			if(contentID != null && contentID.length() > 0)
			{
				// Without a non-empty "mediaID" nothing loads, and the play button stays inert
				// until prev or next succeeds.
				playAudio(contentID);	
			}
		}
	}
	
	void playAudio(final String id)
	{
		// Releasing the current player first means a new load never leaves two players alive, and
		// the play button ignores taps until the new one is ready.
		destroyMediaController();
		
		m_loadingDialog = new ProgressDialog(this);
		
		this.m_loadingDialog.setMessage(getString(R.string.data_loading));
		this.m_loadingDialog.show();
	
		// The Handler belongs to the UI thread, so the task is started from that thread half a
		// second later, with the loading dialog already shown.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				GetContentInfo resInfo = new GetContentInfo();
				resInfo.execute(id);
			}
		}, 500);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Re-reads the player state on each resume so the button matches it; with no player the
		// button shows as not playing.
		if(this.m_musicController != null && this.m_musicController.isPlaying())
		{
			m_playButton.setSelected(true);
		}else
		{
			m_playButton.setSelected(false);
		}
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		destroyMediaController();
	}

	void destroyMediaController()
	{	
		if(this.m_musicController != null)
			this.m_musicController.destroy();
		
		this.m_musicController = null;
	}

	public void showMsgBox(String msg, String title)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// A null title leaves the dialog untitled, and the OK listener does nothing beyond
		// dismissing.
		dialog.setTitle(title);
		dialog.setMessage(msg)
			.setCancelable(true)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
				}
			})
			.show();
	}
	
	public void closePopup(String message)
	{
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);	
		// Not cancelable, so the only way out is OK, which finishes the activity; load failures
		// end here.
		dialog.setCancelable(false);
		dialog.setMessage(message)	
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					finish();
				}
			})
			.show();
	}
	
	void buyPopup(String message, final String pid)
	{
		if(message == null || message.length() <= 0)
		{
			message = getString(R.string.check_payment);
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.title_noti);
		dialog.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					// Yes loads the item with playAudio; No only dismisses the dialog.
					playAudio(pid);
				}
			})
			.setNegativeButton(R.string.btn_no, null)
			.show();
		
	
	}
	/**
	 * Downloads the cover image in the background and sets it on the given view; a null progress
	 * bar is allowed.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap>
	{
		ImageView bmImage 		 = null;
		ProgressBar imgDownProgress = null;
		
		public DownloadImageTask(ImageView bmImage, ProgressBar prog)
		{
			this.bmImage = bmImage;
			this.imgDownProgress = prog;
		}

		protected void onPreExecute()
		{
			if(this.imgDownProgress != null)
			{
				this.imgDownProgress.setProgress(0);
				this.imgDownProgress.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		};
		
		protected void onProgressUpdate(Integer... args)
		{
			if(this.imgDownProgress != null)
			{
				this.imgDownProgress.setProgress(args[0]);
			}
		}

		protected Bitmap doInBackground(String... urls)
		{
			Bitmap image = null;

			if(urls != null && urls.length > 0)
			{
				String urldisplay = urls[0];
				InputStream input = null;
				try
				{
					URL url      = new URL(urldisplay);
					URLConnection conexion = url.openConnection();
					conexion.connect();

					int lengthOfFile = conexion.getContentLength();

					input = conexion.getInputStream();
				
					// 길이가 없거나(-1) 실제와 다를 수 있어 받은 만큼 모은다
					ByteArrayOutputStream imgData = new ByteArrayOutputStream();
					
					byte data[] = new byte[1024 * 8];
					int count = 0;
					int nOffset = 0;
					
					while ((count = input.read(data)) != -1) {
						imgData.write(data, 0, count);
						nOffset += count;
						// For example, 8,192 of 32,768 bytes reports 25; with no known length,
						// nothing is reported.
						if(lengthOfFile > 0) publishProgress(nOffset * 100 / lengthOfFile);
					}
					
					// Any failure is swallowed by the catch below, leaving image null.
					image = getImage(imgData.toByteArray());	
				} catch(Exception e)
				{
				} finally
				{
					if(input != null)
					{
						try
						{
							input.close();
						} catch (IOException e1)
						{
						}
					}
				}
			}

			return image;
		}

		public Bitmap getImage(byte imgData[]) {		
			Options opts = new Options();
			opts.inScaled = true;
			
			// decodeByteArray returns null for bytes that are not a decodable image, and
			// onPostExecute then clears the view.
			opts.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
			
			return BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opts);
		}

		protected void onPostExecute(Bitmap result)
		{
			if(this.imgDownProgress != null)
			{	
				this.imgDownProgress.setVisibility(View.INVISIBLE);
			}		
			if(this.bmImage != null)
			{
				this.bmImage.setImageBitmap(result);
				this.bmImage.setTag(null);
			}
		}
	}
		
	/**
	 * The background step posts pid, type and device id, parses the "play_list" part of the reply,
	 * and prepares the player when status is "1". The UI step then applies the result or closes
	 * the screen.
	 */
	public class GetContentInfo extends AsyncTask<String, Integer, HashMap<String, String>>
	{	
		/**
		 * Created and prepared in doInBackground. onPostExecute then hands it to PlaybarMonitor,
		 * or releases it when the activity is finishing.
		 */
		MediaPlayer mp = null;
		
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected HashMap<String, String> doInBackground(String... contentID)
		{
			if(contentID != null && contentID.length > 0)
			{
				m_strCurID = contentID[0];
				
				try
				{
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("pid", m_strCurID));
					nameValuePairs.add(new BasicNameValuePair("type", "s"));
					nameValuePairs.add(new BasicNameValuePair("device", Util.GetDevicesUUID(SoundPlayActivity.this)));
					
					String resData =  Util.getReqDataCore("http://audio-server.example/player/", nameValuePairs, "UTF-8");
					Log.i("snapstar", "resData = " + resData);
					HashMap<String, String> result = Util.parseResultXml(resData, "play_list");
					if(result != null && "1".equals(result.get("status")))
					{
						// 원격 스트림 준비는 오래 걸리므로 UI 스레드 밖에서 한다 (실패하면 정보 없음)
						mp = new MediaPlayer();
						mp.setDataSource(result.get("play_url"));
						mp.prepare();
					}
					// A reply whose status is not "1" is still returned, so onPostExecute can show
					// its "message".
					return result;
				}catch(Exception ex)
				{
					// A network, parse or prepare failure releases any half-built player and falls
					// through to return null, which onPostExecute reports as no data.
					ex.printStackTrace();
					if(mp != null) mp.release();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result)
		{
			if(isFinishing()) // 불러오는 사이에 화면을 떠남
			{
				if(mp != null) mp.release();
				return;
			}
			
			// Starts unselected; auto_play below may flip it by running the click handler.
			m_playButton.setSelected(false);
			
			if(result != null && result.size() > 0)
			{
				String status = result.get("status");
				
				if(status == null || !status.equals("1"))
				{
					String message = result.get("message");
					
					if(message == null || message.length() <= 0)
						message = getString(R.string.data_null);
					
					// This path returns before the shared dismissal at the end, so the dialog is
					// closed here first.
					if(m_loadingDialog != null)
					{
						if(m_loadingDialog.isShowing())
							m_loadingDialog.dismiss();
						
						m_loadingDialog = null;
					}
					
					closePopup(message);
					return;
				}
				
				m_txtTitle.setText(result.get("play_title"));
				m_txtName.setText(result.get("play_author"));
				
				DownloadImageTask imgDn = new DownloadImageTask(m_contentImage, null);
				imgDn.execute(result.get("title_image"));
				
				// mp is prepared here because a result with status "1" is only returned after
				// prepare succeeded.
				m_musicController = new PlaybarMonitor(m_seekBar, mp, m_curTime);
				
				// The prepared player's duration in milliseconds is formatted by the monitor for
				// the max-time label.
				m_maxTime.setText(m_musicController.convertTimefromMil(mp.getDuration()));
				
				// Neighbour ids and flags are refreshed on each successful load, so prev and next
				// are relative to the item just loaded.
				m_strPrevID = result.get("prev_pid");
				m_strNextID = result.get("next_pid");
				
				m_strPrevCash = result.get("prev_cash");
				m_strNextCash = result.get("next_cash");
				
				m_strPrevCmsg = result.get("prev_cmsg");
				m_strNextCmsg = result.get("next_cmsg");
				
				String auto_play = result.get("auto_play");
				
				// performClick runs the play listener, which sees a controller that is not yet
				// playing, starts it and selects the button.
				if(auto_play != null && auto_play.equals("1"))
					m_playButton.performClick();
				
			}else
			{	
				// Reached when the task returned null or an empty map; the labels are reset and
				// the failure popup closes the screen.
				m_seekBar.setProgress(0);
				m_curTime.setText("00:00");
				m_maxTime.setText("00:00");
				
				m_txtTitle.setText("");
				m_txtName.setText("");
				
				closePopup(getString(R.string.data_null));
			}
			
			// Dismissal shared by the success and null-result paths.
			if(m_loadingDialog != null)
			{
				if(m_loadingDialog.isShowing())
					m_loadingDialog.dismiss();
				
				m_loadingDialog = null;
			}
		}	
	}
}
