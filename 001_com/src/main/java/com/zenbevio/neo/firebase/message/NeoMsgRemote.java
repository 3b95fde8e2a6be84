/*
 * Wraps FirebaseMessaging topic subscription and unsubscription and reports the outcome through a
 * NeoMsgCallback once the task completes.
 */
package com.zenbevio.neo.firebase.message;

import com.google.firebase.messaging.FirebaseMessaging;

public class NeoMsgRemote {

    private NeoMsgRemote() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * On failure the callback gets onError with the exception's simple class name and message;
     * otherwise it gets onSuccess(true). The callback is called unconditionally, so it must be
     * non-null.
     */
    public static void subscribeToTopic(String topic, NeoMsgCallback<Boolean> callback) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(task -> {
                    Exception exception = task.getException();
                    if (exception != null) {
                        callback.onError(exception.getClass().getSimpleName(), exception.getMessage());
                    } else {
                        callback.onSuccess(true);
                    }
                });

    }

    /**
     * Reports through the callback exactly as subscribeToTopic does.
     */
    public static void unsubscribeFromTopic(String topic, NeoMsgCallback<Boolean> callback) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(task -> {
                    Exception exception = task.getException();
                    if (exception != null) {
                        callback.onError(exception.getClass().getSimpleName(), exception.getMessage());
                    } else {
                        callback.onSuccess(true);
                    }
                });
    }
}
