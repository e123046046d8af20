package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Stand-in for MaterialCamera's capture screen: there is no camera, so it finishes at once with
 * the file named by the system property inevent.camera.file as its result data (a file:// Uri),
 * or cancelled when the property is not set.
 */
public class CaptureActivity extends Activity {

    private static final String FILE_PROPERTY = "inevent.camera.file";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.length() == 0) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        }
        finish();
    }
}
