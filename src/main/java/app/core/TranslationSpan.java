/*
 * A span over a lyngo word that takes its text colour from its selected flag and can be sorted by
 * start offset. It is written to a parcel as word text, start, flag and translation, and CREATOR
 * rebuilds it from those four values.
 */
package app.core;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvatro.cyfr.R;

import java.util.Comparator;

/**
 * Marks a lyngo word in the input. Its drawable is a level list: level 0 selected, level 1 not.
 */
public final class TranslationSpan extends DrawableSpan implements Parcelable {
    public DictionaryCache.TranslationRange range;
    public boolean selected;
    public String translation;

    public static final Comparator<TranslationSpan> positionComparator = new Comparator<TranslationSpan>() {
        @Override
        public int compare(TranslationSpan a, TranslationSpan b) {
            // Orders by start offset, ascending; spans with equal starts compare equal.
            return a.range.start - b.range.start;
        }
    };

    public TranslationSpan() {
        super(R.drawable.lyngo_span);
    }

    @Override
    public int getColor() {
        return selected ? Color.WHITE : Color.BLACK;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The level is set only while the drawable field is null, so it follows the selected flag
        // as it was at that first call.
        if (drawable == null) {
            getDrawable().setLevel(selected ? 0 : 1);
        }
        return super.getSize(paint, text, start, end, fm);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads these back in exactly this order: text, start, flag, translation.
        out.writeString(range.text);
        out.writeInt(range.start);
        out.writeInt(selected ? 1 : 0);
        out.writeString(translation);
    }

    public static final Parcelable.Creator<TranslationSpan> CREATOR = new Parcelable.Creator<TranslationSpan>() {
        @Override
        public TranslationSpan createFromParcel(Parcel in) {
            TranslationSpan span = new TranslationSpan();
            // Java evaluates arguments left to right, so the string is read before the int,
            // matching the write order.
            span.range = new DictionaryCache.TranslationRange(in.readString(), in.readInt());
            span.selected = in.readInt() == 1;
            span.translation = in.readString();
            return span;
        }

        @Override
        public TranslationSpan[] newArray(int size) {
            return new TranslationSpan[size];
        }
    };
}
