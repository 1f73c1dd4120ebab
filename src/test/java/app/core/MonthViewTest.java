package app.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonthViewTest {

    @Test
    public void onlyTheMonthsOwnDaysAreReportedWhenTapped() {
        MonthView view = new MonthView(RuntimeEnvironment.getApplication());
        HashMap<String, Integer> params = new HashMap<>();
        // February 2024, weeks from Sunday: four blank cells, then the 1st on a Thursday, the 29th in row 4
        params.put("year", 2024);
        params.put("month", Calendar.FEBRUARY);
        params.put("week_start", Calendar.SUNDAY);
        params.put("height", 100);
        view.setMonthParams(params);
        view.layout(0, 0, 700, 1000);
        List<Integer> days = new ArrayList<>();
        view.setOnDayClickListener(day -> days.add(day.day));

        int header = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelOffset(com.alvatro.cyfr.R.dimen.month_list_item_header_height);
        // (x, row): a blank before the 1st, the 1st, a blank after the 29th, the 29th, the right edge
        float[][] taps = {{50, 0}, {450, 0}, {550, 4}, {450, 4}, {700, 0}};
        for (float[] tap : taps) {
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tap[0], header + tap[1] * 100 + 50, 0));
        }
        assertEquals(List.of(1, 29), days);
    }
}
