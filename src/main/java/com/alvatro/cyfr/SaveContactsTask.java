/*
 * Runs the shared contact-save task for ContactActivity and overrides onPostExecute to do nothing
 * once saving completes.
 */
package com.alvatro.cyfr;

import app.core.ContactSaveTask;

/**
 * An asynchronous task for saving contacts.
 */
final class SaveContactsTask extends ContactSaveTask {
    private ContactActivity activity;

    SaveContactsTask(final ContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPostExecute(Object o) {
    }
}
