package com.belvivo.dataschool.voiceinput;

import android.media.MediaMetadataRetriever;

/**
 * One voice recording: the time the button was pressed and the recording's length in seconds.
 */
public class VoiceRecordResult {
	public long time;
	public int duration;

	/**
	 * Reads the duration from the recorded file; a file that cannot be read gives 0.
	 */
	public void setFilePath(String filePath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			// The duration is in milliseconds and integer division truncates it, so 2500 ms gives
			// 2 s. A missing value makes parseInt throw, which gives 0.
			duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
			retriever.release();
		} catch (Exception e) {
			duration = 0;
		}
	}
}
