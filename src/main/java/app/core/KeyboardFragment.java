/*
 * Shows a ViewPager with one MeaningFragment for each TranslationSpan in the arguments, opening at
 * the given position. Each page gets this fragment as its target. meaningListener passes a chosen
 * meaning on to listener as that span's translation. Turning to a page tells listener where that
 * page's span starts. listener is public and may be null, in which case both events are dropped.
 */
package app.core;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvatro.cyfr.R;

/**
 * The lyngo keyboard: one page of meanings per highlighted word, in text order. Paging selects
 * that word in the input, and a chosen meaning becomes the word's translation.
 */
public class KeyboardFragment extends Fragment {
    public interface KeyboardListener {
        void onSpanSelected(int offset);

        void setSpanTranslation(int offset, String translation);
    }

    public interface MeaningListener {
        void onMeaningSelected(int wordId, String meaning);
    }

    public FragmentPagerAdapter adapter;
    public ViewPager pager;
    public KeyboardListener listener;
    /**
     * The wordId is passed on unchanged as the offset argument of setSpanTranslation.
     */
    public MeaningListener meaningListener = new MeaningListener() {
        @Override
        public void onMeaningSelected(int wordId, String meaning) {
            if (listener != null) {
                listener.setSpanTranslation(wordId, meaning);
            }
        }
    };
    /**
     * Read back from the arguments as Parcelable[], and each element is cast to TranslationSpan
     * when its page is selected.
     */
    private Parcelable[] spans;

    public static KeyboardFragment newInstance(TranslationSpan[] spans, int pos) {
        KeyboardFragment fragment = new KeyboardFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("spans", spans);
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keyboard_fragment, container, false);
        spans = getArguments().getParcelableArray("spans");
        // FragmentPagerAdapter keeps the pages it has created in the child fragment manager and
        // calls getItem only for a page that is not there yet.
        adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                MeaningFragment page = new MeaningFragment();
                Bundle args = new Bundle();
                args.putParcelable("translation", spans[position]);
                page.setArguments(args);
                page.setTargetFragment(KeyboardFragment.this, 0);
                return page;
            }

            @Override
            public int getCount() {
                return spans.length;
            }
        };
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // false jumps straight to pos with no scroll animation.
        pager.setCurrentItem(getArguments().getInt("pos"), false);
        // This listener is added after setCurrentItem, so the opening page does not fire
        // onSpanSelected, and only later page changes do.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (listener != null) {
                    // The offset reported is where the span's word starts in the text.
                    listener.onSpanSelected(((TranslationSpan) spans[position]).range.start);
                }
            }
        });
        return view;
    }
}
