/*
 * Shows a grid of stickers built from two parallel resource arrays and keeps a list of selected
 * sticker attachments in step with the parent AttachmentFragment. newInstance stores the starting
 * selection in the arguments, and onCreate reads it back. A tap toggles a sticker locally and
 * reports it to the parent with updateSelection. The parent reports changes made elsewhere through
 * onSelectionChanged. Each bound cell shows its check mark from whether the list contains its
 * attachment.
 */
package app.core;

import android.support.v4.app.Fragment;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvatro.cyfr.R;

import java.util.ArrayList;
import java.util.TreeSet;

public final class StickerGalleryFragment extends Fragment implements AdapterView.OnItemClickListener, AttachmentFragment.AttachmentListener {

    private GridView gridView;
    private TypedArray stickers;
    private String[] stickerNames;
    private StickerAdapter adapter;

    private ArrayList<Card.Attachment> selected = new ArrayList<>();


    /**
     * The TreeSet is copied into an ArrayList because the Bundle stores a parcelable ArrayList
     * under the key "selected", which onCreate reads.
     */
    public static StickerGalleryFragment newInstance(TreeSet<Card.Attachment> selected) {
        StickerGalleryFragment fragment = new StickerGalleryFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("selected", new ArrayList<>(selected));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a fragment built by newInstance, because other fragments have no arguments to
        // read.
        selected = getArguments().getParcelableArrayList("selected");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.attach_image_gallery_fragment, null);
        gridView = (GridView) root.findViewById(R.id.gallery);

        Resources r = getActivity().getResources();
        // The stickers and stickerNames arrays are paired by index, and the adapter uses one
        // position for both.
        stickers = r.obtainTypedArray(R.array.stickers);
        stickerNames = r.getStringArray(R.array.sticker_names);
        adapter = new StickerAdapter(stickers, stickerNames);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onSelectionChanged(Card.Attachment a, boolean add) {
        if (add) {
            selected.add(a);
        } else {
            selected.remove(a);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent fragment must be an AttachmentFragment, or this cast fails.
        AttachmentFragment f = (AttachmentFragment) getParentFragment();
        ImageHolder holder = (ImageHolder) view.getTag();

        // Removing a sticker is always allowed, but adding one needs the parent's
        // canAddAttachment; otherwise the tap does nothing.
        if (selected.contains(holder.sticker)) {
            selected.remove(holder.sticker);
            holder.setSelected(false);
            f.updateSelection(holder.sticker, false, this);
        } else if (f.canAddAttachment()) {
            selected.add(holder.sticker);
            holder.setSelected(true);
            f.updateSelection(holder.sticker, true, this);
        }
    }


    static final class ImageHolder {
        ImageView image;
        private ImageView check;
        View padding;

        /**
         * Replaced with a new attachment each time getView binds this holder.
         */
        Card.Attachment sticker = new Card.Attachment();

        public ImageHolder(View root) {
            image = (ImageView) root.findViewById(R.id.gallery_image);
            check = (ImageView) root.findViewById(R.id.check_image);
            padding = root.findViewById(R.id.bottom_padding);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        public void setSelected(boolean selected) {
            // Image level 1 draws the checked state and 0 the unchecked one.
            check.setImageLevel(selected ? 1 : 0);
        }
    }

    final class StickerAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;
        private TypedArray icons;

        public StickerAdapter(TypedArray icons, String[] names) {
            super(getActivity(), 0, names);
            this.icons = icons;
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is made once per inflated view and kept in its tag, where getView and
            // onItemClick read it back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gallery_image_child, parent, false);
                convertView.setTag(new ImageHolder(convertView));
            }

            ImageHolder holder = (ImageHolder) convertView.getTag();
            // Rebuilt on every bind, so selection lookups depend on Card.Attachment equals, not on
            // identity; a name "smile" becomes "sticker:smile".
            holder.sticker = new Card.Attachment("sticker:" + getItem(position), getString(R.string.sticker_mimetype));

            Integer resId = icons.getResourceId(position, -1);
            // Only the last cell shows the bottom padding; with 12 names that is position 11.
            boolean last = (position == getCount() - 1);
            holder.image.setImageResource(resId);

            if (last) {
                holder.padding.setVisibility(View.VISIBLE);
            } else {
                holder.padding.setVisibility(View.GONE);
            }

            holder.setSelected(selected.contains(holder.sticker));


            return convertView;
        }
    }
}
