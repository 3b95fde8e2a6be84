/*
 * Tests NeoMsgUtil's helpers and HttpClient against a LocalServer. getDownloadBitmap gives the
 * decoded image, or null on a 404. getMessageJson prefers the whole message key over parts joined
 * in order. HttpClient.post sends a form and turns an error status into an IOException that
 * carries the code and reason.
 */
package com.zenbevio.neo.firebase.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.zenbevio.neo.firebase.message.download.HttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NeoMsgUtilTest {

    @Test
    public void downloadBitmapGivesTheImageOrNull() throws Exception {
        ExecutorService caller = Executors.newSingleThreadExecutor();
        ExecutorService network = NeoMsgUtil.newNetworkImgExecutor();
        try (LocalServer server = new LocalServer()) {
            // getDownloadBitmap runs on its own caller thread, with network as the executor the
            // download uses; get() waits for its answer.
            Bitmap bitmap = caller.submit(() -> NeoMsgUtil.getDownloadBitmap(network, server.url("/img.png"))).get();
            assertEquals(3, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());
            // A 404 for /missing.png gives null rather than an exception.
            assertNull(caller.submit(() -> NeoMsgUtil.getDownloadBitmap(network, server.url("/missing.png"))).get());
        } finally {
            caller.shutdown();
            network.shutdown();
        }
    }

    @Test
    public void messageJsonPrefersWholeThenJoinsPartsInOrder() throws Exception {
        Bundle bundle = new Bundle();
        // A bundle with no message keys gives null.
        assertNull(NeoMsgUtil.getMessageJson(bundle));
        bundle.putString("message-1", "{\"title\":\"Hel");
        bundle.putString("message-2", "lo\"}");
        // message-3 is missing, so the join stops after message-2 and message-4 is never read:
        // "Hel" plus "lo" gives "Hello".
        bundle.putString("message-4", "ignored");
        assertEquals("Hello", NeoMsgUtil.getMessageJson(bundle).getString("title"));
        bundle.putString("message", "{\"title\":\"Whole\"}");
        // Once the whole message key is present, it wins over the parts.
        assertEquals("Whole", NeoMsgUtil.getMessageJson(bundle).getString("title"));
    }

    @Test
    public void httpClientPostsAFormAndRefusesErrorStatus() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("action", "open");
            // The null value is left out, and form encoding turns "a b&c" into "a+b%26c", as the
            // recorded body on 838 shows.
            params.put("skipped", null);
            params.put("text", "a b&c");
            // post returns the reply body, which is "ok" from the server.
            assertEquals("ok", new HttpClient(new URL(server.url("/form"))).post(params));
            assertEquals("/form action=open&text=a+b%26c", server.awaitPost("/form", 1));

            IOException error = assertThrows(IOException.class, () -> new HttpClient(new URL(server.url("/fail"))).post(params));
            // The message joins the status code with its reason phrase, here 500 and "Internal
            // Server Error".
            assertEquals("ResponseCode: 500, Message: Internal Server Error", error.getMessage());
        }
    }
}
