/*
 * Keeps the signed-in user's identity in one Android account of type TYPE, with profile fields
 * stored as account user data, and keeps per-user flags (tutorial pages, dictionary need, auto
 * response) in the private "user" shared preferences. login, register and getAuth build
 * HistoryRequest messages whose result listeners post SuccessfulAuth or UnsuccessfulAuth on the
 * app event bus. On success, login and register create the account before the shared listener
 * runs, so its profile copy finds that account. Every accessor reads only the first account of
 * TYPE. The username:password pair from that account is also what Wishlist sends as HTTP Basic
 * credentials.
 */
package com.alvatro.cyfr.models;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvatro.cyfr.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.core.AnalyticsTracker;
import app.core.MainApplication;
import app.core.AuthEvents;
import app.core.Contact;
import app.core.Base64Util;
import app.core.BaseMessage;
import app.core.ContactResolver;
import app.core.HistoryRequest;
import app.core.TrackerWorker;
import app.core.UserModelBase;
import app.core.UserRecord;
import app.core.UserUpdate;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * Account type that every lookup here filters on; only the first account of this type is ever
	 * read.
	 */
	public static final String TYPE = "com.alvatro.cyfr";

	public static final String FIRST_TIME = "registering";
	/**
	 * Keys for needsTutorial and setNeedsTutorial; an unset key reads as true, so each tutorial
	 * counts as needed until it is switched off.
	 */
	public static final String TUTORIAL_DAZZL = "tutorial_dazzl";
	public static final String TUTORIAL_SHARE = "tutorial_share";
	public static final String TUTORIAL_SWIPE = "tutorial_swipe";
	public static final String TUTORIAL_TIMER = "tutorial_timer";

	/**
	 * In-memory copy of the dictionary flag; null means it has not been read from preferences yet,
	 * and needsDictionary fills it on the first call.
	 */
	public static Boolean sNeedsDictionary;

	/**
	 * Keys for values kept as account user data, all stored as strings: points as a decimal string
	 * and rewards in Arrays.toString form.
	 */
	public static final String ACCOUNT_FIRST = "first";
	public static final String ACCOUNT_LAST = "last";
	public static final String ACCOUNT_AVATAR = "avatar";
	public static final String ACCOUNT_PHONE = "phone_num";
	public static final String ACCOUNT_POINTS = "points";
	public static final String ACCOUNT_REWARDS = "rewards";
	/**
	 * PREFS_FILE names the private SharedPreferences file; the other two are keys inside it.
	 */
	public static final String PREFS_FILE = "user";
	public static final String PREFS_DICTIONARY = "dictionary";
	public static final String PREFS_RESPONSE = "response";

	private static ObjectMapper mMapper = MainApplication.getMapper();

	public static class SuccessfulAuth {}
	/**
	 * Posted when the server answers with any type other than "result".
	 */
	public static class UnsuccessfulAuth {
		/**
		 * Error code copied from the reply payload's getCode().
		 */
		public int type;		
	}

	/**
	 * Shared result handler for auth requests. On a "result" reply it posts SuccessfulAuth and, if
	 * an account already exists, refreshes the stored profile from the returned user; otherwise it
	 * posts UnsuccessfulAuth with the payload code. ContactResolver.register runs in both cases.
	 */
	public static class SuccessfulAuthListener implements HistoryRequest.PayloadListener {
		@Override
		public void onResult(BaseMessage msg) {
			HistoryRequest request = (HistoryRequest) msg;
			if ("result".equals(request.getType())) {
				MainApplication.eventBus.post(new SuccessfulAuth());

				AccountManager accountManager = AccountManager.get(MainApplication.getInstance());
				Account accounts[] = accountManager.getAccountsByType(TYPE);
				// With no account of TYPE the server's profile is not stored; login and register
				// add the account before calling this method, so for them this branch is taken.
				if (accounts.length > 0) {
					UserModelBase userModel = (UserModelBase) request.getPayload();
					setProfileValues(accounts[0], userModel.getUser());
				}
			} else {
				UnsuccessfulAuth eventError = new UnsuccessfulAuth();
				eventError.type = request.getPayload().getCode();
				MainApplication.eventBus.post(eventError);
			}

			ContactResolver.register(MainApplication.getInstance());
		}
	}

	/**
	 * Builds a "get" request carrying the password; the caller is responsible for sending it.
	 */
	public static HistoryRequest login(final String username, final String pass) {
		HistoryRequest cMsg = new HistoryRequest();
		cMsg.setFrom(username);
		cMsg.setType("get");
		cMsg.setPayload(new UserModelBase(pass));
		cMsg.setResultListener(new SuccessfulAuthListener() {
			@Override
			public void onResult(BaseMessage msg) {
				AccountManager accountManager = AccountManager.get(MainApplication.getInstance());

				// The account is created with the given password only on success, and before
				// super.onResult, so the shared handler finds it and writes the reply's profile a
				// second time.
				if ("result".equals(((HistoryRequest) msg).getType())) {	
					final Account account = new Account(username, TYPE);
					accountManager.addAccountExplicitly(account, pass, null);

					// Turns on automatic contacts sync for the new account.
					ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

					User.setProfileValues(account, ((UserModelBase)(((HistoryRequest) msg).getPayload())).getUser());
				}

				super.onResult(msg);
			}
		});
		return cMsg;
	}

	/**
	 * Builds a "set" request carrying the new user's record; on success the account is created
	 * with the contact's own password.
	 */
	public static HistoryRequest register(final String username, final Contact user) {
		HistoryRequest cMsg = new HistoryRequest();
		cMsg.setFrom(username);
		cMsg.setType("set");
		cMsg.setPayload(new UserRecord(user));
		cMsg.setResultListener(new SuccessfulAuthListener() {
			@Override
			public void onResult(BaseMessage msg) {
				AccountManager accountManager = AccountManager.get(MainApplication.getInstance());

				if ("result".equals(((HistoryRequest) msg).getType())) {	
					final Account account = new Account(username, TYPE);
					accountManager.addAccountExplicitly(account, user.getPassword(), null);

					ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
				    
					// The profile comes from the local contact rather than from the reply;
					// super.onResult then runs the shared handler.
					User.setProfileValues(account, user);
				}

				super.onResult(msg);
			}
		});
		return cMsg;
	}

	/**
	 * Does nothing when no account exists, so the callback is not invoked in that case.
	 * AuthEvents.onLogout gets the name while the account still exists.
	 */
	public static void logout(final AccountManagerCallback<Boolean> callback) {
		final AccountManager am = AccountManager.get(MainApplication.getInstance());
		final Account account = getAccount();

		if (account != null) {
			AuthEvents.onLogout(account.name);
			am.removeAccount(account, callback, null);
		}
	}

	/**
	 * Writes the given profile to the current account; does nothing without one.
	 */
	public static void setProfileValues(final Contact user) {
		Account account = getAccount();
		if (account != null) {
			setProfileValues(account, user);
		}
	}

	/**
	 * Stores name and first phone number as account data and mirrors them, plus the username as
	 * email, as analytics people properties under the id from getUserHash. Each property is set in
	 * its own try, so a JSONException drops only that one. Avatar is written only when non-empty
	 * and points only when above zero, so an empty or zero value leaves the stored one in place.
	 * Rewards are stored as Arrays.toString text, e.g. {"a","b"} becomes "[a, b]", which
	 * getRewards parses back.
	 */
	private static void setProfileValues(final Account account, final Contact user) {
		AccountManager am = AccountManager.get(MainApplication.getInstance());
		am.setUserData(account, ACCOUNT_FIRST, user.values.mFirst);
		am.setUserData(account, ACCOUNT_LAST, user.values.mLast);
		// Only the first phone number is stored; mPhone must hold at least one entry.
		am.setUserData(account, ACCOUNT_PHONE, user.values.mPhone[0]);

		// Also, update metadata for Mixpanel
		AnalyticsTracker tracker = AnalyticsTracker.create(MainApplication.getInstance(),
				MainApplication.getInstance().getString(R.string.mixpanel));
		AnalyticsTracker.People people = tracker.people;
		AnalyticsTracker.setPeopleId(people.tracker, getUserHash());
		AnalyticsTracker.writeIds(people.tracker);
		// Any pending record is pushed only after the people id has been set and written.
		if (AnalyticsTracker.getPendingRecord(people.tracker) != null) {
			AnalyticsTracker.pushPendingRecord(people.tracker);
		}
		try {
			tracker.people.set(new JSONObject().put("$first_name", user.values.mFirst));
		} catch (JSONException e) {
			// property skipped
		}
		try {
			tracker.people.set(new JSONObject().put("$last_name", user.values.mLast));
		} catch (JSONException e) {
			// property skipped
		}
		try {
			tracker.people.set(new JSONObject().put("$phone", user.values.mPhone[0]));
		} catch (JSONException e) {
			// property skipped
		}
		String username = getUsername();
		try {
			tracker.people.set(new JSONObject().put("$email", username));
		} catch (JSONException e) {
			// property skipped
		}

		if (!TextUtils.isEmpty(user.values.mProfilePhoto)) {
			am.setUserData(account, ACCOUNT_AVATAR, user.values.mProfilePhoto);
		}
		if (user.getPoints() > 0) {
			am.setUserData(account, ACCOUNT_POINTS, String.valueOf(user.getPoints()));
			try {
				tracker.people.set(new JSONObject().put("points", String.valueOf(user.getPoints())));
			} catch (JSONException e) {
				// property skipped
			}
		}
		if (user.values.mRewards != null && user.values.mRewards.length > 0) {
			am.setUserData(account, ACCOUNT_REWARDS, Arrays.toString(user.values.mRewards));
		}

		// Queues a SYNC message on the tracker worker so the properties set above get sent.
		TrackerWorker worker = tracker.worker;
		Message message = Message.obtain();
		message.what = TrackerWorker.SYNC;
		worker.queue.runMessage(message);
	}

	/**
	 * Builds an update request for the given profile.
	 */
	public static HistoryRequest update(final Contact user) {
		// Sent from the current username; UserUpdate.ResultListener handles the reply using the
		// same contact.
		HistoryRequest cMsg = new HistoryRequest();
		cMsg.setFrom(User.getUsername());
		cMsg.setType("set");
		cMsg.setPayload(new UserUpdate(user));
		cMsg.setResultListener(new UserUpdate.ResultListener(user));

		return cMsg;
	}

	/**
	 * Base64 of the username's bytes in the platform default charset; setProfileValues uses it as
	 * the analytics people id.
	 */
	public static String getUserHash() {
		return Base64Util.encode(User.getUsername().getBytes());
	}

	/**
	 * Returns the first account of TYPE, or null if there is none.
	 */
	public static Account getAccount() {
		final AccountManager am = AccountManager.get(MainApplication.getInstance());

		Account accounts[] = am.getAccountsByType(TYPE);
		if (accounts.length > 0) {
			return accounts[0];
		}
		return null;
	}

	/**
	 * Rebuilds a Contact from the stored account data, or returns null without an account. Rewards
	 * are not loaded here (getRewards reads them), and the avatar is null if it was never set.
	 */
	public static Contact getProfile() {
		final AccountManager am = AccountManager.get(MainApplication.getInstance());
		final Account account = getAccount();

		if (account != null) {
			Contact.UserBuilder builder;
			builder = new Contact.UserBuilder();
			builder
					.first(am.getUserData(account, ACCOUNT_FIRST))
					.last(am.getUserData(account, ACCOUNT_LAST))
					.phone(am.getUserData(account, ACCOUNT_PHONE));
			Contact u = builder.build();
			String pointsString = am.getUserData(account, ACCOUNT_POINTS);
			try {
				u.values.setPoints(Integer.parseInt(pointsString));
			} catch (Exception e) {
				// points stay unset when missing or not a number
			}
			u.values.mProfilePhoto = am.getUserData(account, ACCOUNT_AVATAR);

			return u;
		}

		return null;
	}

	/**
	 * Returns the username (email) of the logged in user, or null when
	 * no account exists.
	 */
	public static String getUsername() {
		return getAccount() != null ? getAccount().name : null;
	}

	/**
	 * Reverses Arrays.toString: it drops the first and last characters and splits on ", ", so "[a,
	 * b]" yields {a, b}. Returns an empty set when there is no account or no stored value;
	 * duplicates collapse in the set.
	 */
	public static Set<String> getRewards()
	{
		final AccountManager am = AccountManager.get(MainApplication.getInstance());
		final Account account = getAccount();
		final Set<String> rewards = new HashSet<String>();

		if (account != null) {
			String rewardsStr = am.getUserData(account, ACCOUNT_REWARDS);
			if (!TextUtils.isEmpty(rewardsStr)) {
				Collections.addAll(rewards, rewardsStr.substring(
						1, rewardsStr.length() - 1).split(", "));
			}
		}

		return rewards;
	}

	/**
	 * True only when the first account of TYPE has a stored password.
	 */
	public static boolean hasCreds() {
		final AccountManager am = AccountManager.get(MainApplication.getInstance());

		Account accounts[] = am.getAccountsByType(TYPE);
		if (accounts.length > 0) {
			return am.getPassword(accounts[0]) != null;
		}
		return false;
	}

	/**
	 * Uses commit, so the value is written before the call returns.
	 */
	public static void setNeedsTutorial(final String feature, boolean enable)
	{
		SharedPreferences prefs = MainApplication.getInstance().getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(feature, enable);
		editor.commit();
	}

	/**
	 * A page that was never set counts as needing its tutorial.
	 */
	public static boolean needsTutorial(final String page) {
		SharedPreferences prefs = MainApplication.getInstance().getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		return prefs.getBoolean(page, true);
	}

	/**
	 * Updates the cache as well as the preference, because needsDictionary reads preferences only
	 * once.
	 */
	public static void setNeedsDictionary(boolean enable) {
		SharedPreferences prefs = MainApplication.getInstance().getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFS_DICTIONARY, enable);
		editor.commit();
		sNeedsDictionary = enable;
	}

	/**
	 * Reads preferences only on the first call (default true); later calls return the cached
	 * value.
	 */
	public static boolean needsDictionary() {
		if (sNeedsDictionary == null) {
			SharedPreferences prefs = MainApplication.getInstance().getSharedPreferences(
					PREFS_FILE, Context.MODE_PRIVATE);
			sNeedsDictionary = prefs.getBoolean(PREFS_DICTIONARY, true);
		}
		return sNeedsDictionary;
	}

	public static String getAutoResponse() {
		SharedPreferences prefs = MainApplication.getInstance().getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		// Null when no response has been set.
		return prefs.getString(PREFS_RESPONSE, null);		
	}

	public static void setAutoResponse(final String msg) {
		SharedPreferences prefs = MainApplication.getInstance().getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		// An empty message becomes null, and putString with null removes the key, so
		// getAutoResponse then returns null.
		final String value = "".equals(msg) ? null : msg;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_RESPONSE, value);
		editor.commit();
	}

	/**
	 * Returns a new authentication message.
	 * @return The new instance.
	 */
	public static HistoryRequest getAuth() {
		HistoryRequest cMsg = new HistoryRequest();
		cMsg.setFrom(getUsername());
		cMsg.setType("get");

		// Re-authenticates with the stored password through the plain shared handler, so no
		// account is added. An account of TYPE must already exist, since accounts[0] is read
		// unconditionally.
		AccountManager accountManager = AccountManager.get(MainApplication.getInstance());
		Account accounts[] = accountManager.getAccountsByType(TYPE);
		cMsg.setPayload(new UserModelBase(accountManager.getPassword(accounts[0])));
		cMsg.setResultListener(new SuccessfulAuthListener());
		return cMsg;
	}

	/**
	 * Null without an account.
	 */
	private static String getPassword() {
		AccountManager am = AccountManager.get(MainApplication.getInstance());
		Account account = getAccount();

		return account != null ? am.getPassword(account) : null;
	}

	/**
	 * False for null input, and also when no account or password is stored, because equals(null)
	 * is false.
	 */
	public static boolean checkPassword(final String testPass) {
		return testPass != null && testPass.equals(getPassword());
	}

	/**
	 * Does nothing without an account.
	 */
	public static void setPassword(final String pass) {
		AccountManager am = AccountManager.get(MainApplication.getInstance());
		Account account = getAccount();
		if (account != null) {
			am.setPassword(account, pass);
		}
	}

	public static String getAvatarUrl() {
		AccountManager am = AccountManager.get(MainApplication.getInstance());
		Account account = getAccount();
		return account != null ? am.getUserData(account, ACCOUNT_AVATAR) : null;
	}

	/**
	 * Overwrites the avatar unconditionally, unlike setProfileValues, which skips empty values.
	 */
	public static void setAvatarUrl(String url) {
		AccountManager am = AccountManager.get(MainApplication.getInstance());
		Account account = getAccount();
		if (account != null) {
			am.setUserData(account, ACCOUNT_AVATAR, url);
		}
	}

	/**
	 * Builds "username:password" for the HTTP Basic header used in Wishlist; with no account both
	 * parts become the text "null".
	 */
	public static String getAuthenticationString() {
		return getUsername() + ":" + getPassword();
	}
}
