/*
 * Holds one image download from its address to a Task result. The order of use is create, then
 * start, with getTask read at any time and close to stop the work. create checks the address;
 * start submits the work and keeps its Future, which close later cancels. The work completes the
 * shared TaskCompletionSource with either the Bitmap or the exception it hit, so anyone listening
 * on getTask sees a single outcome.
 */
package com.zenbevio.neo.firebase.message.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Downloads and decodes one notification image on the executor it is started on. Any failure,
 * including an error status or data that is no image, fails the task.
 */
public class ImageDownload {
    /**
     * Used for both connecting and reading, so a server that stalls fails the task after about 5 s
     * at either stage.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final URL url;
    private final TaskCompletionSource<Bitmap> taskCompletionSource = new TaskCompletionSource<>();
    /**
     * Volatile because start sets it and close may read it on another thread; it stays null until
     * start runs.
     */
    private volatile Future<?> future;

    private ImageDownload(URL url) {
        this.url = url;
    }

    /**
     * Returns null when the url is empty or malformed, so there is nothing to download.
     */
    public static ImageDownload create(String imageUrl) {
        // TextUtils.isEmpty is true for null as well as "", so a null url also gives null; callers
        // must check before calling start.
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        try {
            return new ImageDownload(new URL(imageUrl));
        } catch (IOException e) {
            Log.w(HttpClient.TAG, "Not downloading image, bad URL: " + imageUrl);
            return null;
        }
    }

    public void start(ExecutorService executor) {
        future = executor.submit(() -> {
            try {
                // The task is completed once from the executor thread, with the bitmap on success
                // or with whatever exception download or the decoder threw.
                taskCompletionSource.setResult(download());
            } catch (Exception e) {
                taskCompletionSource.setException(e);
            }
        });
    }

    public Task<Bitmap> getTask() {
        return taskCompletionSource.getTask();
    }

    private Bitmap download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // A status of 400 or more, such as 404 for a missing file, becomes an IOException, so
            // the body of an error page is never handed to the decoder.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("ResponseCode: " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for bytes that are not an image, and that null is turned
                // into an IOException below.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Failed to decode image from " + url);
                }
                return bitmap;
            }
        } finally {
            // Runs whether the decode succeeded or threw, so the connection is released in every
            // case.
            connection.disconnect();
        }
    }

    public void close() {
        if (future != null) {
            // cancel(true) interrupts work that is running and stops work that has not begun; if
            // start was never called, nothing is done.
            future.cancel(true);
        }
    }
}
