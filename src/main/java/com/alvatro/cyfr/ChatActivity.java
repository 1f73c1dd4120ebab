package com.alvatro.cyfr;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import com.squareup.otto.Subscribe;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.alvatro.cyfr.models.Conversation;
import com.alvatro.cyfr.models.User;

import java.util.ArrayList;
import java.util.TreeSet;

import app.core.MainApplication;
import app.core.AttachmentFragment;
import app.core.AutoResponseActivity;
import app.core.Card;
import app.core.BackPressHandler;
import app.core.ChatImageUploader;
import app.core.ChatInputFragment;
import app.core.ChatService;
import app.core.ClearInputRunnable;
import app.core.ConversationCursor;
import app.core.ConversationLoader;
import app.core.ConversationRemoveRequest;
import app.core.DictionaryActivity;
import app.core.ImageGalleryFragment;
import app.core.LeaveGroupDialog;
import app.core.MessagesFragment;
import app.core.ProgressFragment;
import app.core.ReadTimestamp;
import app.core.ServiceBoundActivity;
import app.core.TutorialDialog;

import app.core.ObjectAnimator;
import app.core.ValueAnimator;

/**
 * Chat screen for one conversation, keyed by uid. It also handles the attachment picker,
 * tutorials, read timestamps and group leave results, which arrive as events while started.
 */
public class ChatActivity extends ServiceBoundActivity {
	private String uid;

	private View attachmentsView;
	private View chatInputView;
	private View messagesView;

	private AttachmentFragment attachmentsFragment;
	public ChatInputFragment chatInputFragment;
	private MessagesFragment messagesFragment;

	private NotificationManager notificationManager;

	private String displayName;
	private ConversationLoaderCallbacks conversationCallbacks = new ConversationLoaderCallbacks(this);

	/**
	 * TreeSets need comparable elements. They are saved as parcelable lists, so every element must
	 * also be Parcelable.
	 */
	public TreeSet selectedFront = new TreeSet<>();

	public TreeSet selectedBack = new TreeSet<>();

	private static String KEY_SELECTED_FRONT = "selectedfront";

	private static String KEY_SELECTED_BACK = "selectedback";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Selections are restored before layout and before showAttachments seeds an
		// AttachmentFragment from them.
		if (savedInstanceState != null) {
			ArrayList attachments = savedInstanceState.getParcelableArrayList(KEY_SELECTED_FRONT);
			selectedFront.addAll(attachments);

			attachments = savedInstanceState.getParcelableArrayList(KEY_SELECTED_BACK);
			selectedBack.addAll(attachments);
		}

		setContentView(R.layout.chat_activity);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		loadUid();

		attachmentsView = findViewById(R.id.attachments);
		chatInputView = findViewById(R.id.chat_input);
		messagesView = findViewById(R.id.messages);

		chatInputFragment = (ChatInputFragment)getSupportFragmentManager().findFragmentById(R.id.chat_input);
		messagesFragment = (MessagesFragment)getSupportFragmentManager().findFragmentById(R.id.messages);

