package com.android.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for android-cropimage's CropImage screen: no one crops here, so it copies the source
 * image (the intent's data) unchanged to the output Uri and finishes with RESULT_OK, or cancelled
 * when the copy fails. The wanted size is left to the caller, which scales the result itself.
 */
public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri source = getIntent().getData();
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        try {
            copy(getContentResolver(), source, output);
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static void copy(ContentResolver resolver, Uri source, Uri output) throws IOException {
        // Files are read and written directly (a file's descriptor can't be closed through the resolver here).
        InputStream in = "file".equals(source.getScheme()) ? new FileInputStream(source.getPath()) : resolver.openInputStream(source);
        try {
            OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath()) : resolver.openOutputStream(output);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
