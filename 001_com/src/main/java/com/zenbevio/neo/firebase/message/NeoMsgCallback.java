package com.zenbevio.neo.firebase.message;

/**
 * Reports the outcome of a topic or permission call: onSuccess with its result, or onError with
 * the kind of error and its message.
 */
public interface NeoMsgCallback<T> {
    void onSuccess(T result);

    void onError(String error, String message);
}
