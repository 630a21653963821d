package cn.bingoogolapple.qrcode.zbar;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/**
 * Stands in for BGAQRCode's ZBarView (bga-qrcode-zbar is served by no registry here): the ZBar
 * scanner view, a QRCodeView with no camera.
 */
public class ZBarView extends QRCodeView {

    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
