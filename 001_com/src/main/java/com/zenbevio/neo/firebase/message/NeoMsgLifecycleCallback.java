/*
 * Watches activity creation and reports an "open" feedback action through NeoMsgUtil when the
 * launching intent has a non-empty "feedback" extra. seenIntents records each intent weakly, so a
 * given intent object is reported at most once while it stays recorded, and onActivityPaused
 * forgets the intent of an activity that is finishing.
 */
package com.zenbevio.neo.firebase.message;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class NeoMsgLifecycleCallback implements Application.ActivityLifecycleCallbacks {

	// Local-only cache: hard reference 사용하지 않으므로 Activity 객체가 유실되어 GC 대상일 경우 해당 Intent는 자동으로 제거됨
	private final Set<Intent> seenIntents = Collections.newSetFromMap(new WeakHashMap<>());	

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {

		Intent intent = activity.getIntent();
		if (intent == null) {
			return;
		}

		// add returns false for an intent already recorded; the intent is recorded even when it
		// carries no feedback.
		if (seenIntents.add(intent)) {
			String feedback = intent.getStringExtra("feedback");
			if (TextUtils.isEmpty(feedback)) {
				return;
			}
			sendOpenFeedback(feedback);
		}
	}

	private static void sendOpenFeedback(String feedback) {
		NeoMsgUtil.sendFeedbackAction(feedback, "open", 0);
	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Only a finishing activity drops its intent; a pause without finishing keeps it, so it is
		// not reported again.
		if (activity.isFinishing()) {
			seenIntents.remove(activity.getIntent());
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

}
