package com.zenbevio.neo.firebase.message.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeoMsgContainerTest {

    private static Bundle bundle(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }

    @Test
    public void baseReadsNewThenOldPrefixAndParsesValues() {
        NeoMsgContainer container = new NeoMsgContainer(bundle("gcm.notification.title", "old", "gcm.n.body", "new",
                "gcm.notification.body", "old body", "gcm.n.color", "#FF0000", "gcm.n.notification_priority", "3",
                "gcm.n.vibrate_timings", "[0,200,x]", "gcm.n.link", "https://a", "gcm.n.link_android", ""));
        assertEquals("old", container.getTitle());
        assertEquals("new", container.getBody());
        assertEquals(Integer.valueOf(Color.RED), container.getColor());
        assertNull(container.getPriority());
        assertArrayEquals(new long[]{0, 200, 0}, container.getVibrates());
        assertEquals("https://a", container.getLink());

        NeoMsgContainer invalid = new NeoMsgContainer(bundle("gcm.n.color", "reddish", "gcm.n.notification_priority", "-2"));
        assertNull(invalid.getColor());
        assertEquals(Integer.valueOf(-2), invalid.getPriority());
    }

    @Test
    public void neoPrefersItsJsonAndFallsBackToTheBundle() throws Exception {
        NeoMsgNeoContainer neo = new NeoMsgNeoContainer(bundle("gcm.n.title", "bundle title", "gcm.n.body", "bundle body",
                "gcm.n.notification_priority", "1"),
                new JSONObject("{\"title\":\"json title\",\"priority\":7,\"feedback\":\"ftp://x\",\"foregroundShow\":\"TRUE\"}"));
        assertEquals("json title", neo.getTitle());
        assertEquals("bundle body", neo.getBody());
        assertEquals(Integer.valueOf(1), neo.getPriority());
        assertNull(neo.getFeedback());
        assertEquals(true, neo.isAppForegroundShow());
        assertEquals("notification_icon", neo.getSmallIcon());
    }

    @Test
    public void ppAndNeonReadTheirOwnKeysAndPriorityNames() throws Exception {
        NeoMsgPpContainer pp = new NeoMsgPpContainer(bundle(),
                new JSONObject("{\"type\":\"pp-type\",\"tag\":\"neo-tag\",\"content\":\"pp body\",\"body\":\"neo body\"}"));
        assertEquals("pp-type", pp.getTag());
        assertEquals("pp body", pp.getBody());
        assertEquals("nps_notify", pp.getChannelId());
        assertEquals(Integer.valueOf(0), pp.getPriority());
        assertEquals(Integer.valueOf(-2), new NeoMsgPpContainer(bundle(), new JSONObject("{\"priority\":\"min\"}")).getPriority());

        NeoMsgNeonContainer neon = new NeoMsgNeonContainer(bundle("type", "flat", "content", "flat body", "priority", "max",
                "bg_bottom_image_url", "https://img", "gcm.n.image", "https://other"));
        assertEquals("flat", neon.getTag());
        assertEquals("flat body", neon.getBody());
        assertEquals(Integer.valueOf(2), neon.getPriority());
        assertEquals("https://img", neon.getImage());
        assertEquals(Integer.valueOf(0), new NeoMsgNeonContainer(bundle("priority", "High")).getPriority());
        assertEquals(Integer.valueOf(-1), new NeoMsgNeonContainer(bundle("gcm.n.notification_priority", "-1")).getPriority());
    }
}
