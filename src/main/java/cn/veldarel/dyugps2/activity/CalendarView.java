package cn.veldarel.dyugps2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import cn.veldarel.dyugps2.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker used by Report and DeviceHistory. Returns the picked day as extra "Date" in the
 * form "yyyy-MM-dd" (the form of StringHelper.dateFromToday), to which the callers append the time.
 * Days after today cannot be picked. Extra "limit": a positive value allows only that many days
 * back from today; zero or a negative value (callers pass -2) sets no lower bound.
 */
public class CalendarView extends BActivity {

    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_calendar);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        datePicker = (DatePicker) findViewById(R.id.calendar_date_picker);

        int limit = getIntent().getIntExtra("limit", 0);
        Calendar today = Calendar.getInstance();
        datePicker.setMaxDate(today.getTimeInMillis());
        if (limit > 0) {
            Calendar first = Calendar.getInstance();
            first.add(Calendar.DAY_OF_MONTH, -limit);
            first.set(Calendar.HOUR_OF_DAY, 0);
            first.set(Calendar.MINUTE, 0);
            first.set(Calendar.SECOND, 0);
            first.set(Calendar.MILLISECOND, 0);
            datePicker.setMinDate(first.getTimeInMillis());
        }

        findViewById(R.id.calendar_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String date = String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(),
                        datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                Intent intent = new Intent();
                intent.putExtra("Date", date);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
