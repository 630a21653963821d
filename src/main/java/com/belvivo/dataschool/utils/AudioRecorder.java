/*
 * Records microphone audio into a file under the app data directory and returns that file's path
 * when recording stops. startRecording sets up and starts a MediaRecorder only when external
 * storage is mounted and no recorder is active. stopRecording tears it down and clears it, so the
 * next start builds a fresh one. Info events from the recorder are passed to an optional
 * RecordListener under a lock on this object.
 */
package com.belvivo.dataschool.utils;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AudioRecorder implements MediaRecorder.OnInfoListener {

	private static final String TAG = AudioRecorder.class.getSimpleName();

	private RecordListener listener;

	private MediaRecorder recorder = null;

	private String filePath;

	private double duration = 0;

	@SuppressLint("InlinedApi")
	public void startRecording(String fileName) {
		// When storage is not mounted nothing happens, and filePath keeps its previous value,
		// which stopRecording then returns.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {

			File dir = new File(AppStorage.getDataDir());
			if (!dir.exists()) {
				dir.mkdirs();
			}

			filePath = AppStorage.getDataDir() + File.separator + fileName;

			// While a recorder exists, a later start only updates filePath and records nothing
			// new.
			if (recorder == null) {
				recorder = new MediaRecorder();

				// MediaRecorder needs the source, then the output format, then the encoder and
				// output file, all set before prepare. The settings here are AMR narrowband, mono,
				// at 8000 Hz.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

				recorder.setAudioChannels(1);
				recorder.setAudioSamplingRate(8000);
				recorder.setOutputFile(filePath);
				recorder.setOnInfoListener(this);

				try {
					recorder.prepare();
					recorder.start();

					duration = 0;
				} catch (IllegalStateException ex) {
					Logger.logErrorMessage(TAG,
							"start(), " + ex.getMessage());
				} catch (IOException ex) {
					Logger.logErrorMessage(TAG,
							"start(), " + ex.getMessage());
				}
			}
		}

	}

	/**
	 * stop and release are tried separately, so a stop that throws still lets release run. The
	 * path is returned whether or not anything was recorded.
	 */
	public String stopRecording() {
		try {
			if (recorder != null)
				recorder.stop();
		} catch (Exception ex) {
			Logger.logErrorMessage(TAG,
					"stop(), " + ex.toString());
		}

		try {
			if (recorder != null)
				recorder.release();
		} catch (Exception ex) {
			Logger.logErrorMessage(TAG,
					"release(), " + ex.toString());
		}
		recorder = null;
		return filePath;
	}

	public interface RecordListener {
		public void onRecordInfo(int recordStatus);
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		synchronized (this) {
			if (listener != null) {
				listener.onRecordInfo(what);
			}
		}

	}
}