		// The tutorials chain: accepting the swipe tutorial clears its flag and then tries the
		// timer tutorial.
		if (User.needsTutorial("tutorial_swipe")) {
			TutorialDialog dialog = TutorialDialog.newInstance(R.layout.swipe_tutorial);
			dialog.listener = new TutorialDialog.Listener() {
				@Override
				public void onAccept() {
					User.setNeedsTutorial("tutorial_swipe", false);

					showTimerTutorial();
				}
			};
			cancelDialog();
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				dialog.show(fm.beginTransaction(), "dialog");
			}
		} else if (User.needsTutorial("tutorial_timer")) {
			showTimerTutorial();
		}
	}

	void showTimerTutorial() {
		// The timer tutorial only applies to one-to-one chats with type "chat".
		if ("chat".equals(getIntent().getStringExtra("type"))) {
			TutorialDialog dialog = TutorialDialog.newInstance(R.layout.timer_tutorial);
			dialog.listener = new TutorialDialog.Listener() {
				@Override
				public void onAccept() {
					User.setNeedsTutorial("tutorial_timer", false);
				}
			};
			cancelDialog();
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				dialog.show(fm.beginTransaction(), "dialog");
			}
		}
	}

	/**
	 * Falls back to the uid when no display name extra is present.
	 */
	private void updateTitle() {
		displayName = getIntent().getStringExtra("display_name");

		if (displayName == null) {
			displayName = uid;
		}

		getSupportActionBar().setTitle(MainApplication.createTitle(displayName));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent must come before loadUid, because every later getIntent read must see the new
		// conversation's extras.
		setIntent(intent);
		loadUid();

		if (chatInputFragment != null) {
			// Close the input view and clear it once it has closed
			chatInputFragment.hasDraft = false;
			chatInputFragment.inputView.setOpen(false);
			chatInputFragment.inputView.post(new ClearInputRunnable(chatInputFragment));
		}
		if (messagesFragment != null) {
			try {
				// Exceptions while switching the messages fragment are only logged, so the switch
				// itself still completes.
				messagesFragment.setUid(null);
				messagesFragment.getLoaderManager().restartLoader(1, null, messagesFragment.loaderCallbacks);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The uid comes from the "uid" extra or, failing that, from the phone number in the first row
	 * of the intent's data uri. The found number is written back as "uid" and type "chat" so later
	 * getIntent reads agree. With no cursor or no row the activity finishes and the title is not set.
	 */
	private void loadUid() {
		uid = getIntent().getStringExtra("uid");

		if (uid == null && getIntent().getData() != null) {
			Uri lookup = getIntent().getData();
			Cursor c = getContentResolver().query(lookup, new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			Intent intent = getIntent();
			boolean found = false;

			// The break means this runs at most once, on the first row.
			while (c != null && c.moveToFirst()) {
				found = true;

				uid = c.getString(0);

				intent.putExtra("uid", uid);
				intent.putExtra("type", "chat");

				break;
			}
			if (c != null)
				c.close();

			if (found) {
				setIntent(intent);
			}

			if (!found) {
				finish();
				return;
			}
		}

		updateTitle();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Bundle stores lists, so the sets are copied into ArrayLists. They are restored in
		// onCreate under the same keys.
		ArrayList attachments = new ArrayList(selectedFront);
		outState.putParcelableArrayList(KEY_SELECTED_FRONT, attachments);

		attachments = new ArrayList(selectedBack);
		outState.putParcelableArrayList(KEY_SELECTED_BACK, attachments);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// If the top back-stack fragment is a BackPressHandler and takes it, back is consumed without
		// popping. Otherwise the top entry is popped. The activity only goes back when nothing was
		// on the stack and the chat input does not consume it.
		int backStackEntryCount = fragmentManager.getBackStackEntryCount();
		boolean popped = false;

		if (backStackEntryCount > 0) {
			Fragment topFragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName());
			if (topFragment != null && topFragment instanceof BackPressHandler && ((BackPressHandler)topFragment).onBackPressed()) {
				popped = true;
			} else {
				fragmentManager.popBackStack();
				popped = true;
			}
		}

		if (!popped && !chatInputFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (User.getUsername() != null) {
			// Loader 0 only runs when a username is known.
			getSupportLoaderManager().restartLoader(0, null, conversationCallbacks);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setViewing(getIntent().getStringExtra("uid"));
			}
		});

		attachmentsFragment = (AttachmentFragment)getSupportFragmentManager().findFragmentByTag("Attachments");
		if (attachmentsFragment != null) {
			attachmentsView.setVisibility(View.VISIBLE);
			getSupportActionBar().hide();
		} else {
			attachmentsView.setVisibility(View.GONE);
			getSupportActionBar().show();
		}

		if(uid != null) {
			// Tag uid and id uid.hashCode() must match how the chat notification was posted, or it
			// stays visible.
			notificationManager.cancel(uid, uid.hashCode());
		}

		// Group chats hide the timer checkbox and skip the read-timestamp query.
		if ("groupchat".equals(getIntent().getStringExtra("type"))) {
			if (chatInputFragment != null) {
				if (chatInputFragment.timerCheckBox != null) {
					chatInputFragment.timerCheckBox.setVisibility(View.GONE);
				}
			}
		} else {
			MainApplication.eventBus.post(ReadTimestamp.query(getIntent().getStringExtra("uid")));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		setViewing(null);
		if ("chat".equals(getIntent().getStringExtra("type"))) {
			// The read timestamp is sent on pause, and only for type "chat".
			send(ReadTimestamp.setFor(getIntent().getStringExtra("uid")));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MainApplication.eventBus.register(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		String autoRes = User.getAutoResponse();
		menu.findItem(R.id.auto_res).setVisible(!TextUtils.isEmpty(autoRes));
		menu.findItem(R.id.leave).setVisible("groupchat".equals(getIntent().getStringExtra("type")));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.auto_res:
				startActivity(new Intent(ChatActivity.this, AutoResponseActivity.class));
				return true;
			case R.id.add_user:
				Intent intent = new Intent(this, ContactActivity.class);
				if ("chat".equals(getIntent().getStringExtra("type"))) {
					intent.putExtra("create_or_add", 0);
					intent.putExtra("from_single", true);
				} else {
					intent.putExtra("create_or_add", 1);
				}
				intent.putExtra("from", getIntent().getStringExtra("uid"));
				startActivity(intent);
				return true;
			case R.id.dictionary:
				startActivity(new Intent(ChatActivity.this, DictionaryActivity.class));
				return true;
			case R.id.leave:
				DialogFragment dialog = LeaveGroupDialog.newInstance(getIntent().getStringExtra("uid"));
				cancelDialog();
				FragmentManager fm = getSupportFragmentManager();
				if (fm != null) {
					dialog.show(fm.beginTransaction(), "dialog");
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		MainApplication.eventBus.unregister(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results come before onResume, so the picker is found here, also after a recreation.
		attachmentsFragment = (AttachmentFragment)getSupportFragmentManager().findFragmentByTag("Attachments");

		// The picker returns the extras path, mimetype and selected. The attachment is marked for
		// upload before the selection is updated.
		if (requestCode == 10000 && resultCode == RESULT_OK) {
			boolean selected = data.getBooleanExtra("selected", false);
			String path = data.getStringExtra("path");
			String mimetype = data.getStringExtra("mimetype");

			Card.Attachment attachment = new Card.Attachment(path, mimetype);
			attachment.needsUploaded = true;

			attachmentsFragment.updateSelection(attachment, selected, null);
		}

		if (requestCode == 17) {
			Uri uri = null;
			// A pending capture uri wins over the uri returned in data.
			uri = ImageGalleryFragment.getCaptureUri();

			if (uri == null && data != null && data.getData() != null) {
				uri = data.getData();
			}

			if (uri != null && resultCode == RESULT_OK) {
				Card.Attachment attachment = new Card.Attachment();
				attachment.needsUploaded = true;

				if (uri != null) {
					// The file path and mime type are read from the _data and mime_type columns of
					// the first row.
					Cursor c = getContentResolver().query(uri, null, null, null, null);

					if (c != null) {
						c.moveToFirst();
						attachment.uri = c.getString(c.getColumnIndex("_data"));
						attachment.mimeType = c.getString(c.getColumnIndex("mime_type"));
						c.close();
					}
				}

				attachmentsFragment.updateSelection(attachment, true, null);

				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(uri);

				this.sendBroadcast(mediaScanIntent);
			} else {
				// On cancel or failure the content at the uri is deleted.
				if (uri != null) {
					getContentResolver().delete(uri, null, null);
				}
			}
		}
	}

	public final void showAttachments(Card.Side side) {
		attachmentsView.setVisibility(View.VISIBLE);

		ValueAnimator animator = ObjectAnimator.ofFloat(attachmentsView, "alpha", new float[]{0, 1});
		animator.setDuration(300);
		animator.start();

		FragmentManager fragmentManager = getSupportFragmentManager();

		if (fragmentManager != null) {
			attachmentsFragment = (AttachmentFragment)fragmentManager.findFragmentByTag("Attachments");

			if (attachmentsFragment == null) {
				// A fragment already under the tag "Attachments" is reused. A new one is seeded
				// with the front or back selection set depending on side.
				attachmentsFragment = side.equals(Card.Side.FRONT) ? AttachmentFragment.newInstance(selectedFront, side) : AttachmentFragment.newInstance(selectedBack, side);
				fragmentManager.beginTransaction().addToBackStack("Attachments").add(R.id.attachments, attachmentsFragment, "Attachments").commit();
			}
		}
	}

	public final void refreshFragment() {
		if (chatInputFragment != null) {
			chatInputFragment.highlightTranslations(chatInputFragment.frontInput.getText());
			chatInputFragment.highlightTranslations(chatInputFragment.backInput.getText());
		}
	}

	@Subscribe
	public void leaveGroup(ConversationRemoveRequest.RemoveResult result) {
		// Only results for this chat's uid are handled.
		if (getIntent().getStringExtra("uid").equals(result.getUuid())) {
			if (result.succeeded()) {
				finish();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
                    Toast.makeText(ChatActivity.this, R.string.failed_leave, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Subscribe
	public void connectivity(final ChatService.ConnectionState state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state.connected) {
					findViewById(R.id.connectivity).setVisibility(View.GONE);
				} else {
					findViewById(R.id.connectivity).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Subscribe
	public void showProgress(final ChatImageUploader.UploadProgress progress) {
		// EMPTY is ignored. Progress with no recipient, or addressed to this uid, adds the
		// fragment once under the tag "progress".
		if (progress != ChatImageUploader.UploadProgress.EMPTY) {
			if (progress.to == null || progress.to.equals(uid)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FragmentManager fragmentManager = getSupportFragmentManager();
						if (fragmentManager != null && fragmentManager.findFragmentByTag("progress") == null) {
							ProgressFragment progress = new ProgressFragment();
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

							ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

							ft.add(R.id.progress_frag, progress, "progress");
							ft.commit();
						}
					}
				});
			}
		}
	}

	private void cancelDialog() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			Fragment frag = fm.findFragmentByTag("dialog");
			if (frag != null && frag instanceof DialogFragment) {
				((DialogFragment)frag).dismiss();
			}
		}
	}

	/**
	 * Copies the first conversation row's display name into the intent and refreshes the title.
	 */
	public final class ConversationLoaderCallbacks implements LoaderManager.LoaderCallbacks {
		private ChatActivity activity;

		public ConversationLoaderCallbacks() {

		}

		private ConversationLoaderCallbacks(ChatActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onLoadFinished(Loader l, Object tcursor) {
			ConversationCursor cursor = (ConversationCursor)tcursor;

			if (cursor.moveToFirst()) {
				Conversation c = (Conversation)cursor.get();

				String name = c.getDisplayName();

				if (name != null) {
					Intent intent = activity.getIntent();
					intent.putExtra("display_name", name);
					activity.setIntent(intent);
					activity.updateTitle();
				}
			}
		}

		@Override
		public Loader onCreateLoader(int id, Bundle args) {
			String username = User.getUsername();
			if (username == null) {
				// An empty string keeps the selection arguments non-null when no user is logged
				// in.
				username = "";
			}

			// Rows sent from the current user to this uid, newest first.
			return new ConversationLoader<Conversation>(MainApplication.getInstance(), Conversation.CONTENT_URI, Conversation.ALL, "chatfrom=? AND chatto = ?", new String[]{ username, activity.uid }, "last_updated DESC", new Conversation.Creator());
		}

		@Override
		public void onLoaderReset(Loader l) {

		}
	}
}
