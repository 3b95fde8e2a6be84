/*
 * Sends a form-encoded POST to one fixed URL and returns the reply body as text. post calls
 * request to open a new connection, then writePostParam to send the body, then checks the status
 * and reads the body, unwrapping it with gzip when the server says so. The connection is kept in a
 * field that request sets and the other steps use, so request must run first, and each post call
 * replaces the connection. Redirects are not followed, so a 3xx reply passes the status check.
 */
package com.zenbevio.neo.firebase.message.download;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpClient {
    public static final String TAG = "NeoMsgHttp";

    /**
     * Both timeouts are 30 seconds, in milliseconds.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;
    private static final String CONTENT_LENGTH = "Content-Length";

    private final URL url;
    /**
     * Null until request runs. After that it holds the connection of the latest post.
     */
    private HttpURLConnection mUrlConnection = null;

    public HttpClient(final URL url) {
        this.url = url;
    }

    /**
     * params must not be null, because isEmpty is called on it. Entries with null values are left
     * out of the body.
     */
    public String post(Map<String, Object> params) throws IOException {
        request("POST");
        writePostParam(params);
        // -1 means the reply was not valid HTTP. Codes of 400 and above are errors: their body is
        // never read, and the connection is closed.
        if (mUrlConnection.getResponseCode() == -1 || mUrlConnection.getResponseCode() >= 400) {
            IOException error = new IOException("ResponseCode: " + mUrlConnection.getResponseCode() + ", Message: " + mUrlConnection.getResponseMessage());
            mUrlConnection.disconnect();
            throw error;
        }

        // getContentEncoding may be null. Calling equalsIgnoreCase on the literal then gives
        // false, and the body is read as sent.
        if ("gzip".equalsIgnoreCase(mUrlConnection.getContentEncoding())) {
            return readStreamToString(new GZIPInputStream(mUrlConnection.getInputStream()));
        }
        return readStreamToString(mUrlConnection.getInputStream());
    }

    private void request(final String method) throws IOException {
        this.mUrlConnection = (HttpURLConnection) url.openConnection();
        mUrlConnection.setRequestMethod(method);
        mUrlConnection.setDoInput(true);
        mUrlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
        mUrlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        // A redirect reply is returned as it is rather than followed.
        mUrlConnection.setInstanceFollowRedirects(false);
        mUrlConnection.setRequestProperty("Connection", "keep-alive");
    }

    private void writePostParam(Map<String, Object> params) throws IOException {
        // The header starts at 0 so that an empty map, or one with only null values, still sends a
        // POST with a zero-length body.
        mUrlConnection.setRequestProperty(CONTENT_LENGTH, "0");
        mUrlConnection.setDoOutput(true);

        if (params.isEmpty()) {
            return;
        }
        String param = appendUrlParam(params);
        // URL encoding yields only ASCII, so the char count equals the UTF-8 byte count. For
        // example, {"a": "é"} becomes "a=%C3%A9": 8 chars and 8 bytes.
        int contentLength = param.length();
        // If every value was null, param is empty. Fixed-length mode is then not set, the header
        // stays 0 and nothing is written.
        if (contentLength > 0) {
            mUrlConnection.setFixedLengthStreamingMode(contentLength);
            mUrlConnection.setRequestProperty(CONTENT_LENGTH, String.valueOf(contentLength));
        }
        if (!TextUtils.isEmpty(param)) {
            mUrlConnection.getOutputStream().write(param.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Joins non-null entries in map iteration order. "&" goes only between kept pairs. For
     * example, {id=7, name="a b", x=null} gives "id=7&name=a+b".
     */
    private static String appendUrlParam(final Map<String, Object> params) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                if (b.length() > 0) {
                    b.append("&");
                }
                b.append(encodeUrlUtf8(entry.getKey()));
                b.append("=");
                b.append(encodeUrlUtf8(entry.getValue().toString()));
            }
        }
        return b.toString();
    }

    /**
     * If the UTF-8 lookup fails, the raw value is returned unencoded and a warning is logged.
     */
    private static String encodeUrlUtf8(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Log.w(TAG, String.format("URLEncode value : %s", value), e);
            return value;
        }
    }

    /**
     * Reads 2048 chars at a time until end of stream. The buffered stream and the reader are both
     * closed, even when a read throws.
     */
    private static String readStreamToString(final InputStream in) throws IOException {
        InputStreamReader isr = null;
        try (BufferedInputStream buffered = new BufferedInputStream(in)) {
            isr = new InputStreamReader(buffered);
            final StringBuilder result = new StringBuilder();
            char[] buffer = new char[2048];
            int readSize;
            while ((readSize = isr.read(buffer)) != -1) {
                result.append(buffer, 0, readSize);
            }
            return result.toString();
        } finally {
            closeQuietly(isr);
        }
    }

    /**
     * Close failures are logged, not thrown, so they do not hide the body or the read error.
     */
    private static void closeQuietly(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                Log.e(TAG, "close reader failed", e);
            }
        }
    }
}
