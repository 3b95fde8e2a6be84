/*
 * Receives whether the notification permission request ended granted.
 */
package com.zenbevio.neo.firebase.message.permission;

public interface NeoMsgPermissionFragCallback {
    void onResult(boolean granted);
}
