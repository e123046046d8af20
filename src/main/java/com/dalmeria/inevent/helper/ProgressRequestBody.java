/*
 * Builds an OkHttp RequestBody that streams a file and reports upload progress as whole
 * percentages. writeTo copies the file to the sink in 2048-byte chunks. Whenever the percentage
 * changes, it posts a ProgressUpdater to the main looper, so UploadCallbacks.onProgressUpdate runs
 * on the main thread. A final 100 is posted after the last chunk.
 */
package com.dalmeria.inevent.helper;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody {

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public static RequestBody create(
            final UploadCallbacks uploadCallbacks,
            final MediaType contentType, final File content) {
        // Fails fast on a null file, before the body is built.
        if (content == null) throw new NullPointerException("content == null");

        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return content.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long fileLength = content.length();
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                FileInputStream in = new FileInputStream(content);
                long uploaded = 0;

                try {
                    int read;
                    int lastPercentage = -1;
                    Handler handler = new Handler(Looper.getMainLooper());
                    while ((read = in.read(buffer)) != -1) {

                        // The percentage is taken before the chunk just read is added, so the
                        // first post is 0 and the loop never reaches 100 on its own. A 5000-byte
                        // file, for example, posts 0, 40 and 81, then 100 after the loop. An empty
                        // file never enters the loop, so a fileLength of 0 is never divided by.
                        int percentage = (int) ((100 * uploaded) / fileLength);
                        // Posting only when the value changes keeps repeated values off the main
                        // thread.
                        if (lastPercentage != percentage) {
                            handler.post(new ProgressUpdater(percentage));
                            lastPercentage = percentage;
                        }

                        uploaded += read;
                        sink.write(buffer, 0, read);
                    }

                    handler.post(new ProgressUpdater(100));
                } finally {
                    // The stream is closed even when a sink write throws.
                    in.close();
                }
            }

            class ProgressUpdater implements Runnable {
                private int percentage;

                public ProgressUpdater(int percentage) {
                    this.percentage = percentage;
                }

                @Override
                public void run() {
                    uploadCallbacks.onProgressUpdate(percentage);
                }
            }
        };
    }

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);
    }
}
