/*
 * Runs camera preview frames through one ZXing MultiFormatReader on the looper thread this handler
 * is bound to, and posts the outcome to the fragment's capture handler. A decode message carries
 * the frame bytes, with width in arg1 and height in arg2. The camera manager turns the frame into
 * a luminance source, which is binarized and decoded. The handler then sends back either
 * decode_succeeded with a JPEG thumbnail, or decode_failed. A quit message stops the looper and
 * makes the handler ignore anything that still arrives.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Decodes camera preview frames and reports the result to the capture handler.
 */
final class DecodeHandler extends Handler {

    private static final String logTag = DecodeHandler.class.getSimpleName();

    /**
     * Both hold a scan fragment. activity is consulted first, and fragment is used only when
     * activity is null, both for the camera manager and for the reply handler.
     */
    private final BaseScanFragment activity;
    private final BaseScanFragment fragment;

    /**
     * Created once with the constructor's hints and reused for every frame.
     */
    private final MultiFormatReader reader;
    /**
     * Cleared by the quit message and never set again, so this handler serves a single looper
     * lifetime.
     */
    private boolean running = true;

    DecodeHandler(BaseScanFragment activity, BaseScanFragment fragment, Map<DecodeHintType, Object> hints) {
        reader = new MultiFormatReader();
        reader.setHints(hints);

        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message message) {
        // 正在退出时立刻返回
        if (!running) {
            return;
        }
    	
        switch (message.what) {
            case R.id.decode:
                decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case R.id.quit:
                running = false;
                // myLooper is the looper dispatching this message, so this ends the decode
                // thread's loop.
                Looper.myLooper().quit();
                break;
        }
    }

    /**
     * Decode the data within the viewfinder rectangle, and time how long it took. For efficiency,
     * reuse the same reader objects from one decode to the next.
     *
     * @param data   The YUVdata.
     * @param width  The width of the preview frame.
     * @param height The height of the preview frame.
     */
    private void decodeFrame(byte[] data, int width, int height) {
        long start = System.currentTimeMillis();
        // Stays null when no source could be built or the reader throws, and both cases lead to
        // decode_failed.
        Result rawResult = null;
        PlanarYUVLuminanceSource source;
        if (activity != null) {
        	source = activity.getCameraManager().buildLuminanceSource(data, width, height);
		} else {
			source = fragment.getCameraManager().buildLuminanceSource(data, width, height);
		}
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
            } finally {
                // Resetting in finally clears the reader's state whether decoding succeeded or
                // threw, so the next frame starts fresh.
                reader.reset();
            }
        }

        Handler handler;
        if (activity != null) {
            handler = activity.getHandler();
        } else {
            handler = fragment.getHandler();
        }

        if (rawResult != null) {
            long end = System.currentTimeMillis();
            Logger.logWarn(logTag, "Found barcode in " + (end - start) + " ms");

            // When the fragment has no capture handler, for example after onPause set it to null,
            // the result is dropped.
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
                Bundle bundle = new Bundle();
                // source is non-null here, because a result can only come from a built source.
                attachThumbnail(source, bundle);
                message.setData(bundle);
                message.sendToTarget();
            }
        } else {
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }

    /**
     * Renders the source's thumbnail to ARGB pixels and stores it under barcode_bitmap as a
     * quality-50 JPEG. It also stores the ratio of thumbnail width to source width under
     * barcode_scaled_factor: a 300-pixel thumbnail of a 600-pixel source gives 0.5.
     */
    private static void attachThumbnail(PlanarYUVLuminanceSource source, Bundle bundle) {
        int[] thumbnailPixels = source.renderThumbnail();
        int thumbnailWidth = source.getThumbnailWidth();
        Bitmap bitmap = Bitmap.createBitmap(thumbnailPixels, 0, thumbnailWidth, thumbnailWidth, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        bundle.putByteArray("barcode_bitmap", out.toByteArray());
        bundle.putFloat("barcode_scaled_factor", (float) thumbnailWidth / source.getWidth());
    }
}
