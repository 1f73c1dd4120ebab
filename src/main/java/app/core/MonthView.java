/*
 * Draws one month of a date picker: the month and year title, a row of short weekday names, and
 * the day numbers laid out in seven columns. setMonthParams must be called first, because it sets
 * the month, year, first weekday, day count and row count that onDraw, onMeasure and hit testing
 * all read. Until then daysInMonth is 0 and no days are drawn. onSizeChanged stores the width used
 * for column positions. When a finger lifts inside the view, the touch point is mapped back to a
 * day through getDayFromLocation and handed to the registered OnDayClickListener.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;

import com.alvatro.cyfr.R;

import java.security.InvalidParameterException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * A view that draws the days of a single month.
 */
public final class MonthView extends View {
    public interface OnDayClickListener {
        void onDayClick(MonthAdapter.SelectedDay selectedDay);
    }

    /**
     * Only read by decodeClassName, which uses the entries from index 4 onward.
     */
    private static final byte[] encodedBytes = {85, -98, 119, 26, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
            52, 7, 14, -7, 27, 4};
    /**
     * Pixels subtracted from each day baseline in onDraw.
     */
    private static int dayLabelGap = 1;
    /**
     * The sizes here are static but rewritten by every constructor, so all instances share the
     * values loaded last.
     */
    private static int monthLabelSize;
    private static int dayNumberSize;
    private static int weekdayLabelTextSize;
    private static int rowHeightDefault = 32;
    private static int headerHeight;
    /**
     * Floor for a row height passed in through setMonthParams.
     */
    private static int minRowHeight = 10;
    private static int selectedCircleRadius;
    private final Calendar calendar;
    private final Calendar utilCalendar;
    private final StringBuilder stringBuilder;
    private final Formatter formatter;
    private String weekdayTypeface;
    private DateFormatSymbols symbols;
    private int normalTextColor;
    private int selectedColor;
    private int whiteColor;
    private int circleColor;
    private Paint titlePaint;
    private Paint circlePaint;
    private Paint selectedCirclePaint;
    private Paint weekdayPaint;
    private Paint dayPaint;
    private int rowHeight;
    private int weekStart;
    private int firstDayOfMonth = 0;
    private int daysInMonth;
    private int year;
    private int month;
    private int columnCount;
    private int viewWidth;
    private int pressedDay;
    private int pressedRow;
    private int pressedColumn;
    private int lastTouchRow = -1;
    private int lastTouchCol = -1;
    private int selectedDay;
    private int todayDay;
    private boolean hasToday = false;
    private String typefaceName;
    private OnDayClickListener onDayClickListener;
    /**
     * Computed in setMonthParams and read by onMeasure, so the view's height follows the number of
     * week rows the month spans.
     */
    int rowCount;
    private int unusedSelection = -1;

