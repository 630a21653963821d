/*
 * Records a video of up to 80 seconds into a timestamped MP4 in the public DCIM folder and
 * previews it on a loop. It then uploads the file by FTP on a worker thread and reports the remote
 * path to the server. A non-null videoFile marks that a recording exists or is under way, and
 * countdownSeconds counts down through 90002 tick messages. Upload progress (90001), upload
 * failure (90003) and the server's reply (64) all arrive in onResponse, which updates the progress
 * dialog, offers a retry or finishes with RESULT_OK. Cancelling deletes the file and returns to
 * the live camera.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.UrlParser;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.FtpResult;
import com.belvivo.dataschool.utils.FtpUploader;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.wonderkiln.camerakit.CameraView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TakeVideoActivity extends CommonActivity {
    private static final String TAG = TakeVideoActivity.class.getSimpleName();
    /**
     * Seconds left of the 80-second limit. It is volatile because the upload thread reads it to
     * work out the length it reports.
     */
    private volatile int countdownSeconds = 0;
    private CameraView cameraView = null;
    private TextView countdownText = null;
    /**
     * Null until a recording starts, and null again after cancel. startRecording, onCountdownTick,
     * onPause and onResume branch on it, and the upload thread reads it.
     */
    private volatile File videoFile = null;
    private ImageView switchCameraButton = null;
    private ImageView checkButton = null;
    private ImageView cancelButton = null;
    private View takeButtonContainer = null;
    private VideoView videoView = null;
    /**
     * The confirm dialog currently shown. Its continue handler clears this field before calling
     * startUpload, so a second click on the same dialog does nothing.
     */
    private Dialog dialog = null;
    /**
     * Parsed from the "url" intent extra. It supplies the Module parameter, the video path and the
     * params passed to uploadVideo.
     */
    private UrlParser uploadTarget;
    private volatile ProgressDialog progressDialog = null;

    /**
     * Stops the preview, where a failure is only logged, and shows a non-cancelable progress
     * dialog with a maximum of 100. It then runs the FTP upload off the main thread, handing
     * messageHandler to the uploader.
     */
    private void startUpload() {
        try {
            videoView.stopPlayback();
        } catch (Exception exception) {
            Logger.logErrorMessage(TAG, "mVideoView.stopPlayback(), " + exception.toString());
        }
        //准备进度条的显示
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.upload_video_hint));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                FtpUploader uploader = new FtpUploader(TakeVideoActivity.this, messageHandler);
                try {
                    //连接并登录FTP服务器
                    uploader.connectAndLogin(System.getProperty("dataschool.ftp.host", "203.0.113.10"), Integer.getInteger("dataschool.ftp.port", 21), "ftp_user", "FTP_PASSWORD");
                    //上传
                    String format = "yyyyMMddHHmmss";
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    String now = sdf.format(Calendar.getInstance().getTime());
                    // The remote path is module/fixed app segment/user id/yyyyMMddHHmmss.mp4. The
                    // module is the URL's Module parameter, or "Temp" when the URL has none.
                    String moduleName;
                    if (uploadTarget.hasModule())
                        moduleName = uploadTarget.getParams().get("Module");
                    else
                        moduleName = "Temp";
                    String videoRemotePath = String.format("%s/%s/%s/%s", moduleName,
                            "YOUR_APP_GUID", AppStorage.getUserInfo(TakeVideoActivity.this).getUserId(),
                             now+".mp4");
                    FtpResult fileUploadResult = uploader.uploadFile(videoFile.getAbsolutePath(), videoRemotePath);
                    // Resumed and new-file uploads both count as success. The reported length is
                    // 80 - countdownSeconds: stopping with 50 seconds left reports "30", and
                    // letting the countdown run out reports "80". Any other result sends 90003.
                    if (fileUploadResult == FtpResult.Upload_From_Break_Success || fileUploadResult == FtpResult.Upload_New_File_Success) {
                        //通知服务器
                        new ApiClient(TakeVideoActivity.this).uploadVideo(messageHandler,
                                64, ++requestCount,
                                uploadTarget.getVideoPath(), videoRemotePath, String.valueOf(80-countdownSeconds),
                                uploadTarget.getParams());
                    } else {
                        messageHandler.sendEmptyMessage(90003);
                    }
                } catch (IOException ex) {
                    // A connection or transfer IOException also ends in 90003, so the user gets
                    // the retry dialog.
                    System.out.println("连接FTP出错：" + ex.getMessage());
                    messageHandler.sendEmptyMessage(90003);
                } finally {
                    // Disconnects whatever the outcome. Errors while disconnecting are ignored, so
                    // they cannot replace the result already sent.
                    if (uploader != null) {
                        try {
                            uploader.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }).start();
    }

    private void startRecording() {
        // A tap while already recording stops the recording and shows the preview instead of
        // starting another file.
        if (videoFile != null) {
            showPreview();
            return;
        }
        // The camera switch stays hidden for the whole recording and returns only on cancel.
        switchCameraButton.setVisibility(View.GONE);
        cameraView.setVideoQuality(0);
        //开始录像，先开始倒数
        String standardVideoFormat = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(standardVideoFormat);
        String now = sdf.format(Calendar.getInstance().getTime());
        //保存到公共目录
        String videoPathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + now + ".mp4";
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if(!file.exists()){
            file.mkdirs();
        }
        videoFile = new File(videoPathName);
        cameraView.captureVideo(videoFile);
        // Starts at 80 and schedules the first tick one second later; each tick then posts the
        // next one.
        countdownSeconds = 80;
        countdownText.setText(String.valueOf(countdownSeconds));
        messageHandler.sendEmptyMessageDelayed(90002, 1000L);
    }

    private void showPreview() {
        // Removes any queued tick first, so that a pending 90002 cannot run after recording has
        // stopped.
        messageHandler.removeMessages(90002);
        //停止录像
        cameraView.stopVideo();
        countdownText.setText("");
        //停止相机
        cameraView.stop();
        cameraView.setVisibility(View.GONE);
        takeButtonContainer.setVisibility(View.GONE);
        checkButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        // Plays the recorded file from its path and loops it once the player is prepared.
        videoView.setVideoURI(Uri.parse(videoFile.getAbsolutePath()));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    private void onCountdownTick() {
        // A tick that arrives after cancel, when videoFile is null, is ignored.
        if (videoFile == null) {
            return;
        }
        countdownSeconds--;
        // Ticks are re-posted while the count is above 0; when it reaches 0, recording ends
        // and the count stays 0.
        if (countdownSeconds > 0)
            messageHandler.sendEmptyMessageDelayed(90002, 1000L);
        // Example: at 1 the decrement gives 0, so no further tick is posted, "0" is shown and
        // showPreview stops the recording. A value below 0 would show empty text and be reset to
        // 0.
        String s = "";
        if (countdownSeconds >= 0)
            s = String.valueOf(countdownSeconds);
        countdownText.setText(s);
        if (countdownSeconds <= 0) {
            countdownSeconds = 0;
            showPreview();
        }
    }

    private void layoutViews() {
        View decorView = findViewById(android.R.id.content);
        setViewLayout(720, decorView, R.id.take_btn_container, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0);
        setViewLayout(720, decorView, R.id.take_btn, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0);
        ImageHelper.setTextSizeAndText(720, decorView, R.id.countdown_textView, 34, null);
        setViewLayout(720, decorView, R.id.check_btn, 110, 110, 40, 0, 0, 0, 0, 0, 0, 0);
        setViewLayout(720, decorView, R.id.cancel_btn, 110, 110, 0, 0, 40, 0, 0, 0, 0, 0);
        setViewLayout(720, decorView, R.id.camera_switch_btn, 110, 110, 0, 30, 30, 0, 0, 0, 0, 0);
    }

    /**
     * Picks the unit as floor(log base 1024 of size) and shows at most one decimal. Example:
     * 1572864 bytes gives a log of about 2.06, so group 2, and 1572864 / 1048576 = 1.5 returns
     * "1.5 MB". Zero or negative sizes return "0".
     */
    public String formatFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    @Override
    public void onResponse(Message msg, ServerResponse response) {
        // Exceptions from any case are logged and swallowed, so they do not propagate out of the
        // handler.
        try {
            switch (msg.what) {
                case 90002:
                    onCountdownTick();
                    break;
                // Upload failure: closes the progress dialog and offers a retry whose continue
                // button runs startUpload again.
                case 90003:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    dialog = showConfirmDialog(getString(R.string.upload_video_error_hint), getString(R.string.continue_hint), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                                startUpload();
                            }
                        }
                    }, null);
                    break;
                // Upload progress: arg1 is set as the bar's value against the maximum of 100.
                case 90001:
                    if (progressDialog != null) {
                        progressDialog.setProgress(msg.arg1);
                    }
                    break;
                case 64:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Any error code other than 10000 shows the server's message and keeps the
                    // activity open. Code 10000 shows a success toast and finishes with RESULT_OK.
                    if (response.getErrorCode() != 10000) {
                        showMessageDialog(response.getErrorMessage());
                        break;
                    }
                    Toast.makeText(this,getString(R.string.submit_success),Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        } catch (Exception ex) {
            Logger.logErrorMessage(TAG, ex.toString());
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_btn_container:
                try {
                    startRecording();
                } catch (Exception ex) {
                    Logger.logErrorMessage(TAG, "captureVideo, " + ex.toString());
                    ex.printStackTrace();
                }
                break;
            case R.id.check_btn:
                //上传视频
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                boolean connected = false;
                if (info != null) {
                    connected = info.isConnectedOrConnecting();
                }
                if (!connected) {
                    showMessageDialog(getString(R.string.disconnect_hint));
                } else {
                    if (info.getType() != ConnectivityManager.TYPE_WIFI) {
                        dialog = showConfirmDialog(getString(R.string.data_connection_cost_hint) + formatFileSize(videoFile.length()), getString(R.string.continue_hint), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                    startUpload();
                                }
                            }
                        }, null);
                    } else {
                        //wifi连接
                        startUpload();
                    }
                }
                break;
            case R.id.cancel_btn:
                //取消，重新录制
                videoView.stopPlayback();
                videoView.setVisibility(View.GONE);
                videoFile.delete();
                videoFile = null;
                cameraView.setVisibility(View.VISIBLE);
                cameraView.start();
                checkButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                switchCameraButton.setVisibility(View.VISIBLE);
                takeButtonContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.camera_switch_btn:
                // switch camera facing
                if (cameraView.getFacing() == 0) {
                    cameraView.setFacing(1);
                } else {
                    cameraView.setFacing(0);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_take_video);
        uploadTarget = new UrlParser(getIntent().getStringExtra("url"));
        videoView = (VideoView) findViewById(R.id.video);
        switchCameraButton = (ImageView) findViewById(R.id.camera_switch_btn);
        switchCameraButton.setOnClickListener(this);
        checkButton = (ImageView) findViewById(R.id.check_btn);
        checkButton.setOnClickListener(this);
        cancelButton = (ImageView) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        countdownText = (TextView) findViewById(R.id.countdown_textView);
        cameraView = (CameraView) findViewById(R.id.camera);
        takeButtonContainer = findViewById(R.id.take_btn_container);
        takeButtonContainer.setOnClickListener(this);
        // Missing permissions only bring up the dialog; setup carries on either way.
        if (!hasAllPermissions()) {
            getPermissionDialog().show();
        }
        layoutViews();
    }

    @Override
    protected void onPause() {
        try {
            // Leaving mid-recording stops the recording and switches to preview; otherwise only
            // the camera is stopped. Errors are printed so that super.onPause still runs.
            if (videoFile != null && cameraView.getVisibility() == View.VISIBLE) showPreview();
            else cameraView.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera only when no video exists, so a preview survives a pause and resume.
        if (videoFile == null) cameraView.start();
    }
}
