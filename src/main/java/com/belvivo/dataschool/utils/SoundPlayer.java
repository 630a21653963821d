/*
 * Keeps one MediaPlayer for the whole process. It plays the file path stored in a view's tag and
 * marks that view selected while it plays. Playing the same selected view again stops playback and
 * deselects the view. Playing a different view deselects the previous one, which is held only
 * weakly.
 */
package com.belvivo.dataschool.utils;

import android.media.MediaPlayer;
import android.view.View;

import java.lang.ref.WeakReference;

public class SoundPlayer {

	private static final String TAG = SoundPlayer.class.getSimpleName();
	private WeakReference<View> selectedView;

	private MediaPlayer player;

	private static SoundPlayer instance = null;

	public static SoundPlayer getInstance() {
		if (instance == null)
			instance = new SoundPlayer();
		return instance;
	}

	public synchronized void play(final View view) {
		Logger.logWarn(TAG, "start");
		if (player == null) {
			player = new MediaPlayer();
		}

		if (selectedView != null) {
			View selected = selectedView.get();
			if (selected != null) {
				if (selected == view && selected.isSelected()) {
					// stop clears selectedView, so the next play on this view starts playback
					// again.
					stop();
					selected.setSelected(false);
					return;
				}
				selected.setSelected(false);
			}
		}

		selectedView = new WeakReference<View>(view);
		view.setSelected(true);

		final String fileName = (String) view.getTag();
		Logger.logWarn(TAG, "fileName = "+ fileName);
		try {
			// reset returns the player to idle, so setDataSource is allowed whatever state the
			// last playback left it in.
			player.reset();
			player.setDataSource(fileName);
			player.prepare();
			player.start();

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					if (selectedView != null) {
						View selected = selectedView.get();
						if (selected != null) {
							selected.setSelected(false);

						}
					}

				}
			});
		} catch (Exception e) {
			Logger.logErrorMessage("SoundPlayer", e.getMessage());
			view.setSelected(false);
		}
	}

	public synchronized void stop() {
		Logger.logWarn(TAG, "start");
		if (null != player) {
			player.stop();
			selectedView = null;
		}
	}
}
