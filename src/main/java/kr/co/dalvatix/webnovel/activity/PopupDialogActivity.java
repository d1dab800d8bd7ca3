/*
 * Shows a banner popup built from a string map passed in the launching intent under "bannerData":
 * a title, a day count, and either a downloaded image or scrollable text. Tapping the content
 * returns the map's "url" to the caller as RESULT_OK and closes the popup. One close button first
 * stores a deadline in private preferences when the check toggle is selected. The other close
 * button simply closes. The nested task fetches the image off the UI thread, decodes it scaled to
 * the screen density and sets it on the content view.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrodex.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class PopupDialogActivity extends Activity
{

	// one day in milliseconds
	final int BANNER_DAY_POINT = 60 * 60 * 1000 * 24;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The no-title feature has to be requested before setContentView below; requesting it
		// after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.dialog_ad);

		// When the extra is absent, item is null and none of the texts or listeners below are set,
		// so even the close buttons do nothing.
		@SuppressWarnings("unchecked")
		final HashMap<String, String> item = (HashMap<String, String>) getIntent().getSerializableExtra("bannerData");
		if(item != null)
		{		
			final ImageButton btnCheck = (ImageButton)this.findViewById(R.id.btnCheck);
			btnCheck.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The selected state is only a flag, and the B close button reads it to decide
					// whether to save the deadline.
					v.setSelected(!v.isSelected());
				}
			});
			
			final Button closeBtnb = (Button)this.findViewById(R.id.closeBtnB);
			closeBtnb.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(btnCheck.isSelected())
					{
						String day = item.get("day");
						String id = item.get("id");
						int maxDay = 0;
						try{
							maxDay = Integer.parseInt(day);
						}catch(Exception ex){}
						// Casting to long before multiplying keeps large day counts from
						// overflowing int. For example, "3" gives now + 3 × 86,400,000 = now +
						// 259,200,000 ms. A missing or non-numeric "day" leaves maxDay at 0, so
						// the deadline equals the current time.
						long nLimitTime = System.currentTimeMillis() + (long)maxDay * BANNER_DAY_POINT;
						
						SharedPreferences pref = getSharedPreferences("ErovelPref", MODE_PRIVATE);
						Editor editor = pref.edit();		
						// The deadline is keyed per banner as "bannerID_" plus the id, so a null
						// id yields the key "bannerID_null"; commit writes it before finish runs.
						editor.putLong("bannerID_"+id, nLimitTime);
						editor.commit();
					}
					finish();
				}
			});
			
			
			final RelativeLayout closeBtnX = (RelativeLayout)this.findViewById(R.id.closeBtnX);
			closeBtnX.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Closes without saving anything and without setting a result, so the caller
					// receives RESULT_CANCELED.
					finish();			
				}
			});		
		
			
			final String targetUrl = item.get("url");
			final ImageView btnContent = (ImageView)this.findViewById(R.id.btnContent);
			final TextView tv_Content = (TextView)this.findViewById(R.id.txtContent);
			
			if(targetUrl != null && targetUrl.length() > 0)
			{
				btnContent.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent rtnData = new Intent();
						rtnData.putExtra("targetUrl", targetUrl);
						
						// The url reaches the caller only through this result intent, so the
						// caller must have started this activity for a result.
						setResult(RESULT_OK, rtnData);
						finish();			
					}
				});		
				
			
			}
			
			TextView txtTitle = (TextView)this.findViewById(R.id.txtTitle);
			txtTitle.setText(item.get("item_text"));

			TextView txtViewDay = (TextView)this.findViewById(R.id.txtViewDay);
			txtViewDay.setText(item.get("day"));
			
			final String imgUrl = item.get("img_url");
			
			tv_Content.setText(item.get("text"));
			tv_Content.setMovementMethod(new ScrollingMovementMethod());
			
	
			if(imgUrl != null && imgUrl.length() > 0)
			{
				btnContent.setVisibility(View.VISIBLE);
				tv_Content.setVisibility(View.GONE);					
				DownloadImageTask imageDownloader = new DownloadImageTask(btnContent, null);
				imageDownloader.execute(imgUrl);
			}else
			{
				tv_Content.setVisibility(View.VISIBLE);
				btnContent.setVisibility(View.GONE);				
				// Unlike the image branch, the text is clickable even when "url" is null or empty,
				// and it then returns RESULT_OK with that null or empty value.
				tv_Content.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent rtnData = new Intent();
						rtnData.putExtra("targetUrl", targetUrl);
						
						setResult(RESULT_OK, rtnData);
						finish();
					}
				});		
			}
			
		}
	}
	
	/**
	 * Downloads one image URL in the background and puts the decoded bitmap on the given view; the
	 * progress bar is optional and every use of it is null-checked.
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
						// Progress is a percentage of the advertised length; for example, 16,384
						// of 65,536 bytes gives 25. When getContentLength reports no length (-1),
						// nothing is published.
						if(lengthOfFile > 0) publishProgress(nOffset * 100 / lengthOfFile);
					}
					
					// Any failure in connecting, reading or decoding is swallowed by the catch
					// below, leaving image null.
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
			opts.inScaled=true;
			
			// The bytes are decoded as if drawn for 320 dpi and scaled to the device density, so
			// on a 480 dpi screen a 200-pixel-wide image comes out 300 pixels wide.
			opts.inDensity = 320;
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
				// A null result from a failed download clears the view's image instead of keeping
				// an old one.
				this.bmImage.setImageBitmap(result);
				this.bmImage.setTag(null);
			}
		}
	}
}
