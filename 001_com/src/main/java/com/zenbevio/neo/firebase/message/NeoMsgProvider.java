/*
 * Content provider used only for its creation hook: when the system creates it, onCreate registers
 * a NeoMsgLifecycleCallback with the Application so activity lifecycle events reach it. Every data
 * method is a stub returning null or 0.
 */
package com.zenbevio.neo.firebase.message;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

public class NeoMsgProvider extends ContentProvider {

  /**
   * Non-null once onCreate has run, which is what the repeat check tests.
   */
  private NeoMsgLifecycleCallback lifecycleCallback = null;

  @Override
  public boolean onCreate() {
    do {
      if (this.lifecycleCallback != null) {
        Log.w("NeoMsgProvider", "already initialized");
        break;
      }

      lifecycleCallback = new NeoMsgLifecycleCallback();

      try {
        // Falls back to the provider's own context when there is no application context; the cast
        // fails if that is not an Application, and the catch logs it.
        final Context applicationContext = getContext().getApplicationContext();
        ((Application)(applicationContext == null ? getContext() : applicationContext)).registerActivityLifecycleCallbacks(this.lifecycleCallback);
      }
      catch(Exception exp) {
        Log.w("NeoMsgProvider", exp.getMessage(), exp);
        break;
      }
    } while (false);

    // Returns true even when registration failed, so the provider still counts as loaded.
    return true;
  }

  @Override
  public Cursor query(Uri uri,
                      String[] projection,
                      String selection,
                      String[] selectionArgs,
                      String sortOrder) {
    return null;
  }

  @Override
  @Nullable
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri,
                    String selection,
                    String[] selectionArgs) {
    return 0;
  }

  @Override
  @Nullable
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int update(Uri uri,
                    ContentValues values,
                    String selection,
                    String[] selectionArgs) {
    return 0;
  }
}
