package com.dranobex.android.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one sound once, from a raw resource or from a file in the app's files, then frees it.
 */
public class Sound
{
	private MediaPlayer player;

	public void initializeSound(Context context, String fileResource) throws SoundException
	{
		player = new MediaPlayer();
		try
		{
			player.setDataSource(context.getFileStreamPath(fileResource).getPath());
			player.prepare();
		}
		catch (Exception e)
		{
			player.release();
			throw new SoundException(fileResource + ": " + e.getMessage());
		}
	}

	public void initializeSound(Context context, int rawResId) throws SoundException
	{
		player = MediaPlayer.create(context, rawResId);
		if (player == null)
			throw new SoundException("Cannot play resource " + rawResId);
	}

	public void start()
	{
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});
		player.start();
	}
}
