/*
 * Builds one square ImageView per attachment and places the views left to right, starting a new
 * row whenever the next thumbnail would pass the inner width. onMeasure and onLayout apply the
 * same wrap rule in the same child order, so the measured size matches where the children end up.
 * Stickers come from drawables named after the uri, geo uris show a fixed icon, and any other uri
 * is loaded and cropped to size through Picasso.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvatro.cyfr.R;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows a message side's attachments as thumbnails in rows that wrap. A tap opens a location in
 * a map app and an image full screen.
 */
public class AttachmentFlowLayout extends ViewGroup {
    /**
     * The gap in pixels, read once from a dimension resource, used both between thumbnails in a
     * row and between rows.
     */
    private final int gap;

    public AttachmentFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = getResources().getDimensionPixelSize(R.dimen.attachment_gap);
    }

    /**
     * Every old child is removed first, so calling this again replaces the thumbnails rather than
     * adding to them; a null array leaves the layout empty.
     */
    public void bindAttachments(Card.Attachment[] attachments) {
        removeAllViews();
        if (attachments == null) {
            return;
        }
        int size = getResources().getDimensionPixelSize(R.dimen.thumb_size);
        for (final Card.Attachment attachment : attachments) {
            final ImageView image = new ImageView(getContext());
            image.setLayoutParams(new LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A sticker is fitted inside its square without cropping and gets no click listener;
            // substring(8) drops the eight-character "sticker:" prefix, so "sticker:cat" looks up
            // the drawable "sticker_cat".
            if (attachment.uri.startsWith("sticker:")) {
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                image.setImageResource(getResources().getIdentifier("sticker_" + attachment.uri.substring(8), "drawable", getContext().getPackageName()));
            } else if (attachment.uri.startsWith("geo:")) {
                image.setImageResource(R.drawable.attachment_location);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.uri)));
                    }
                });
            } else {
                // A leading slash marks a file path on the device, which is loaded as a file uri
                // and passed to the zoom screen under "path"; anything else is parsed as a uri and
                // passed under "uri".
                boolean local = attachment.uri.startsWith("/");
                Picasso.with(getContext()).load(local ? Uri.fromFile(new File(attachment.uri)) : Uri.parse(attachment.uri))
                        .placeholder(R.drawable.photo_loading).error(R.drawable.photo_error)
                        .resize(size, size).centerCrop().into(image);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The thumbnail's position on screen and its size are handed to the zoom
                        // activity together with the orientation and layout id.
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        Intent intent = new Intent(v.getContext(), ZoomImageActivity.class)
                                .putExtra(local ? "path" : "uri", attachment.uri)
                                .putExtra("mimetype", attachment.mimeType)
                                .putExtra("left", location[0])
                                .putExtra("top", location[1])
                                .putExtra("width", v.getWidth())
                                .putExtra("height", v.getHeight())
                                .putExtra("orientaion", v.getResources().getConfiguration().orientation)
                                .putExtra("layout", R.layout.zoom_image);
                        v.getContext().startActivity(intent);
                    }
                });
            }
            addView(image);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width mode means there is no limit, so every child stays on the first
        // row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x > 0 test keeps a child that is wider than the row on the current row when it
            // comes first, instead of pushing it onto an empty row.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            // x carries a trailing gap after each child, and width subtracts it so the widest row
            // ends at its last child's edge; with a gap of 4 and two 100-px thumbnails, x becomes
            // 208 and width 204.
            x += child.getMeasuredWidth() + gap;
            width = Math.max(width, x - gap);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The height is the top of the last row plus that row's tallest child; resolveSize then
        // fits both sizes to the parent's specs.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Wrapping here uses the width actually assigned, which can differ from the spec width
        // used while measuring.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                    getPaddingLeft() + x + child.getMeasuredWidth(), getPaddingTop() + y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
