/*
 * Plays the notification sound resource on a loop at half volume and stops it after a delay. play
 * releases any earlier player, builds a new one and posts stop to a Handler; stop halts and
 * releases the player and clears mMP, so play and stop share that one field and the next play
 * starts fresh.
 */
package com.mellabex.driverslibrary.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.mellabex.driverslibrary.R;

public class NotificationSound
{
	private Context mContext;
	private MediaPlayer mMP;
	public NotificationSound(Context context)
	{
		this.mContext = context;
	}
	
	public void play(int limit)
	{
		try
		{

			if (mMP != null) { mMP.release(); }
			mMP = MediaPlayer.create(mContext, R.raw.notification);
			mMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mMP.setVolume(.5F, .5f);
			mMP.setLooping(true);
			mMP.start();
		}
		catch (IllegalStateException isx)
		{
			new SystemReport(isx, "OrderNotificationActivity", SystemReport.WARNING);
			AppLogging.logGeneralException(mContext.getClass(), isx);
		}
		// Handler() binds to the calling thread's looper, so play must run on a thread that has
		// one, such as the main thread.
		Handler mHandler = new Handler();
		Runnable task = new Runnable()
		{
			@Override
			public void run()
		    {
				stop();
		    }
	    };
	    // limit is in seconds; without a usable limit, stop after one play length
	    if (limit != 0 && limit <= mMP.getDuration())
	    {
	    	// For example, a limit of 3 posts stop after 3000 ms.
	    	mHandler.postDelayed(task, limit * 1000);
	    }
	    else
	    {
	    	mHandler.postDelayed(task, mMP.getDuration());
	    }
	}
	
	public void stop()
	{
		try 
		{
			if (mMP != null && mMP.isPlaying())
			{
				mMP.stop(); 
			}
			// A looping player never completes, so it is released here.
			if (mMP != null)
			{
				mMP.release();
				mMP = null;
			}
		} 
		catch (Exception x) 
		{
			AppLogging.logDialogException(mContext.getClass(), x);
		}
	}
}
