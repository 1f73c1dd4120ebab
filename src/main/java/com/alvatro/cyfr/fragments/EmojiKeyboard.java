/*
 * An emoji keyboard fragment. It parses emoji groups once from a raw resource, using the
 * application's mapper, into a static array that every instance shares. It shows those groups as
 * ViewPager pages, with a row of control-bar buttons that switch pages. Picked emoji go into a
 * static LRU cache of recent ones, which onStop saves to SharedPreferences as ranked keys and
 * onCreate reads back. Picks and delete presses go to the host through the public emojiListener.
 * Emoji can also become ImageSpans sized by a dimension, so they can be drawn inline in text.
 */
package com.alvatro.cyfr.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.ImageSpan;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvatro.cyfr.R;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import app.core.MainApplication;

public final class EmojiKeyboard extends Fragment {

    /**
     * Holds at most 25 entries, keyed by the emoji string and shared across instances. snapshot()
     * lists entries from least to most recently used, and put() on an existing key moves that
     * entry to the most recent end.
     */
    private static LruCache<String, Emoji> recentEmojis = new LruCache<>(25);
    /**
     * Stays null until a load succeeds, so each later call to loadEmojiGroups tries the parse
     * again.
     */
    private static EmojiGroup[] emojiGroups;

    public EmojiKeyboard() {
        loadEmojiGroups();
    }

