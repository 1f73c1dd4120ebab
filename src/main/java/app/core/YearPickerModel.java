package app.core;

/**
 * What YearListView reads of its date picker. The wishlist's date dialog is the library's
 * DatePickerDialog; nothing in the app implements this one.
 */
public interface YearPickerModel {

    interface YearPickerListener {
        void refreshSelection();
    }

    void addListener(YearPickerListener listener);

    int getMinYear();

    int getMaxYear();

    MonthAdapter.SelectedDay getSelected();

    void beginSelection();

    void setYear(int year);
}
