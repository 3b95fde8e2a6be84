package com.zenbevio.neo.firebase.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NeoMsgUtilTest {

    @Test
    public void downloadBitmapGivesTheImageOrNull() throws Exception {
        ExecutorService caller = Executors.newSingleThreadExecutor();
        ExecutorService network = NeoMsgUtil.newNetworkImgExecutor();
        try (LocalServer server = new LocalServer()) {
            Bitmap bitmap = caller.submit(() -> NeoMsgUtil.getDownloadBitmap(network, server.url("/img.png"))).get();
            assertEquals(3, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());
            assertNull(caller.submit(() -> NeoMsgUtil.getDownloadBitmap(network, server.url("/missing.png"))).get());
        } finally {
            caller.shutdown();
            network.shutdown();
        }
    }
}