    /**
     * Parses only while the array is null. Any exception is printed and swallowed, which leaves
     * the array null.
     */
    private static void loadEmojiGroups() {
        if (emojiGroups == null) {
            try {
                emojiGroups = MainApplication.getMapper().readValue(
                        readStream(MainApplication.getInstance().getResources().openRawResource(R.raw.emoji)), EmojiGroup[].class
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans the groups in resource order and returns the first group's match for code point c, or
     * null if no group has it.
     */
    public static Emoji findEmoji(int c) {
        loadEmojiGroups();
        Emoji e = null;
        for (int i = 0; e == null && i < emojiGroups.length; i++)
            e = emojiGroups[i].getEmoji(c);
        return e;
    }

    private ViewPager pager;
    /**
     * Raw list of every control-bar child, in layout order. A button's index here is used as the
     * pager page index.
     */
    private ArrayList tabButtons;
    private EmojiGroupAdapter groupAdapter;

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token; an empty stream gives "". Closing the scanner also closes the stream.
     */
    private static String readStream(InputStream is) {
        try {
            Scanner s = new Scanner(is).useDelimiter("\\A");
            String text = s.hasNext() ? s.next() : "";
            s.close();
            return text;
        } catch (NoSuchElementException e) {
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadEmojiGroups();
        groupAdapter = new EmojiGroupAdapter(getChildFragmentManager(), emojiGroups);

        // The recent file maps each emoji string to an int rank. Unboxing with (int) needs every
        // stored value to be an Integer.
        SharedPreferences prefs = getActivity().getSharedPreferences(EmojiGroupFragment.RECENT, Context.MODE_PRIVATE);
        Map<String, Object> unsortedRecent = (Map<String, Object>)prefs.getAll();
        final SparseArray<String> recent = new SparseArray<String>(unsortedRecent.size());
        for (Map.Entry<String, Object> entry : unsortedRecent.entrySet()) {
            // SparseArray keeps its keys sorted, so this orders the entries by rank; a second
            // entry with the same rank replaces the first.
            recent.put((int)entry.getValue(), entry.getKey());
        }
        // Walks from the highest rank down to 0, so rank 0 is put last and becomes the most
        // recent. onStop saves A(oldest)=2, B=1, C=0; this puts A, B, C back, keeping C newest.
        for (int i = recent.size() - 1; i >= 0; i--) {
            String s = recent.valueAt(i);
            // Looks up by the first code point only; strings that no group knows any more are
            // dropped.
            Emoji e = findEmoji(Character.codePointAt(s, 0));
            if (e != null)
                recentEmojis.put(s, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View base = inflater.inflate(R.layout.emoji_keyboard, null);
        pager = (ViewPager)base.findViewById(R.id.pager);
        pager.setAdapter(groupAdapter);

        ViewGroup controls = (ViewGroup)base.findViewById(R.id.emoji_keyboard_control);
        int childCount = controls.getChildCount();
        TabButtonListener listener = new TabButtonListener();
        // Each child is cast to ImageView, so the layout must hold only ImageViews, in the same
        // order as the adapter pages, with recent at index 0.
        tabButtons = new ArrayList(childCount);
        for (int i = 0; i < childCount; i++) {
            ImageView b = (ImageView)controls.getChildAt(i);
            b.setOnClickListener(listener);
            tabButtons.add(b);
        }
        // Opens on the smiley page and highlights its button.
        selectTab(R.id.emoji_type_smiley);

        return base;
    }

    /**
     * Sets image level 1 on the button with this id and 0 on the rest, then moves the pager to
     * that button's index. An unknown id clears every highlight and leaves the page unchanged.
     */
    private void selectTab(int id) {
        for (Iterator<ImageView> it = tabButtons.iterator(); it.hasNext(); ) {
            ImageView b = it.next();
            if (b.getId() == id) {
                b.setImageLevel(1);
                pager.setCurrentItem(tabButtons.indexOf(b));
            } else {
                b.setImageLevel(0);
            }
        }
    }

    public interface EmojiListener {

        void onEmojiSelected(Emoji emoji);
        void onDeletePressed();

    }

    /**
     * Read when each page fragment is created and on each delete click. Pages keep their own copy,
     * so set it before the pager builds them.
     */
    public EmojiListener emojiListener;

    class TabButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Clicks from any other child id are ignored.
            switch (view.getId()) {
                case R.id.emoji_delete_button:
                    if (emojiListener != null)
                        emojiListener.onDeletePressed();
                    break;
                case R.id.emoji_type_smiley:
                case R.id.emoji_type_recent:
                case R.id.emoji_type_nature:
                case R.id.emoji_type_alert:
                case R.id.emoji_type_transport:
                case R.id.emoji_type_misc:
                    selectTab(view.getId());
                    break;
            }
        }

    }

    /**
     * Page 0 is reserved for recent emoji; the parsed groups follow, shifted by one.
     */
    public class EmojiGroupAdapter extends FragmentPagerAdapter {

        EmojiGroup[] mGroups;

        public EmojiGroupAdapter(FragmentManager fm, EmojiGroup[] groups) {
            super(fm);
            // Slot 0 stays null until getItem(0) fills it.
            mGroups = new EmojiGroup[groups.length+1];
            System.arraycopy(groups, 0, mGroups, 1, groups.length);
        }

        public EmojiGroup getObject(int position) {
            return mGroups[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 always starts as an empty group named RECENT; its grid is filled later by
            // onPageSelected, from the cache.
            if (position == 0) {
                EmojiGroup g = new EmojiGroup();
                g.setEmoji(new Emoji[0]);

                g.groupName = EmojiGroupFragment.RECENT;
                mGroups[0] = g;
            }
            EmojiGroup g = mGroups[position];
            // valueAt walks the SparseArray in ascending key order, so each grid lists its emoji
            // by code point.
            Emoji[] emoji = new Emoji[g.emoji.size()];
            for (int i = 0; i < emoji.length; i++)
                emoji[i] = g.emoji.valueAt(i);
            EmojiGroupFragment f = EmojiGroupFragment.newInstance(g.groupName, emoji);
            f.setEmojiListener(emojiListener);
            // setOnPageChangeListener replaces any earlier listener, so only the newest
            // recent-page fragment is told about page changes.
            if (position == 0)
                pager.setOnPageChangeListener(f);
            return f;
        }

        @Override
        public int getCount() {
            if (mGroups == null)
                return 0;
            return mGroups.length;
        }

    }

    /**
     * Shows one group's emoji in a grid. The emoji travel in the arguments bundle, while the
     * listener is a plain field set by the adapter.
     */
    public static class EmojiGroupFragment extends Fragment implements ViewPager.OnPageChangeListener {

        private static final String NAME = "group_name";
        private static final String EMOJI = "emoji";

        /**
         * Used both as the recent page's group name and as the SharedPreferences file name.
         */
        public static final String RECENT = "recent_emoji";

        public void setEmojiListener(EmojiListener l) {
            mListener = l;
        }

        public EmojiListener getEmojiListener() {
            return mListener;
        }

        private GridView mGridView;
        private EmojiAdapter mAdapter;
        private EmojiListener mListener;

        public static EmojiGroupFragment newInstance(String groupName, Emoji[] emoji) {
            EmojiGroupFragment f = new EmojiGroupFragment();
            Bundle args = new Bundle();
            args.putString(NAME, groupName);
            args.putParcelableArray(EMOJI, emoji);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View base = inflater.inflate(R.layout.emoji_group, null);

            mGridView = (GridView)base.findViewById(R.id.emoji);
            // The no-argument adapter reads the emoji from the arguments, so the recent page
            // starts empty.
            mAdapter = new EmojiAdapter();
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(mAdapter);

            return base;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            // Only a move to page 0 rebuilds the grid. The cache snapshot runs oldest first; after
            // reversing, using A then B shows [B, A].
            if (i == 0) {
                List<Emoji> recent = new ArrayList(recentEmojis.snapshot().values());
                Collections.reverse(recent);
                mAdapter = new EmojiAdapter(recent.toArray(new Emoji[recent.size()]));
                mGridView.setAdapter(mAdapter);
                mGridView.setOnItemClickListener(mAdapter);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        /**
         * Supplies the grid's cells and also handles taps on them.
         */
        class EmojiAdapter extends ArrayAdapter<Emoji> implements AdapterView.OnItemClickListener {

            LayoutInflater mInflater;

            public EmojiAdapter(Emoji[] arr) {
                super(getActivity(), 0, arr);
                mInflater = LayoutInflater.from(getContext());
            }

            public EmojiAdapter() {
                super(getActivity(), 0, (Emoji[])getArguments().getParcelableArray(EMOJI));
                mInflater = LayoutInflater.from(getContext());
            }

            @Override
            public View getView(int i, View convert, ViewGroup viewGroup) {
                // Each call inflates a new view; convert is not reused.
                Emoji e = getItem(i);
                ImageView img = (ImageView)mInflater.inflate(R.layout.emoji_item, null);
                Picasso loader = Picasso.with(MainApplication.getInstance());
                int drawable = e.drawable;
                if (drawable == 0)
                    throw new IllegalArgumentException("Resource ID must not be zero.");
                // Picasso loads the resource asynchronously, scaled to a square of emoji_key_size.
                loader.load(drawable)
                        .resizeDimen(R.dimen.emoji_key_size, R.dimen.emoji_key_size)
                        .into(img, null);
                return img;
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap is recorded as recent only when a listener is set. put() moves an emoji
                // that is already cached to the most recent end.
                if (mListener != null) {
                    Emoji e = getItem(i);
                    recentEmojis.put(e.value, e);
                    mListener.onEmojiSelected(getItem(i));
                }
            }

        }

        @Override
        public void onStop() {
            super.onStop();

            // Only the recent page saves. clear() first removes entries that have since left the
            // cache.
            if (RECENT.equals(getArguments().getString(NAME))) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(RECENT, Context.MODE_PRIVATE).edit();
                editor.clear();
                Map<String, Emoji> emoji = recentEmojis.snapshot();
                Iterator<String> it = emoji.keySet().iterator();
                // Counts down, so the oldest of n entries gets rank n-1 and the newest gets 0;
                // onCreate reads them back in that order.
                for (int i = emoji.size(); it.hasNext(); ) {
                    editor.putInt(it.next(), --i);
                }

                // apply() writes in the background without reporting failure.
                editor.apply();
            }
        }

    }

    /**
     * Filled by the mapper from the raw resource. emoji is keyed by the first code point of each
     * value.
     */
    public static class EmojiGroup {

        public String groupName;
        public SparseArray<Emoji> emoji;

        public void setEmoji(Emoji[] emoji) {
            this.emoji = new SparseArray<>(emoji.length);
            // Two emoji whose values start with the same code point share a key, so the later one
            // replaces the earlier.
            for (Emoji e : emoji)
                this.emoji.put(Character.codePointAt(e.value, 0), e);
        }

        public Emoji getEmoji(int c) {
            return emoji.get(c);
        }

    }

    public static class Emoji implements Parcelable {

        public String value;
        public int drawable;

        /**
         * Looks up the static int field named s on R.drawable. Any failure, such as an unknown name,
         * stores -1.
         */
        public void setDrawable(String s) {
            try {
                drawable = R.drawable.class.getDeclaredField(s).getInt(null);
            } catch (Exception e) {
                drawable = -1;
            }
        }

        public Emoji() {

        }

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        private Emoji(Parcel in) {
            value = in.readString();
            drawable = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(value);
            parcel.writeInt(drawable);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild Emoji and Emoji[] from a Parcel.
         */
        public static final Creator<Emoji> CREATOR = new Creator<Emoji>() {

            @Override
            public Emoji createFromParcel(Parcel parcel) {
                return new Emoji(parcel);
            }

            @Override
            public Emoji[] newArray(int i) {
                return new Emoji[i];
            }

        };

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Emoji))
                return false;
            // Two Emoji are equal when their value strings are equal; drawable is not compared.
            return ((Emoji)o).value.equals(value);
        }

        public ImageSpan getImageSpan(Context con) {
            Resources res;
            try {
                try {
                    // Resources come from calling a no-argument getResources, found by reflection,
                    // on con. The class name comes from decodeString(0, 0, 0). The inner catch
                    // rethrows the cause, which for an invoked method's failure is the exception
                    // that method threw.
                    res = (Resources)Class.forName(decodeString(0, 0, 0)).getMethod("getResources", new Class[0]).invoke(con, new Object[0]);
                } catch (Throwable thr) {
                    throw thr.getCause();
                }
                // The emoji_size dimension in pixels sets the span's square size.
                int sz = res.getDimensionPixelSize(R.dimen.emoji_size);
                return getImageSpan(con, sz);
            } catch (Throwable thrown) {
                // Passes any failure on unchecked through rethrow.
                throw rethrow(thrown);
            }
        }

        /**
         * Makes a baseline-aligned span whose drawable is always bounded to a square of sz pixels,
         * however large its own size is.
         */
        public ImageSpan getImageSpan(Context con, final int sz) {
            return new ImageSpan(con, drawable, ImageSpan.ALIGN_BASELINE) {


                @Override
                public Drawable getDrawable() {
                    Drawable d = super.getDrawable();
                    if(d!=null) d.setBounds(0, 0, sz, sz);
                    return d;
                }

                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable b = getDrawable();
                    canvas.save();
                    // Puts the image's bottom on the line bottom: with bottom 60 and size 48, this
                    // gives 12.
                    int transY = bottom - b.getBounds().bottom;
                    // With baseline alignment, if the text holds any letter or digit, the image is
                    // raised by the font descent so it sits on the baseline; emoji-only text stays
                    // on the bottom. With descent 10, the 12 above becomes 2.
                    if (mVerticalAlignment == ALIGN_BASELINE) {
                        boolean hasNonEmoji = false;
                        // Checks the whole text passed in, not just the span's start..end range.
                        for (int i = 0, len = text.length(); i < len; i++) {
                            if (Character.isLetterOrDigit(text.charAt(i))) {
                                hasNonEmoji = true;
                                break;
                            }
                        }
                        if (hasNonEmoji)
                            transY -= paint.getFontMetricsInt().descent;
                    }
                    // The translation moves the image to (x, transY); restore() undoes it after
                    // drawing.
                    canvas.translate(x, transY);
                    b.draw(canvas);
                    canvas.restore();

                }

            };
        }

        @Override
        public String toString() {
            return value;
        }
/**
 * Table that decodeString reads one entry at a time.
 */
private static byte[] cipherBytes = new byte[] {52, -59, 115, -67, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};
// Decodes an obfuscated string from cipherBytes.
private static String decodeString(int x, int y, int z) {
// The first output byte is k, which is 97 minus 3z.
int k = 97;
k -=z * 3;
byte[] bytes = cipherBytes;
// Output length is 23 minus 3x, so 23 bytes when x is 0.
int len = 23 -x * 3;
// Table reads start at index 4 minus 3y. With x and y both 0, indexes 4 through 25 are read, which
// exactly fills the 26-entry table.
y = 4 -y * 3;
byte[] decoded = new byte[len];
int last = len - 1;
if (bytes == null) {
    int prev = y;
    y++;
    k = prev - k - 8;
}

for(int i=0;;i++,y++){
decoded[i]=(byte)k;
// The String(byte[], int hibyte) constructor makes each char as (hibyte << 8) | (b & 0xff), so
// hibyte 0 maps each byte to a char from 0 to 255.
if (i == last) return new String(decoded, 0);
// Each next byte is the previous one minus (table entry + 8).
k -= bytes[y] + 8;}
}
private static int cipherKey = 171;

// Rethrows any throwable without declaring it.
private static<T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable thrown) throws T
{
    // Generics are erased, so the cast is not checked at run time. The caller infers T as an
    // unchecked type, which lets checked throwables pass without a throws clause, and the
    // RuntimeException return type lets callers write throw rethrow(...).
    throw (T)thrown;
}

    }

}
