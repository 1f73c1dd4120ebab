/*
 * Holds a user's username and profile values, with a builder that fills them from form input.
 * Equality and hashing use the username alone, and the display name falls back to it when the name
 * fields are empty. The Parcelable part writes the username, name, phone numbers, photo and points
 * in a fixed order, and CREATOR reads them back in that order.
 */
package app.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvatro.cyfr.R;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A user's public profile: the username (an e-mail address) and the profile values.
 */
public class Contact implements Parcelable {
    public String mUsername;
    public Values values = new Values();

    public Contact() {
    }

    @JsonIgnore
    public int getPoints() {
        return values.getPoints();
    }

    @JsonIgnore
    public String getPassword() {
        return values.mPassword;
    }

    /**
     * "first last" trimmed, or the username when both are empty; never null.
     */
    @JsonIgnore
    public String getDisplayName() {
        // Example: first "Ann" and last null give "Ann " trimmed to "Ann". Both null give an empty
        // name, so the username is returned, or the empty string when the username is null too.
        String name = ((values.mFirst == null ? "" : values.mFirst) + " " + (values.mLast == null ? "" : values.mLast)).trim();
        return name.length() > 0 || mUsername == null ? name : mUsername;
    }

    public static String photoUrlFromUid(Context context, String uid, int size) {
        // Joins the server and avatar path strings with the uid and adds the size as the s query
        // parameter; a size of 64 ends the result with "?s=64".
        return context.getString(R.string.server_url) + context.getString(R.string.avatar_path) + uid + "?s=" + size;
    }

    @Override
    public boolean equals(Object o) {
        // Two contacts are equal when their usernames match, including when both are null;
        // hashCode gives 0 for a null username to agree with this.
        return o instanceof Contact && TextUtils.equals(mUsername, ((Contact) o).mUsername);
    }

    @Override
    public int hashCode() {
        return mUsername == null ? 0 : mUsername.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(values.mFirst);
        dest.writeString(values.mLast);
        dest.writeStringArray(values.mPhone);
        dest.writeString(values.mProfilePhoto);
        // The password fields, rewards and auto-respond text are not written, so a copy read from
        // a parcel has them null.
        dest.writeInt(values.mPoints);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            // Reads must keep the same order and types as writeToParcel.
            Contact c = new Contact();
            c.mUsername = in.readString();
            c.values.mFirst = in.readString();
            c.values.mLast = in.readString();
            c.values.mPhone = in.createStringArray();
            c.values.mProfilePhoto = in.readString();
            c.values.mPoints = in.readInt();
            return c;
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public static class Values {
        public String mFirst;
        public String mLast;
        public String[] mPhone;
        public String mProfilePhoto;
        public String[] mRewards;
        public String mAutoRespond;
        public String mNewPassword;
        public String mPassword;
        private int mPoints;

        public int getPoints() {
            return mPoints;
        }

        public void setPoints(int points) {
            mPoints = points;
        }
    }

    public static class UserBuilder {
        private final Contact mContact = new Contact();

        public UserBuilder username(String username) {
            mContact.mUsername = username;
            return this;
        }

        public UserBuilder first(CharSequence first) {
            mContact.values.mFirst = first == null ? null : first.toString();
            return this;
        }

        public UserBuilder last(CharSequence last) {
            mContact.values.mLast = last == null ? null : last.toString();
            return this;
        }

        public UserBuilder phone(CharSequence phone) {
            // Sets the one number, like the other fields: the sign-up form calls this on every edit.
            mContact.values.mPhone = new String[]{phone == null ? null : phone.toString()};
            return this;
        }

        public UserBuilder password(CharSequence password) {
            mContact.values.mPassword = password == null ? null : password.toString();
            return this;
        }

        public UserBuilder photo(String photo) {
            mContact.values.mProfilePhoto = photo;
            return this;
        }

        public UserBuilder points(String points) {
            try {
                // Integer.parseInt throws NumberFormatException for null, empty or non-numeric
                // text, so such input leaves the points unchanged.
                mContact.values.setPoints(Integer.parseInt(points));
            } catch (NumberFormatException e) {
                // points stay as they were
            }
            return this;
        }

        public boolean isPhotoSet() {
            return mContact.values.mProfilePhoto != null;
        }

        public boolean isValid() {
            // Only the first name, last name and password are checked; phone and photo may be
            // missing.
            return !TextUtils.isEmpty(mContact.values.mFirst) && !TextUtils.isEmpty(mContact.values.mLast)
                    && !TextUtils.isEmpty(mContact.values.mPassword);
        }

        public Contact build() {
            // Returns the builder's own instance, so later builder calls still change the returned
            // contact.
            return mContact;
        }
    }
}
