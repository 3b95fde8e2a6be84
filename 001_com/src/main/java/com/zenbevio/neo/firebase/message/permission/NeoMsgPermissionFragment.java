/*
 * A view-less fragment that asks for the notification permission and reports the outcome once.
 * call stores the callback and adds the fragment. onCreate then fires the request, and
 * onRequestPermissionsResult re-checks the permission, calls back and removes the fragment through
 * finish. The fragment is retained, so its callback field survives configuration changes.
 */
package com.zenbevio.neo.firebase.message.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;

public class NeoMsgPermissionFragment extends Fragment {

    private static final String TAG = "NeoMsgPm";
    /**
     * Matches the permission result to this request. Other codes are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 24329;

    private FragmentManager fragmentManager;
    private NeoMsgPermissionFragCallback callback;

    public void call(Activity activity, NeoMsgPermissionFragCallback callback) {
        fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            Log.w(TAG, "FragmentManager cannot be get.");
            callback.onResult(false);
            return;
        }

        this.callback = callback;

        // Container id 0 adds no view. Committing while allowing state loss lets this run even
        // after the activity saved its state.
        fragmentManager.beginTransaction()
                .add(0, this, this.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps callback and fragmentManager across activity recreation.
        setRetainInstance(true);

        // A saved state means the request was already made, so it is not sent again.
        if (savedInstanceState != null) {
            return;
        }

        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (callback != null) {
                    // The result is read again through checkPermission rather than from
                    // grantResults. It is true only for 1.
                    callback.onResult(NeoMsgPermission.checkPermission(getActivity()) == 1);
                }
                finish();
                break;
        }
    }

    /**
     * Falls back to the current activity's manager when the field is null. It does nothing if the
     * fragment is detached.
     */
    protected void finish() {
        if (fragmentManager == null) {
            if (getActivity() == null) {
                return;
            }
            fragmentManager = getActivity().getFragmentManager();
        }
        fragmentManager.beginTransaction()
                .remove(this)
                .commitAllowingStateLoss();
    }
}
