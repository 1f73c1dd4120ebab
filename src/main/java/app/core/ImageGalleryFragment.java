/*
 * Shows the device's JPEG, PNG and GIF images, newest first, in a grid whose first cell is a
 * camera tile, and lets the user toggle images as attachments. A CursorLoader started in onResume
 * queries MediaStore and hands its cursor to onLoadFinished, which creates or refreshes
 * GalleryAdapter. The selection list is shared by three writers: the cells' check buttons, the
 * parent AttachmentFragment through onSelectionChanged, and the arguments given to newInstance.
 * Tapping a thumbnail loads a screen-sized bitmap before opening ZoomImageActivity, and the camera
 * tile inserts an empty MediaStore row for the camera app to fill.
 */
package app.core;

import android.support.v4.widget.CursorAdapter;
import android.support.v4.app.Fragment;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public final class ImageGalleryFragment extends Fragment
	implements LoaderManager.LoaderCallbacks<Cursor>,
			AttachmentFragment.AttachmentListener
{


	/* ========================================================================================== */
	// Fields
	/* ========================================================================================== */

	// Static
	private static final String[] MIME_TYPES = {"image/jpg", "image/jpeg", "image/png", "image/gif"};
	/**
	 * Holds the content Uri made by the most recent camera-tile tap, read back through
	 * getCaptureUri once the camera result arrives.
	 */
	public static Uri captureUri;

	// Private
	private GalleryAdapter adapter;
	/**
	 * Kept from onCreateView so onLoadFinished can tell a first load (no adapter yet) from a
	 * reload.
	 */
	private GridView gridView;

	/**
	 * Compared by contains and remove, so matching a bound cell against this list relies on
	 * Card.Attachment's equality, not identity, since bindView builds new attachment objects.
	 */
	ArrayList<Card.Attachment> selectedItems = new ArrayList<>();


	/* ========================================================================================== */
	// Events
	/* ========================================================================================== */

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The first cursor builds the adapter; later cursors are swapped in, and swapCursor leaves
		// closing the old cursor to the loader that owns it.
		if (gridView.getAdapter() == null)
		{
			adapter = new GalleryAdapter(cursor);
			gridView.setAdapter(adapter);
		}
		else
		{
			((GalleryAdapter) gridView.getAdapter()).swapCursor(cursor);
		}
	}


	/* ========================================================================================== */
	// Creation
	/* ========================================================================================== */

	public static ImageGalleryFragment newInstance(TreeSet<Card.Attachment> selectedAttachments)
	{
		ImageGalleryFragment fragment = new ImageGalleryFragment();

		Bundle args = new Bundle();
		// Bundle stores parcelables only as an ArrayList, so the set is copied in its iteration
		// order.
		args.putParcelableArrayList("selected", new ArrayList<>(selectedAttachments));
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Replaces the field's empty list, so the fragment has to be made through newInstance:
		// without arguments getArguments() returns null here.
		selectedItems = getArguments().getParcelableArrayList("selected");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent, so the layout's root layout parameters are not applied from a
		// container.
		View view = inflater.inflate(R.layout.attach_image_gallery_fragment, null);

		gridView = (GridView) view.findViewById(R.id.gallery);

		return view;
	}


	/* ========================================================================================== */
	// Flow
	/* ========================================================================================== */

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// initLoader reuses loader 0 if it already exists, so each later resume gets the existing
		// cursor again instead of running a new query.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle savedInstanceState)
	{
		// A null projection returns every column, which covers the SIZE, DATA, MIME_TYPE and
		// ORIENTATION values bindView reads. The four placeholders are bound in order to the four
		// entries of MIME_TYPES.
		return new CursorLoader(
				getActivity(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.MIME_TYPE + "=? OR " +
				MediaStore.Images.Media.MIME_TYPE + "=? OR " +
				MediaStore.Images.Media.MIME_TYPE + "=? OR " +
				MediaStore.Images.Media.MIME_TYPE + "=?",
				MIME_TYPES,
				MediaStore.Images.Media.DATE_ADDED + " desc"
		);
	}

	public static Uri getCaptureUri()
	{
		return captureUri;
	}


	/* ========================================================================================== */
	// Util
	/* ========================================================================================== */

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{

		// Drops the adapter's hold on the cursor the loader is about to close. The check covers a
		// reset that comes before the first load has finished.
		if (adapter != null)
			adapter.swapCursor(null);
	}

	@Override
	public void onSelectionChanged(Card.Attachment attachment, boolean selected)
	{
		// Applies a change reported from outside the grid, then rebinds cells so their check marks
		// follow. Before the first load has finished there is no adapter and no cell to rebind.
		if (selected)
		{
			selectedItems.add(attachment);
		}
		else
		{
			selectedItems.remove(attachment);
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Per-cell state stored in the cell's tag. The starting empty item has no uri, so the first
	 * bind of a new cell never matches and always starts a thumbnail load.
	 */
	static final class GalleryViewHolder
	{

		Card.Attachment item;

		ImageView imageView;
		View bottomPadding;
		ImageView checkView;
		View loadingSpinner;

		/**
		 * Set from the cursor on each bind, or -1 when the ORIENTATION column is absent.
		 */
		int orientation;
		Callback callback;

		public GalleryViewHolder(View view)
		{
			this.item = new Card.Attachment();

			this.imageView = (ImageView) view.findViewById(R.id.gallery_image);
			this.checkView = (ImageView) view.findViewById(R.id.check_image);
			this.bottomPadding = view.findViewById(R.id.bottom_padding);
			this.loadingSpinner = view.findViewById(R.id.loading_spinner);
			// A cell becomes clickable and shows its check box once its thumbnail loads (onStart),
			// and neither when the load fails (onStop).
			callback = new Callback()
			{
				@Override public void onStart()
				{
					imageView.setClickable(true);
					checkView.setVisibility(View.VISIBLE);
				}

				@Override public void onStop()
				{
					imageView.setClickable(false);
					checkView.setVisibility(View.GONE);
				}
			};
		}

		public void setSelected(boolean selected)
		{
			// Switches the check drawable by level: 1 shows selected, 0 unselected.
			checkView.setImageLevel(selected ? 1 : 0);
		}
	}

	/**
	 * Adds one extra row at position 0 for the camera tile and shifts every cursor row down by
	 * one. For example, a cursor of 3 images gives a count of 4, and grid position 2 shows cursor
	 * row 1.
	 */
	final class GalleryAdapter extends CursorAdapter
	{
		private LayoutInflater inflater;

		public GalleryAdapter(Cursor cursor)
		{
			super(getActivity(), cursor, 0);
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = inflater.inflate(R.layout.gallery_image_child, null);
			GalleryViewHolder holder = new GalleryViewHolder(view);
			view.setTag(holder);
			// New cells start unchecked. bindView then sets the real state from selectedItems.
			holder.setSelected(false);
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The camera tile is inflated fresh each time and ignores convertView. Its separate
			// view type keeps the grid from handing it to an image row to recycle.
			if (position == 0)
			{
				View view = inflater.inflate(R.layout.gallery_image_child, null);
				final GalleryViewHolder holder = new GalleryViewHolder(view);
				view.setTag(holder);
				holder.imageView.setBackgroundResource(R.drawable.new_photo_swapper);
				holder.checkView.setVisibility(View.GONE);
				holder.imageView.setOnClickListener(cameraListener);
				return view;
			}
			// super.getView moves the cursor to the shifted row and then calls newView or
			// bindView.
			return super.getView(position - 1, convertView, parent);
		}

		@Override
		public int getCount()
		{
			return super.getCount() + 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			if (position == 0)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor)
		{
			final GalleryViewHolder holder = (GalleryViewHolder) view.getTag();
			final long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

			if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast())
			{
				throw new IllegalStateException("Invalid Cursor");
			}

			holder.loadingSpinner.setVisibility(View.GONE);

			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));

			final int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

			if (orientationIndex >= 0)
			{
				holder.orientation = cursor.getInt(orientationIndex);
			}
			else
			{
				holder.orientation = -1;
			}

			// A recycled cell still showing the same file keeps its thumbnail, which avoids
			// reloading it. A different path gets a new attachment and a 150×150 center-cropped
			// load whose callback enables the cell on success.
			if (!path.equals(holder.item.uri))
			{
				holder.item = new Card.Attachment();
				holder.item.uri = path;
				holder.item.mimeType = mimeType;
				holder.item.needsUploaded = true;

				Picasso loader = Picasso.with(holder.imageView.getContext());
				Uri uri = Uri.fromFile(new File(holder.item.uri));
				RequestCreator request = loader.load(uri);
				request.placeholder(R.drawable.photo_loading);
				request.error(R.drawable.photo_error);
				request.resize(150, 150);
				request.centerCrop();

				request.into(holder.imageView, holder.callback);
			}

			// Only the cell for the cursor's final row shows the bottom padding view; recycled
			// cells hide it again.
			if (cursor.getPosition() == cursor.getCount() - 1)
			{
				holder.bottomPadding.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.bottomPadding.setVisibility(View.GONE);
			}

			holder.setSelected(selectedItems.contains(holder.item));

			holder.checkView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					boolean isImage = ChatImageUploader.isImageMime(holder.item.mimeType);
					// Rejects a file that is not an image and is larger than 6291456 bytes (6 ×
					// 1024 × 1024), before any selection change happens.
					if (!isImage && size > 6291456L)
					{
						Toast.makeText(MainApplication.getInstance(), R.string.too_large, Toast.LENGTH_LONG).show();
						return;
					}
					AttachmentFragment parent = (AttachmentFragment) getFragment().getParentFragment();

					// Removing an item is always allowed. Adding one needs the parent's
					// canAddAttachment. Either way the local list, the check mark and the parent
					// are updated together.
					if (getFragment().selectedItems.contains(holder.item))
					{
						getFragment().selectedItems.remove(holder.item);
						holder.setSelected(false);
						parent.updateSelection(holder.item, false, getFragment());
					}
					else
					{
						if (parent.canAddAttachment())
						{
							getFragment().selectedItems.add(holder.item);
							holder.setSelected(true);
							parent.updateSelection(holder.item, true, getFragment());
						}
					}
				}
			});

			holder.imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					holder.loadingSpinner.setVisibility(View.VISIBLE);

					// The tapped cell's screen position and size are passed on to
					// ZoomImageActivity.
					final int[] location = new int[2];
					view.getLocationOnScreen(location);

					final Intent intent = new Intent(getActivity(), ZoomImageActivity.class);
					final int orientation = getResources().getConfiguration().orientation;
					final int pixelWidth = getResources().getDisplayMetrics().widthPixels;
					final int pixelHeight = getResources().getDisplayMetrics().heightPixels;

					BitmapListener listener = new BitmapListener()
					{
						@Override
						public void onBitmapLoaded(Bitmap bitmap)
						{
							intent.putExtra("orientaion", orientation)
							      .putExtra("size", size)
							      .putExtra("path", holder.item.uri)
							      .putExtra("mimetype", holder.item.mimeType)
							      .putExtra("left", location[0])
							      .putExtra("top", location[1])
							      .putExtra("width", view.getWidth())
							      .putExtra("height", view.getHeight())
							      .putExtra("selected", selectedItems.contains(holder.item))
							      .putExtra("layout", R.layout.zoom_from_gallery);
							Context context = holder.loadingSpinner.getContext();
							// The launch happens only when the cell's context is an Activity.
							// overridePendingTransition(0, 0) turns off the default window
							// animation.
							if (context != null && context instanceof Activity)
							{
								((Activity) context).startActivityForResult(intent, 10000);
								((Activity) context).overridePendingTransition(0, 0);
							}
							holder.loadingSpinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadStarted()
						{
							holder.loadingSpinner.setVisibility(View.GONE);
						}
					};
					// Picasso holds its targets weakly, so the listener is kept reachable through
					// the view's tag and the LOADING collection until the bitmap arrives.
					view.setTag(listener);

					Picasso loader = Picasso.with(getActivity());
					Uri uri = Uri.fromFile(new File(holder.item.uri));
					RequestCreator request = loader.load(uri);
					// Scaled to fit inside the screen's pixel size, keeping its aspect ratio.
					request.resize(pixelWidth, pixelHeight);
					request.centerInside();

					BitmapListener.LOADING.add(listener);
					request.into(listener);
				}
			});
		}

		final ImageGalleryFragment getFragment()
		{
			return ImageGalleryFragment.this;
		}
	}

	private View.OnClickListener cameraListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, User.getUsername());
			values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Cyfr");
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

			// Inserting the row first gives the camera app a content Uri to write into. The Uri
			// stays in the static field so it is still there when the result with request code 17
			// comes back to the activity.
			captureUri = getActivity().getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
			getActivity().startActivityForResult(intent, 17);
		}
	};

}
