/*
 * Shows a centered, non-interactive popup while a voice clip records; the caller swaps its icon
 * and title as the gesture changes. show() inflates and sizes the layout, and dismiss() closes it
 * and drops the view references. setTitle, setIcon and onRecordInfo check the held views for null,
 * so they only act between those two calls.
 */
package com.belvivo.dataschool.voiceinput;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivo.dataschool.utils.AudioRecorder;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class RecordToast implements AudioRecorder.RecordListener{

	private PopupWindow popup;
	private TextView title;
	
	private ImageView icon;
	public RecordToast() {
		
	}
	
	/**
	 * Clearing the references after closing turns later setTitle, setIcon and onRecordInfo calls
	 * into no-ops until show() runs again. Calling this with no popup open does nothing harmful.
	 */
	public void dismiss() {
		if(popup != null) {
			popup.dismiss();
		}
		
		popup = null;
		icon = null;
		title = null;
	}

	@Override
	public void onRecordInfo(int recordStatus) {
		if(icon != null) { 
			icon.setVisibility(View.VISIBLE);
		}
	}
	
	public void show(View root,Context context) {
		
		final View view = LayoutInflater.from(context).inflate(R.layout.voice_input_rec_toast, null);
		
		//set container layout
		RelativeLayout container = (RelativeLayout)view.findViewById(R.id.voice_input_rec_container);
		// The container and the popup window get the same scaleToWidth(…, 280, 720) size, so the
		// inflated content fills the popup exactly.
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ImageHelper.scaleToWidth(context.getResources(), 280, 720),
				ImageHelper.scaleToWidth(context.getResources(), 280, 720)));
		
		//set icon layout
		icon = (ImageView)view.findViewById(R.id.voice_input_rec_icon);
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) icon.getLayoutParams();
		layout.width = ImageHelper.scaleToWidth(context.getResources(), 96, 720);
		layout.height = layout.width;
		icon.setLayoutParams(layout);
		//set text title
		title = (TextView)view.findViewById(R.id.voice_input_title_textView);	
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,ImageHelper.scaleToWidth(context.getResources(), 30, 720));
		
		popup = new PopupWindow(view, 
				ImageHelper.scaleToWidth(context.getResources(), 280, 720),
				ImageHelper.scaleToWidth(context.getResources(), 280, 720),
				true);
		
		// The constructor passes focusable true, but these calls leave the popup neither focusable
		// nor touchable. Touch events therefore keep reaching the button under the finger, and the
		// press-and-slide gesture is not interrupted.
		popup.setFocusable(false);
		popup.setTouchable(false);
		popup.setOutsideTouchable(false);
		
		popup.setAnimationStyle(android.R.style.Animation_Dialog);
		popup.showAtLocation(root, Gravity.CENTER, 0, 0);		
	}
	
	public void setTitle(String text) {
		if(title != null) {
			title.setText(text);
		}
	}
	
	public void setIcon(int resid) {
		if(icon != null) {
			icon.setImageResource(resid);
		}
	}
}
