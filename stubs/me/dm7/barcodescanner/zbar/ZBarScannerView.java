package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the barcodescanner library's ZBarScannerView (me.dm7.barcodescanner 1.8.x), whose
 * camera and native zbar decoder can't run here. The "camera" sees one code: the text of the
 * system property inevent.scanner.code. Each startCamera() hands that text once to the result
 * handler on the main looper. With the property unset nothing is ever scanned.
 */
public class ZBarScannerView extends FrameLayout {

    private static final String CODE_PROPERTY = "inevent.scanner.code";

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;
    private String mCode = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            mResultHandler.handleResult(new Result(mCode));
        }
    };

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        mHandler.removeCallbacks(mScan);
        mCode = System.getProperty(CODE_PROPERTY);
        if (mCode != null) {
            mHandler.post(mScan);
        }
    }

    public void stopCamera() {
        mHandler.removeCallbacks(mScan);
    }

    /**
     * Scanning goes on with this handler; the code already read is not read again.
     */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }
}
