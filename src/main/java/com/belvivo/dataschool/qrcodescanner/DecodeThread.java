package com.belvivo.dataschool.qrcodescanner;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs a DecodeHandler on its own looper, so frames are decoded off the main thread.
 */
final class DecodeThread extends Thread {

    private final BaseScanFragment fragment;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    /**
     * Null formats leave the reader free to try every format it knows.
     */
    DecodeThread(BaseScanFragment fragment, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints, String characterSet) {
        this.fragment = fragment;
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // Put after baseHints, so explicit formats and a character set replace the same keys from
        // baseHints.
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    /**
     * Waits until run() has created the handler.
     */
    Handler getHandler() {
        try {
            // If the wait is interrupted, the handler is returned as it stands and may still be
            // null.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(null, fragment, hints);
        // This counts down only after the handler is assigned, so a caller released by the latch
        // sees it set.
        handlerInitLatch.countDown();
        // This blocks until quit stops the looper, and the thread then ends.
        Looper.loop();
    }
}
