/*
 * Lists every year from the model's minimum to its maximum and lets the user pick one, drawing the
 * picked year with a circular indicator. The view registers itself with YearPickerModel, so
 * refreshSelection runs on model changes and once at construction, scrolling the selected year to
 * a fixed offset. Clicks go back to the model through beginSelection and setYear, and the adapter
 * redraws each row's indicator from the model's selected year. Resources come from invoking
 * getResources on the context through a class whose name decodeLookupName assembles.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvatro.cyfr.R;
import com.fourmob.datetimepicker.date.TextViewWithCircularIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 *  Displays a selectable list of years.
 */
public final class YearListView extends ListView implements AdapterView.OnItemClickListener,
		YearPickerModel.YearPickerListener {

	private YearPickerModel pickerModel;
	private YearAdapter yearAdapter;
	private TextViewWithCircularIndicator selectedView;

	private int itemHeight;
	private int labelHeight;

    private static final byte[] scrambledBytes = {
            1, 121, 16, 127, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17,
            -14, 62, -29, -52, -7, -14, 7, -27, -4
    };

    /**
     * Each unit of charKey lowers the start byte by 3, and each unit of lengthKey shortens the
     * name by 4 bytes (lengthKey 1 gives 19). Each unit of indexKey moves the first table position
     * read by 4. Every next byte is the previous one minus the table entry read minus 8.
     */
    private static String decodeLookupName(int lengthKey, int charKey, int indexKey) {
        int current = 97 - charKey * 3;
        byte[] data = scrambledBytes;

        int length = 23 - lengthKey * 4;
        int pos = 0;
        int index = indexKey * 4 + 4;

        byte[] out = new byte[length];
        int last = length - 1;

        while (true) {
            out[pos] = (byte) current;
            if (pos == last) break;

            pos++;
            int delta = -data[index];
            index++;
            current = current + delta - 8;
        }

        return new String(out, 0);
    }

	public YearListView(Context context, YearPickerModel pickerModel) {
		super(context);
		try {
			this.pickerModel = pickerModel;
			this.pickerModel.addListener(this);

			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

	        // Use introspection to obtain the Resources instance.
	        Resources resources;
	        try {
	            // All three keys come from the first table byte.
	            int seed = scrambledBytes[0] - 1;
	            resources = (Resources) Class.forName(decodeLookupName(seed, seed, seed))
	                    .getMethod("getResources", (Class[]) null).invoke(context, (Object[]) null);
	        } catch (Throwable ex) {
	            // Rethrows the cause so the invoked method's own exception surfaces. The outer
	            // catch passes everything through unchecked.
	            throw ex.getCause();
	        }

			itemHeight = resources.getDimensionPixelOffset(R.dimen.date_picker_view_animator_height);
			labelHeight = resources.getDimensionPixelOffset(R.dimen.year_label_height);

			setVerticalFadingEdgeEnabled(true);
			// The fading edge is a third of the label height.
			setFadingEdgeLength(labelHeight / 3);

			setupAdapter(context);
			setOnItemClickListener(this);
			setSelector(new StateListDrawable());
			setDividerHeight(0);
			// Needs yearAdapter, so it must run after setupAdapter.
			refreshSelection();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void setupAdapter(Context context) {
		final ArrayList<String> years = new ArrayList<String>();
        final YearPickerModel model = this.pickerModel;
        // Both bounds are inclusive. If the maximum is below the minimum, the list is empty.
        for (int y = model.getMinYear(); y <= model.getMaxYear(); y++) {
            years.add(String.format("%d", y));
        }
		yearAdapter = new YearAdapter(context, R.layout.year_label_text_view, years);
		setAdapter(yearAdapter);
	}

	/**
	 * Refreshes the highlight of the years.
	 */
	@Override
	public void refreshSelection() {
		yearAdapter.notifyDataSetChanged();

        // Rows are indexed from the minimum year: a minimum of 1900 and a selected year of 2000
        // give position 100.
        final int position = pickerModel.getSelected().year - pickerModel.getMinYear();
        // Centres the label within a band of itemHeight: itemHeight 300 and labelHeight 60 give
        // offset 120, placing the label's middle at 150.
        final int offset = itemHeight / 2 - labelHeight / 2;
		// Posted so the jump happens after the list has applied the data change above.
		post(new Runnable() {
            @Override
			public void run() {
				setSelectionFromTop(position, offset);
				requestLayout();
			}
		});
	}

	/**
	 * Listener of the click events.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
		// beginSelection runs before setYear on every click, even when the same label is clicked
		// again.
		pickerModel.beginSelection();
		TextViewWithCircularIndicator label = (TextViewWithCircularIndicator) viewItem;
		if (label != null) {
			if (label != selectedView) {
				if (selectedView != null) {
					selectedView.drawIndicator(false);
					selectedView.requestLayout();
				}
				label.drawIndicator(true);
				label.requestLayout();
				selectedView = label;
			}
			// The year is parsed back from the label text, so labels must hold just the digits
			// written by setupAdapter.
			pickerModel.setYear(Integer.valueOf(label.getText().toString()));
			yearAdapter.notifyDataSetChanged();
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	class YearAdapter extends ArrayAdapter<String> {

        private YearListView owner;

		public YearAdapter(Context context, int viewTextResourceId, List<String> items) {
			super(context, viewTextResourceId, items);
            this.owner = YearListView.this;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextViewWithCircularIndicator item = (TextViewWithCircularIndicator) super.getView(position, convertView, parent);

            YearPickerModel model = owner.pickerModel;
			item.requestLayout();
			int year = Integer.valueOf(item.getText().toString());
			// Rows are recycled, so each one sets its indicator from the model rather than relying
			// on selectedView.
			item.drawIndicator(model.getSelected().year == year);
			return item;
		}
	}
}
