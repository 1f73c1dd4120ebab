/*
 * Keeps the search field's tokens in step with list selection: a toggled uid is looked up in the
 * activity's remote results, then in ContactResolver. The matching token is added or removed, any
 * search text typed after the last token is cut, and the menu is refreshed. It also has static
 * getters that forward to DateFormatters.
 */
package com.alvatro.cyfr;

import android.text.Editable;

import app.core.ContactListAdapter;
import app.core.Contact;
import app.core.ContactResolver;
import app.core.DateFormatter;
import app.core.ProfileTokenView;
import app.core.DateFormatters;

/**
 * Delegates for contact lists.
 */
public final class ContactCheckedListener implements ContactListAdapter.OnContactCheckedListener {
    private ContactActivity activity;

    /**
     * Leaves activity null, so onContactChecked needs the other constructor.
     */
    protected ContactCheckedListener() {
    }

    ContactCheckedListener(final ContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContactChecked(String uid, boolean checked) {
        Contact contact = activity.contactsByUsername.get(uid);
        if (contact == null) {
            contact = ContactResolver.getContact(uid);
        }
        // An unresolved uid changes no tokens, but the menu is still refreshed below.
        if (contact != null) {
            if (checked) {
                activity.searchView.addObject(contact, "");
            } else {
                activity.searchView.removeObject(contact);
            }
            // remove the text typed after the last token.
            ProfileTokenView view = activity.searchView;
            // Text is cut back to where the current token starts, but never shorter than the
            // view's prefix. With a 4-character prefix and a token start of 2, the text is cut at
            // 4.
            if (!"".equals(view.currentCompletionText())) {
                Editable text = view.getText();
                int selectionEnd = view.getSelectionEnd();
                int tokenStart = view.tokenizer.findTokenStart(text, selectionEnd);
                view.setText(text.subSequence(0, tokenStart < view.prefix.length() ? view.prefix.length() : tokenStart));
            }
        }
        // Makes ContactActivity rebuild its menu, so the start-chat icon shows whether anyone is
        // now selected.
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * These four getters use no instance state; each returns a DateFormatters formatter.
     */
    public static DateFormatter getDateTimeFormatter() {
        return DateFormatters.dateTime();
    }

    public static DateFormatter getDateFormatter() {
        return DateFormatters.date();
    }

    public static DateFormatter getHourMinuteSecondFormatter() {
        return DateFormatters.hourMinuteSecond();
    }

    public static DateFormatter getDateHourMinuteSecondFormatter() {
        return DateFormatters.dateHourMinuteSecond();
    }
}
