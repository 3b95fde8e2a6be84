/*
 * Checks the age service's answers, which come as JSON strings. With no activity set, the service
 * answers at once with an error. With an activity, each test mode answers with its own range and
 * status, and with test mode off the request goes to Play and comes back with its error code.
 * tearDown clears test mode and the activity after every test, since both are static and would
 * otherwise carry over into the next test.
 */
package com.tortara.neo.ageservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NeoAgeServiceTest {

    @After
    public void tearDown() {
        NeoAgeService.disableTestMode();
        UnityPlayer.currentActivity = null;
    }

    /** The one answer to a request, waiting for it on the main looper. */
    private static JSONObject request() throws Exception {
        List<String> answers = new ArrayList<>();
        // answers::add is the callback, so each answer string lands in the list on whichever
        // thread the service calls back on.
        NeoAgeService.requestAgeRange(answers::add);
        // Up to 100 passes of idling plus a 20 ms sleep, about 2 s in all, ending as soon as one
        // answer has arrived.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Exactly one answer is required; a request that called back twice would fail here.
        assertEquals(1, answers.size());
        return new JSONObject(answers.get(0));
    }

    private static void assertRange(int lower, int upper, String status) throws Exception {
        JSONObject answer = request();
        assertTrue(answer.getBoolean("success"));
        assertEquals(lower, answer.getInt("lowerBound"));
        assertEquals(upper, answer.getInt("upperBound"));
        assertEquals(status, answer.getString("status"));
        assertFalse(answer.getBoolean("isDeclined"));
    }

    @Test
    public void withoutActivityAnswersAtOnce() {
        List<String> answers = new ArrayList<>();
        NeoAgeService.requestAgeRange(answers::add);
        // No activity is set in this test, so the answer is already in the list without any
        // idling, and isAvailable reads false.
        assertFalse(NeoAgeService.isAvailable());
        assertEquals(List.of("{\"success\":false,\"error\":\"Activity unavailable\",\"code\":\"-100\"}"), answers);
    }

    @Test
    public void testModesAnswerTheirStatusAndPlayAnswersWithItsCode() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(NeoAgeService.isAvailable());

        NeoAgeService.setTestModeSupervised(13, 15);
        assertTrue(NeoAgeService.isTestModeEnabled());
        assertRange(13, 15, "supervised");
        NeoAgeService.setTestModeVerified();
        // Verified mode reports 18 as the lower bound and Integer.MAX_VALUE as the upper bound,
        // since it has no upper limit.
        assertRange(18, Integer.MAX_VALUE, "verified");
        NeoAgeService.setTestModeApprovalPending(10, 12);
        assertRange(10, 12, "supervisedApprovalPending");
        NeoAgeService.setTestModeApprovalDenied(10, 12);
        assertRange(10, 12, "supervisedApprovalDenied");
        NeoAgeService.setTestModeDeclared(16, 17);
        assertRange(16, 17, "declared");
        NeoAgeService.setTestModeUnknown();
        // Unknown mode gives -1 for both bounds.
        assertRange(-1, -1, "unknown");

        NeoAgeService.disableTestMode();
        assertFalse(NeoAgeService.isTestModeEnabled());
        JSONObject answer = request();
        assertFalse(answer.getBoolean("success"));
        // With test mode off, the request goes to Play, which answers here with success false and
        // code "-2".
        assertEquals("-2", answer.getString("code"));
    }
}
