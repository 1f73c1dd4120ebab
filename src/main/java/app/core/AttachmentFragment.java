/*
 * A full-screen picker gathers up to five attachments (photos, locations, stickers) for one side
 * of a card. The radio buttons swap a child fragment into the attachment_frag container. Child
 * fragments and the preview gallery both report changes through updateSelection, which edits the
 * shared TreeSet, notifies the current child unless that child sent the change, and rebuilds the
 * preview adapter. Attach fades the view and pops the back stack, and onStop then copies the set
 * into the ChatActivity's front or back selection. Cancel clears the set and marks the fragment
 * cancelled, so onStop writes nothing back. Build the fragment through newInstance so that the
 * selection and side are set before its view exists.
 */
package app.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatro.cyfr.ChatActivity;
import com.alvatro.cyfr.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TreeSet;

public final class AttachmentFragment extends Fragment implements BackPressHandler
{
	/**
	 * The working selection, kept in the attachments' natural order; preview gallery positions
	 * index into its toArray order.
	 */
	private TreeSet selected;
	/**
	 * Set by the back or cancel path so onStop skips writing the selection back; reset in
	 * onDetach.
	 */
	private boolean cancelled = false;
	/**
	 * Which card side is being edited; it picks the activity field onStop writes and is named in
	 * the too-many-attachments toast.
	 */
	private Card.Side source;
	
	private RadioGroup optionsGroup;
	
	private RadioButton photoButton,
	locationButton,
	stickerButton;
	
	
	
	private TextView cancelButton,
	attachButton;
	private View rootView;
	
	
	
	private PreviewAdapter adapter;
	private Gallery previewGallery;
	
	/**
	 * Each radio button swaps in its matching picker. The photo and sticker pickers receive the
	 * current selection; the location picker does not.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.attach_photo_button: {
					ImageGalleryFragment fragment = ImageGalleryFragment.newInstance(selected);
					showFragment(fragment);
				} break;
				case R.id.attach_loc_button: {
					LocationFragment fragment = new LocationFragment();
					showFragment(fragment);
				} break;
				case R.id.attach_sticker_button: {
					StickerGalleryFragment fragment = StickerGalleryFragment.newInstance(selected);
					showFragment(fragment);
				} break;
				
			}
		}
	};
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.attachment_fragment, null);
		
		rootView = view.findViewById(R.id.root);
		
		//	Define radio buttons
		optionsGroup = (RadioGroup) view.findViewById(R.id.attachment_options);
		photoButton = (RadioButton) view.findViewById(R.id.attach_photo_button);
		locationButton = (RadioButton) view.findViewById(R.id.attach_loc_button);
		stickerButton = (RadioButton) view.findViewById(R.id.attach_sticker_button);
		
		
		previewGallery = (Gallery) view.findViewById(R.id.preview_gallery);
		
		// The adapter copies the set into its own list here, so it only follows later changes
		// because updateSelection rebuilds it.
		adapter = new PreviewAdapter(getActivity(), 0, selected);
		previewGallery.setAdapter(adapter);
		
		previewGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,
					long itemID)
			{
				// The position maps into the set's iteration order, which matches the adapter's
				// list since both are filled from the same set. Tapping a preview removes that
				// attachment, and with no sender the current child is told as well.
				Card.Attachment selectedItem = (Card.Attachment) selected.toArray()[position];
				updateSelection(selectedItem, false, null);
			}
			
		});
		
		
		photoButton.setOnClickListener(clickListener);
		locationButton.setOnClickListener(clickListener);
		stickerButton.setOnClickListener(clickListener);
		//	Set up button listeners
		
		cancelButton = (TextView) view.findViewById(R.id.cancel_button);
		attachButton = (TextView) view.findViewById(R.id.attach_button);
		
		attachButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Attach keeps the selection, and the onStop that follows the pop copies it to the
				// activity.
				animateOut();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Typeface tf = MainApplication.getProximaBold();
		cancelButton.setTypeface(tf);
		attachButton.setTypeface(tf);

		// On a retained instance currentFragment survives, so a recreated view keeps its child;
		// only the first creation defaults to the photo picker.
		if (currentFragment == null)
		{
			photoButton.setChecked(true);
			ImageGalleryFragment fragment = ImageGalleryFragment.newInstance(selected);
			showFragment(fragment);
		}

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps selected, source and currentFragment across configuration
		// changes.
		setRetainInstance(true);
	}



	@Override
	public void onResume()
	{
		super.onResume();
		((ActionBarActivity)getActivity()).getSupportActionBar().hide();
		// The gallery is only made visible here; an empty selection leaves whatever visibility the
		// layout gives it.
		if (!selected.isEmpty())
			previewGallery.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		((ActionBarActivity)getActivity()).getSupportActionBar().show();
		// Reset so a retained instance that is attached again starts out not cancelled.
		cancelled = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (!cancelled)
		{
			// This runs on every stop that is not a cancel, so the activity's selection is
			// refreshed even when the screen merely goes to the background.
			ChatActivity activity = ((ChatActivity)getActivity());
			// A copy goes to the activity, so a later cancel's clear leaves the activity's set alone.
			TreeSet attachments = new TreeSet(selected);
			Card.Side cardSide = source;
			if (cardSide.equals(Card.Side.FRONT))
			{
				activity.selectedFront = attachments;
				// For the front side, backHasText follows the attachment count and the send button
				// is enabled when either flag holds; the back side only stores the set.
				activity.chatInputFragment.backHasText = activity.selectedFront.size() > 0;
				activity.chatInputFragment.sendButton.setEnabled(activity.chatInputFragment.backHasText || activity.chatInputFragment.frontHasText);
			}
			else
				activity.selectedBack = attachments;
			
			ChatInputFragment input = activity.chatInputFragment;
			int count = attachments.size();
			// The matching side's attach icon is updated to show the count, so zero attachments
			// also updates it.
			if (cardSide == Card.Side.FRONT)
				input.setAttachIcon(input.attachFrontButton, count);
			else
				input.setAttachIcon(input.attachBackButton, count);
		}
	}
	
	/**
	 * Copies the caller's set into the one the constructor made, so later edits here do not touch
	 * the caller's set.
	 */
	public static AttachmentFragment newInstance(TreeSet selected, Card.Side source)
	{
		AttachmentFragment fragment = new AttachmentFragment();
		fragment.selected.clear();
		fragment.selected.addAll(selected);
		fragment.source = source;
		return fragment;
	}
	
