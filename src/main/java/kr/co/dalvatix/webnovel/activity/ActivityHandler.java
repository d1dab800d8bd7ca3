/*
 * A Runnable that waits half a second, then finishes the given activity, ignoring any exception.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;

public class ActivityHandler implements Runnable {

	private Activity atv;
	public ActivityHandler(Activity atv)
	{
		this.atv = atv;
	}
	
	@Override
	public void run() {

		try
		{
			Thread.sleep(500);
			atv.finish();
		}
		catch (Exception e) {
			
		}
	}
	
}
