package app.core;

/**
 * The day MonthView reports; the date picker the app shows is the library's DatePickerDialog.
 */
public class MonthAdapter {

    public static class SelectedDay {
        int year;
        int month;
        int day;

        public SelectedDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }
}