	@Override
	public boolean onBackPressed(){
		// The flag is set before animateOut pops the back stack, so the resulting onStop already
		// sees it. The activity's earlier copy is unaffected by the clear.
		cancelled = true;
		selected.clear();
		animateOut();
		return true;
	}
	
	public void animateOut()
	{
		// Fades the whole root from opaque to transparent over 300 ms.
		ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "alpha", 1f, 0f);
		animator.setDuration(300);
		Animator.AnimatorEventHandler listener = new Animator.AnimatorEventHandler() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The back stack is popped as the fade begins, not when it ends; the manager is
				// null once the fragment is detached.
				FragmentManager manager = getFragmentManager();
				if (manager != null)
					manager.popBackStack();
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		};
		//	Register the listener directly on the animator's listener list
		if (animator.listeners == null)
			animator.listeners = new ArrayList<>();
		// The listeners list may not exist before the first listener is added, so it is created
		// first if needed.
		animator.listeners.add(listener);
		animator.start();
	}
	
	private Fragment currentFragment;
	private void showFragment(Fragment fragment)
	{
		// Recorded before the transaction so the check in onCreateView sees a child already
		// chosen.
		currentFragment = fragment;
		FragmentManager fm = getChildFragmentManager();
		
		ObjectAnimator animator = ObjectAnimator.ofFloat(fragment, "alpha", 0f, 1f);
		animator.setDuration(300);
		animator.start();

		if (fm != null)
		{
			FragmentTransaction transaction = fm.beginTransaction();
			// The tag is how updateSelection finds the current child, and replace keeps exactly
			// one child in the container.
			transaction.replace(R.id.attachment_frag, fragment, "attachement_type").commit();
		}
	}



	public AttachmentFragment()
	{
		selected = new TreeSet();
	}
	
	public boolean canAddAttachment()
	{
		// With four attachments a fifth may still be added; with five, a toast naming the side is
		// shown and false is returned.
		if (selected.size() < 5)
			return true;
		else
		{
			String error = getString(R.string.max_attachments_layer, source.getDisplayName());
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
		}
		return false;
	}







	/**
	 * A status of true adds the item if there is room, and false removes it; adding a duplicate
	 * leaves the set unchanged. The sender is excluded from the notification so a child is not
	 * told about its own change.
	 */
	public void updateSelection(Card.Attachment item, boolean status, Fragment sender)
	{
		if (status)
		{
			if (canAddAttachment())
				selected.add(item);
		}
		else
			selected.remove(item);
		
		
		previewGallery.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);

		FragmentManager fm = getChildFragmentManager();
		
		if (fm != null)
		{
			Fragment fragment = fm.findFragmentByTag("attachement_type");
			
			if (fragment != null && fragment != sender && fragment instanceof AttachmentListener)
			{
				((AttachmentListener)fragment).onSelectionChanged(item, status);
			}
		}
		
		
		// Rebuilt from the whole set so the adapter's order always matches selected.toArray. Below
		// Honeycomb, addAll is not available, so items are added one by one.
		adapter.clear();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			adapter.addAll(selected);
		else
		{
			for (Object ite : selected)
			{
                adapter.add((Card.Attachment) ite);
			}
		}
	}
	
	/**
	 * Implemented by child pickers that mirror selection changes made elsewhere, such as a removal
	 * from the preview gallery.
	 */
	public static interface AttachmentListener
	{
		public void onSelectionChanged(Card.Attachment item, boolean status);
	}
	
	
	static final class PreviewAdapter extends ArrayAdapter<Card.Attachment>
	{
		private static final byte[] ENCODED_BYTES = {91, 106, 35, -120, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17,
				-14, 62, -29, -52, -7, -14, 7, -27, -4};

		public PreviewAdapter(FragmentActivity context, int resource, TreeSet objects) {
			// The resource argument is ignored, and the set is copied into a list in its iteration
			// order.
			super(context, 0, new ArrayList(objects));
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = LayoutInflater.from(getContext()).inflate(R.layout.selected_item_preview, null);
			ImageView image = (ImageView) itemView.findViewById(R.id.selected_item);
			itemView.findViewById(R.id.remove_attachment);
			
			
			Card.Attachment attach = getItem(position);
			
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			
			// Location attachments show a fixed location drawable over the shadow background.
			if ("application/x-location".equals(attach.mimeType))
			{
				image.setBackgroundResource(R.drawable.attachment_shadow);
				Picasso loader = Picasso.with(image.getContext());
				RequestCreator request = loader.load(R.drawable.attachment_location);
				request.into(image, null);
			}
			else
			{
				Context context = getContext();
				String stickerMimeType;
				//	Resolves the sticker mime type through a reflective call on a decoded class name
				try {
					// The 23-byte class name is built one byte at a time. The first byte is 97,
					// and each next byte is the previous one minus key[keyIndex] minus 8, reading
					// the key from index 4 onward. new String(bytes, 0) turns each byte into a
					// char with a zero high byte. getString(int) is then invoked on the context
					// with the sticker_mimetype resource id.
					Object[] args = {R.string.sticker_mimetype};
					int index = 0;
					int value = 97;
					int keyIndex = 3;
					byte[] key = ENCODED_BYTES;
					byte[] name = new byte[23];
					while (true) {
						keyIndex++;
						name[index] = (byte) value;
						if (index == 22) {
							stickerMimeType = (String) Class.forName(new String(name, 0)).getMethod("getString", int.class)
									.invoke(context, args);
							break;
						}
						index++;
						value = value - key[keyIndex] - 8;
					}
				} catch (Throwable e) {
					// The cause is rethrown unchecked, which for a failed invoke is the exception
					// getString itself threw.
					throw rethrow(e.getCause());
				}

				// Stickers show their drawable without the shadow, centred inside the view at its
				// own size.
				if (stickerMimeType.equals(attach.mimeType))
				{
					image.setBackgroundDrawable(null);
					image.setImageResource(getStickerResource(attach.uri));
					image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
				else
				{
					image.setBackgroundResource(R.drawable.attachment_shadow);
					
					Picasso loader = Picasso.with(image.getContext());
					// Any other attachment's uri is read as a local file path and loaded as a
					// square thumb_size thumbnail, centre-cropped.
					Uri uri = Uri.fromFile(new File(getItem(position).uri));
					
					RequestCreator request = loader.load(uri).resizeDimen(R.dimen.thumb_size, R.dimen.thumb_size);
					request.centerCrop();
					request.into(image, null);
				}
			}

			
			return itemView;
		}

		/**
		 * The cast to T is erased at runtime, so any throwable, checked or not, passes out
		 * undeclared; the return type lets callers write throw rethrow(...).
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
		
	}






	private static int getStickerResource(String uri) {
		// An uri such as "sticker:12" resolves to the static field R.drawable.sticker_12.
		String[] values = uri.split(":");
		try {
			// A uri without a colon makes values[1] throw, and an unknown sticker name has no such
			// field; both are caught below and give -1.
			Field field = R.drawable.class.getDeclaredField("sticker_"+values[1]);
			return field.getInt(null);
		}
		catch(Exception exc) {
			exc.printStackTrace();
			return -1;
		}
    }
		
	
	
}
