/*
 * Hold-to-talk voice input: a button's own touch events drive an AudioRecorder and a RecordToast,
 * and the finished clip goes to a CommonFragment. Pressing creates a VoiceRecordResult and starts
 * recording. Moving switches the toast between send and cancel hints by vertical position.
 * Releasing delivers, rejects or discards the clip, then resets. The recordInfo field marks a
 * recording in progress: it is set on press and cleared on every release or cancel.
 */
package com.belvivo.dataschool.voiceinput;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.utils.AudioRecorder;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VoiceInputView extends RelativeLayout implements View.OnTouchListener{

	private static final String TAG = VoiceInputView.class.getSimpleName();
	
	/**
	 * Must be set through setRecordListener before a clip long enough to deliver, because it is
	 * called without a null check.
	 */
	private CommonFragment recordListener;
	private Button speakButton;
	private RecordToast toast;
	private AudioRecorder recorder;
	private VoiceRecordResult recordInfo;
	
	public VoiceInputView(Context context) {
		this(context,null);
	}
	
	public VoiceInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.voice_input_view, this,true);
		speakButton = (Button) findViewById(R.id.mutil_inpit_btn_speak);
		speakButton.setOnTouchListener(this);
		
		speakButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ImageHelper.scaleToWidth(getResources(), 32, 720));
		
	    recorder = new AudioRecorder();    
		toast = new RecordToast();
		
	}

	//按下开始录音，抬起发送，上滑后松开取消
	@SuppressLint({ "ShowToast", "SimpleDateFormat" }) @Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:{
			Log.d(TAG, "MotionEvent.ACTION_MOVE, "+ event.getY());	
			// Y is measured from the button's top, so below -120 means the finger is more than 120
			// pixels above it. The release branch uses the same threshold.
			if(event.getY()<-120){ //toast.setlayout, up and release to cancel
				toast.setIcon(R.drawable.ic_highlight_remove_white_48dp);
				toast.setTitle(v.getResources().getString(R.string.release_to_cancel));
			}else{
				toast.setIcon(R.drawable.fasong);
				toast.setTitle(v.getResources().getString(R.string.up_to_cancel));
			}
			break;
		}
		case MotionEvent.ACTION_DOWN:{
			// The guard keeps a second down event from restarting a recording that is already
			// active.
			if(recordInfo == null){
				speakButton.setText(R.string.release_to_end);
				
				recordInfo = new VoiceRecordResult();
				recordInfo.time = System.currentTimeMillis();
				String fileName = "takecar_voice_"+ 
						new SimpleDateFormat("yyyMMdd_HHmmss").
							format(new Date(recordInfo.time))+".amr";
				recorder.startRecording(fileName);
				// The popup is anchored on this view's parent, which must be a View for the cast
				// to succeed.
				toast.show((View) getParent(),getContext());
			} 
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:{
			//发送
			if(event.getY() >= -120 && null != recordInfo){
				speakButton.setText(R.string.press_to_talk);
				String filePath = recorder.stopRecording();
				
				recordInfo.setFilePath(filePath);
				if(recordInfo.duration < 1){
					Toast.makeText(getContext(), R.string.voices_recode_err, Toast.LENGTH_SHORT).show();
				} else {
					recordListener.onVoiceInput(recordInfo,filePath);
				}
			} else if (null != recordInfo) {
				recorder.stopRecording();
			}
			
			recordInfo = null;
			speakButton.setText(R.string.press_to_talk);
			toast.dismiss();
			
			break;
		}
		}
		// Returning false leaves the event to the Button's own handling. Because the Button is
		// clickable, it keeps receiving the rest of the gesture.
		return false;
	}

	public void setBtnSpeakBackground(int resid) {
		speakButton.setBackgroundResource(resid);
	}

	public void setBtnSpeakFontColor(int color) {
		speakButton.setTextColor(color);
	}

	public void setRecordListener(CommonFragment listener) {
		this.recordListener = listener;
	}

}