    public MonthView(Context context) {
        super(context);
        try {
            // columnCount is still 0 at this point, so daysInMonth starts at 0 until
            // setMonthParams sets it.
            this.daysInMonth = this.columnCount;
            this.columnCount = 7;
            this.rowCount = 6;
            this.pressedDay = 0;
            this.rowHeight = rowHeightDefault;
            this.selectedDay = -1;
            this.pressedRow = -1;
            this.pressedColumn = -1;
            this.todayDay = -1;
            this.weekStart = 1;
            this.symbols = new DateFormatSymbols();
            Resources resources;
            try {
                // Gets Resources by reflectively calling getResources on the context, through the
                // class whose name decodeClassName builds.
                resources = (Resources) Class.forName(decodeClassName()).getMethod("getResources", (Class<?>[]) null)
                        .invoke(context, (Object[]) null);
            } catch (Throwable e) {
                // Reflection wraps exceptions thrown by the invoked method, so the cause is
                // rethrown instead of the wrapper.
                throw e.getCause();
            }
            calendar = Calendar.getInstance();
            utilCalendar = Calendar.getInstance();
            weekdayTypeface = resources.getString(R.string.day_of_week_label_typeface);
            typefaceName = resources.getString(R.string.sans_serif);
            normalTextColor = resources.getColor(R.color.date_picker_text_normal);
            selectedColor = resources.getColor(R.color.blue);
            whiteColor = resources.getColor(R.color.white);
            circleColor = resources.getColor(R.color.circle_background);
            stringBuilder = new StringBuilder(50);
            formatter = new Formatter(stringBuilder, Locale.getDefault());
            dayNumberSize = resources.getDimensionPixelSize(R.dimen.day_number_size);
            monthLabelSize = resources.getDimensionPixelSize(R.dimen.month_label_size);
            weekdayLabelTextSize = resources.getDimensionPixelSize(R.dimen.month_day_label_text_size);
            headerHeight = resources.getDimensionPixelOffset(R.dimen.month_list_item_header_height);
            selectedCircleRadius = resources.getDimensionPixelSize(R.dimen.day_number_select_circle_radius);
            // Splits the animator height left under the header into six rows; for example, 300 px
            // with a 30 px header gives rows of 45 px.
            rowHeight = (resources.getDimensionPixelOffset(R.dimen.date_picker_view_animator_height) - headerHeight) / 6;
            titlePaint = new Paint();
            titlePaint.setFakeBoldText(true);
            titlePaint.setAntiAlias(true);
            titlePaint.setTextSize(monthLabelSize);
            titlePaint.setTypeface(Typeface.create(typefaceName, Typeface.BOLD));
            titlePaint.setColor(normalTextColor);
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setStyle(Paint.Style.FILL);
            circlePaint = new Paint();
            circlePaint.setFakeBoldText(true);
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(circleColor);
            circlePaint.setTextAlign(Paint.Align.CENTER);
            circlePaint.setStyle(Paint.Style.FILL);
            selectedCirclePaint = new Paint();
            selectedCirclePaint.setFakeBoldText(true);
            selectedCirclePaint.setAntiAlias(true);
            selectedCirclePaint.setColor(selectedColor);
            selectedCirclePaint.setTextAlign(Paint.Align.CENTER);
            selectedCirclePaint.setStyle(Paint.Style.FILL);
            // An alpha of 60 out of 255 makes the selection circle translucent, so the day number
            // stays readable through it.
            selectedCirclePaint.setAlpha(60);
            weekdayPaint = new Paint();
            weekdayPaint.setAntiAlias(true);
            weekdayPaint.setTextSize(weekdayLabelTextSize);
            weekdayPaint.setColor(normalTextColor);
            weekdayPaint.setTypeface(Typeface.create(weekdayTypeface, Typeface.NORMAL));
            weekdayPaint.setStyle(Paint.Style.FILL);
            weekdayPaint.setTextAlign(Paint.Align.CENTER);
            weekdayPaint.setFakeBoldText(true);
            dayPaint = new Paint();
            dayPaint.setAntiAlias(true);
            dayPaint.setTextSize(dayNumberSize);
            dayPaint.setStyle(Paint.Style.FILL);
            dayPaint.setTextAlign(Paint.Align.CENTER);
            dayPaint.setFakeBoldText(false);
        } catch (Throwable t) {
            // Any failure above, checked or not, leaves the constructor unchecked, so the
            // constructor needs no throws clause.
            throw MonthView.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Counts the empty cells before day 1, using Calendar weekday numbers 1 to 7. A month starting
     * on Tuesday (3) with Monday (2) as week start gives 1; starting on Sunday (1) it gives 1 + 7
     * - 2 = 6.
     */
    private int getLeadingBlanks() {
        int firstDayOfMonth = this.firstDayOfMonth;
        if (firstDayOfMonth < this.weekStart) {
            firstDayOfMonth += this.columnCount;
        }
        return firstDayOfMonth - this.weekStart;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        int x = this.viewWidth / 2;
        // Places the title baseline inside the header, above the weekday labels.
        int y = (MonthView.headerHeight - MonthView.weekdayLabelTextSize) / 2 + MonthView.monthLabelSize / 3;
        this.stringBuilder.setLength(0);
        long millis = this.utilCalendar.getTimeInMillis();
        canvas.drawText(DateUtils.formatDateRange(this.getContext(), millis, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY).toString(), x, y, this.titlePaint);
        y = MonthView.headerHeight - MonthView.weekdayLabelTextSize / 2;
        int dayWidthHalf = this.viewWidth / (this.columnCount * 2);
        for (int i = 0; i < this.columnCount; i++) {
            // The modulo can produce 0. With weekStart 1 and i 6 it yields 0, which the lenient
            // Calendar turns into Saturday (7) when read back, so the label array index is always
            // valid.
            int calendarDay = (this.weekStart + i) % this.columnCount;
            this.calendar.set(Calendar.DAY_OF_WEEK, calendarDay);
            // dayWidthHalf times an odd number is the centre of a column; at width 700 each half
            // column is 50, so column 3 is centred at 350.
            canvas.drawText(this.symbols.getShortWeekdays()[this.calendar.get(Calendar.DAY_OF_WEEK)].toUpperCase(Locale.getDefault()), dayWidthHalf * ((i << 1) + 1), y, this.weekdayPaint);
        }
        // Baseline of the first week row, about halfway down the first row below the header.
        y = ((this.rowHeight + MonthView.dayNumberSize) / 2 - MonthView.dayLabelGap) + MonthView.headerHeight;
        dayWidthHalf = this.viewWidth / (this.columnCount * 2);
        // Day 1 starts in the column after the leading blanks; each later day moves one column
        // right.
        int column = this.getLeadingBlanks();
        for (int day = 1; day <= this.daysInMonth; day++) {
            int x2 = dayWidthHalf * ((column << 1) + 1);
            if (this.selectedDay == day) {
                // The circle is centred a third of the text size above the baseline, which puts it
                // around the digits.
                canvas.drawCircle(x2, y - MonthView.dayNumberSize / 3, MonthView.selectedCircleRadius, this.selectedCirclePaint);
            }
            // Today's number is drawn in the selection colour only when setMonthParams found today
            // inside this month.
            if (this.hasToday && this.todayDay == day) {
                this.dayPaint.setColor(this.selectedColor);
            } else {
                this.dayPaint.setColor(this.normalTextColor);
            }
            canvas.drawText(String.format("%d", day), x2, y, this.dayPaint);
            column++;
            // After the seventh column the next day wraps to column 0 of a new row, one row height
            // lower.
            if (column == this.columnCount) {
                column = 0;
                y += this.rowHeight;
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever width it is offered, and a height that fits the header plus the month's
        // actual number of week rows.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), this.rowHeight * this.rowCount + MonthView.headerHeight);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Only the lifting of a finger selects a day; other actions are consumed without effect.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            MonthAdapter.SelectedDay selectedDay;
            float x = event.getX();
            float y = event.getY();
            // Lifts outside the view's width are ignored; y is not bounds-checked here.
            if (x < 0.0f || x >= this.viewWidth) {
                selectedDay = null;
            } else {
                selectedDay = this.getDayFromLocation(x, y);
            }
            if (!(selectedDay == null || this.onDayClickListener == null)) {
                this.onDayClickListener.onDayClick(selectedDay);
            }
        }
        // Always consuming the event keeps the view receiving the rest of the gesture, including
        // the up event it acts on.
        return true;
    }

    private MonthAdapter.SelectedDay getDayFromLocation(float x, float y) {
        // Row index below the header, using integer division.
        int row = (int) (y - MonthView.headerHeight) / this.rowHeight;
        // Turns a column and row into a day number. For example, at width 700, x = 360 is column
        // 3; with 2 leading blanks in row 1 that gives 3 - 2 + 1 + 7 = 9.
        int day = (int) (this.columnCount * x / this.viewWidth) - this.getLeadingBlanks() + 1 + this.columnCount * row;
        // blank cells before the first day and after the last one are no day
        if (day < 1 || day > this.daysInMonth) {
            return null;
        }

        return new MonthAdapter.SelectedDay(this.year, this.month, day);
    }

    public final void setMonthParams(HashMap<String, Integer> params) {
        if (params.containsKey("month") && params.containsKey("year")) {
            // The parameter map itself becomes the view's tag.
            setTag(params);
            if (params.containsKey("height")) {
                // A given row height below minRowHeight is raised to 10.
                rowHeight = params.get("height");
                if (rowHeight < MonthView.minRowHeight) {
                    rowHeight = MonthView.minRowHeight;
                }
            }
            // Without this key the previously selected day is kept.
            if (params.containsKey("selected_day")) {
                selectedDay = params.get("selected_day");
            }
            month = params.get("month");
            year = params.get("year");
            // Today's date fields are compared with month and year; both Time and Calendar count
            // months from 0.
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            hasToday = false;
            todayDay = -1;
            // Moving utilCalendar to day 1 of the month gives its weekday, and onDraw later
            // formats the title from the same calendar.
            utilCalendar.set(Calendar.MONTH, month);
            utilCalendar.set(Calendar.YEAR, year);
            utilCalendar.set(Calendar.DAY_OF_MONTH, 1);
            firstDayOfMonth = utilCalendar.get(Calendar.DAY_OF_WEEK);
            // Without an explicit week start, the default locale's first day of the week is used.
            if (params.containsKey("week_start")) {
                weekStart = params.get("week_start");
            } else {
                weekStart = utilCalendar.getFirstDayOfWeek();
            }
            daysInMonth = DatePickerUtils.daysInMonth(month, year);
            // Sets hasToday and todayDay only when today's year, month and day all fall inside
            // this month.
            for (int i = 0; i < daysInMonth; i++) {
                int day = i + 1;
                if (year == today.year && month == today.month && day == today.monthDay) {
                    hasToday = true;
                    todayDay = day;
                }
            }
            // Rounds up the cells divided by seven: 6 blanks plus 31 days make 37 cells, which
            // gives 5 full weeks plus 1, so 6 rows.
            rowCount = (getLeadingBlanks() + daysInMonth) / columnCount;
            rowCount += (getLeadingBlanks() + daysInMonth) % columnCount > 0 ? 1 : 0;
            return;
        }
        throw new InvalidParameterException("You must specify the month and year for this view");
    }

    public final void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    /**
     * Builds the 23-byte class name used in the constructor; each byte is the previous byte plus
     * the next entry of encodedBytes minus 8. The bytes become chars with a zero high byte.
     */
    private static String decodeClassName() {
        int count = 0;
        byte[] source = encodedBytes;
        int value = 0 + 97;
        int index = 4;
        byte[] decoded = new byte[23];
        while (true) {
            decoded[count++] = (byte) value;
            if (count == 23) {
                return new String(decoded, 0);
            }
            int next = source[index] + value;
            index++;
            value = next - 8;
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is never checked, so the throwable leaves unchanged;
        // the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
