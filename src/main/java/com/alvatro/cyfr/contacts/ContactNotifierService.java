/*
 * An IntentService whose worker thread is named "NotifierService"; each queued intent is passed to
 * onHandleIntent in turn.
 */
package com.alvatro.cyfr.contacts;

import android.app.IntentService;
import android.content.Intent;

public class ContactNotifierService extends IntentService {
  public ContactNotifierService() {
    super("NotifierService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  }
}
