/*
 * Shows a grid of the device's JPEG, PNG and GIF images, newest first, loaded through a
 * CursorLoader, with an extra leading cell that opens the camera. Tapping an image returns its
 * file path through ImageClickListener. The camera flow first inserts an empty media store entry
 * and passes its URI as the capture output. On return it broadcasts a media scan for that URI on
 * success and deletes the entry otherwise. pendingImageUri is static and links the camera click to
 * onActivityResult.
 */
package app.core;

import android.support.v4.widget.CursorAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class GalleryPickerActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks
{
  /**
   * One value for each of the three placeholders in the selection built in onCreateLoader.
   */
  private static final String[] imageMimeTypes = {"image/jpeg", "image/png", "image/gif"};
  private GalleryAdapter adapter;
  private GridView gridView;
  /**
   * Static, so the value survives this instance being recreated in the same process while the
   * camera app is open.
   */
  public static Uri pendingImageUri;
  private View.OnClickListener cameraClickListener;

  public GalleryPickerActivity ()
  {
    // Opens the camera, storing the photo in a new media store entry
    cameraClickListener = new View.OnClickListener ()
    {
      @Override
      public final void onClick (View view)
      {
        Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues ();
        values.put (MediaStore.Images.Media.TITLE, User.getUsername ());
        values.put (MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Cyfr");
        values.put (MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis ());

        // If insert returns null, onActivityResult falls back to the URI in the returned intent.
        pendingImageUri = getContentResolver ().insert (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra (MediaStore.EXTRA_OUTPUT, pendingImageUri);
        // Request code 17 is matched in onActivityResult.
        startActivityForResult (intent, 17);
      }
    };
  }

  @Override
  public final void onLoadFinished (Loader l, Object o)
  {
    Cursor cursor = (Cursor) o;

    // The first load creates the adapter; later loads only swap in the new cursor, and the loader
    // closes the old one.
    if (gridView.getAdapter () == null)
    {
      adapter = new GalleryAdapter (cursor);
      gridView.setAdapter (adapter);
    }
    else
      ((GalleryAdapter) gridView.getAdapter ()).swapCursor (cursor);
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 17)
    {
      Uri imageUri = pendingImageUri;

      if (imageUri == null && data != null && data.getData () != null)
        imageUri = data.getData ();

      // A successful capture is scanned into the media store; a cancelled or failed one has its
      // entry deleted.
      if (imageUri != null && resultCode == RESULT_OK)
      {
        Intent intent = new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData (imageUri);
        sendBroadcast (intent);
      }
      else if (imageUri != null)
        getContentResolver ().delete (imageUri, null, null);
    }
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);

    setContentView (R.layout.attach_image_gallery_fragment);
    gridView = (GridView) (findViewById (R.id.gallery));
  }

  @Override
  public void onResume ()
  {
    super.onResume ();
    // initLoader reuses loader 0 if it already exists, so resuming the activity delivers the
    // existing cursor instead of querying again.
    getSupportLoaderManager ().initLoader (0, null, this);
  }

  @Override
  public final Loader onCreateLoader (int id, Bundle bundle)
  {
    // The null projection returns all columns, including DATA, which bindView reads.
    return new CursorLoader (this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "mime_type=? OR mime_type=? OR mime_type=?", imageMimeTypes, "date_added desc");
  }

  @Override
  public final void onLoaderReset (Loader l)
  {
    // The adapter is null if no load has finished yet.
    if (adapter != null)
      adapter.swapCursor (null);
  }

  /**
   * Shifts the cursor rows down by one grid cell to make room for the camera cell at position 0.
   */
  final class GalleryAdapter extends CursorAdapter
  {
    private LayoutInflater inflater;
    private GalleryPickerActivity activity;

    @Override
    public final int getCount () { return super.getCount () + 1; }

    public GalleryAdapter (Cursor cursor)
    {
      super (GalleryPickerActivity.this, cursor, 0);
      this.inflater = LayoutInflater.from (GalleryPickerActivity.this);
      this.activity = GalleryPickerActivity.this;
    }

    @Override
    public final View newView (Context context, Cursor cursor, ViewGroup viewGroup)
    {
      View view = inflater.inflate (R.layout.profile_gallery_item, null);
      GalleryPickerActivity.GalleryViewHolder galleryViewHolder = new GalleryPickerActivity.GalleryViewHolder (view);
      view.setTag (galleryViewHolder);
      return view;
    }

    // The first cell opens the camera; the others show the cursor's images
    @Override
    public final View getView (int position, View convertView, ViewGroup viewGroup)
    {
      if (position == 0)
      {
        View view = inflater.inflate (R.layout.profile_gallery_item, null);
        GalleryPickerActivity.GalleryViewHolder galleryViewHolder = new GalleryPickerActivity.GalleryViewHolder (view);
        view.setTag (galleryViewHolder);
        galleryViewHolder.imageView.setBackgroundResource (R.drawable.new_photo_swapper);
        galleryViewHolder.imageView.setOnClickListener (activity.cameraClickListener);

        return view;
      }

      // Grid position n shows cursor row n minus 1; for example, position 5 binds row 4.
      return super.getView (position - 1, convertView, viewGroup);
    }

    /**
     * Two view types keep the grid from recycling the camera cell as a photo cell or the other way
     * round.
     */
    @Override
    public final int getItemViewType (int position) { return position == 0 ? 0 : 1; }

    @Override
    public final int getViewTypeCount () { return 2; }

    @Override
    public final void bindView (View view, Context context, Cursor cursor)
    {
      GalleryViewHolder gallery = (GalleryViewHolder) (view.getTag ());

      // CursorAdapter moves the cursor to the row before calling bindView; a cursor outside its
      // rows is rejected.
      if (cursor == null || cursor.isBeforeFirst () || cursor.isAfterLast ())
        throw new IllegalStateException ("Invalid Cursor");

      // The DATA column holds the image's file path, which is used both to load the thumbnail and
      // as the picked result.
      String path = cursor.getString (cursor.getColumnIndex (MediaStore.Images.Media.DATA));

      // Shows a placeholder until the image load finishes.
      gallery.imageView.setImageResource (R.drawable.photo_loading);

      Picasso loader = Picasso.with (gallery.imageView.getContext ());
      Uri uri = Uri.fromFile (new File (path));
      RequestCreator request = loader.load (uri);

      // Scales to 150 by 150 and crops the middle, so every cell is square.
      request.resize (150, 150);
      request.centerCrop ();
      // The holder gets the outcome through its BitmapListener callbacks.
      request.into (gallery);
      // A new listener for each bind, so a recycled view returns the path of the row it now shows.
      gallery.imageView.setOnClickListener (new ImageClickListener (gallery, activity, path));
    }
  }

  static final class GalleryViewHolder implements BitmapListener
  {
    ImageView imageView;

    public GalleryViewHolder (View view){ imageView = (ImageView) (view.findViewById (R.id.gallery_image)); }

    @Override
    public final void onBitmapLoaded (Bitmap bitmap)
    {
      imageView.setImageBitmap (bitmap);
      imageView.setClickable (true);
    }

    /**
     * Clicking stays disabled while an image is loading, until onBitmapLoaded sets the image and
     * enables it again.
     */
    @Override
    public final void onLoadStarted ()
    {
      imageView.setImageResource (R.drawable.photo_error);
      imageView.setClickable (false);
    }
  }
}
