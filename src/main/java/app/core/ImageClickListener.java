/*
 * Returns the file path of a tapped gallery image to the caller of GalleryPickerActivity as a
 * RESULT_OK intent, then closes the picker; a null or empty path does nothing.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

final class ImageClickListener implements View.OnClickListener
{
  private String path;
  private GalleryPickerActivity activity;
  private GalleryPickerActivity.GalleryViewHolder holder;

  ImageClickListener (GalleryPickerActivity.GalleryViewHolder holder, GalleryPickerActivity activity, String path)
  {
    this.holder = holder;
    this.activity = activity;
    this.path = path;
  }

  // Returns the picked image path as the activity's result
  @Override
  public final void onClick (View v)
  {
    if (!TextUtils.isEmpty (path))
    {
      // Uri.parse on a bare path gives a URI with no scheme, unlike the file URI used to load the
      // thumbnail.
      Uri uri = Uri.parse (path);
      Intent intent = new Intent ();
      intent.setData (uri);
      activity.setResult (Activity.RESULT_OK, intent);
      activity.finish();
    }
  }
}
