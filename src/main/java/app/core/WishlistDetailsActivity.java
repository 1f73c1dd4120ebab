/*
 * Edits one wishlist passed in the launching intent under the "item" extra. onCreate fills the
 * recipient field, occasion spinner, reminder toggle and date button from it, and the date picker
 * writes the chosen reminder time back through onDateSet. Save copies the form into the wishlist
 * and hands it to SaveWishlistTask together with the extra read again from the intent; the task
 * decides the alarm changes and finishes the activity. createPendingIntent builds the broadcast
 * used both to schedule and to cancel.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.WishlistReceiver;
import com.alvatro.cyfr.models.Wishlist;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Receives the date picked in the DatePickerDialog through onDateSet and stores it in the wishlist as
 * the reminder time.
 */
public class WishlistDetailsActivity extends ActionBarActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * Read by SaveWishlistTask, in the same package, to compare the edited reminder with the
	 * original's.
	 */
	Wishlist wishlist;

	private View cancelButton;
	private View saveButton;
	private EditText recipientField;
	private Button dateButton;
	private Spinner occasionSpinner;
	/**
	 * Also read by SaveWishlistTask to decide whether the old alarm is cancelled.
	 */
	ToggleButton reminderSwitch;

	private DatePickerDialog datePicker;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.save_button:
					// Only recipient, occasion and switch state are copied here; the reminder time
					// was already stored by onDateSet.
					wishlist.setFor(recipientField.getText().toString());
					wishlist.setOccasion(occasionSpinner.getSelectedItem().toString());
					wishlist.setOnOff(reminderSwitch.isChecked());

					//we're going to store the existing details so we can potentially remove the alarm and create a new one
					Intent intent = getIntent();
					final Wishlist original = intent.getParcelableExtra("item");

					new SaveWishlistTask(WishlistDetailsActivity.this, original).execute(wishlist);


					break;
				case R.id.cancel_button:
					finish();
					break;
				case R.id.date:
					// limit the selectable years and refresh the year list if it is already built
					datePicker.setYearRange(1985, 2028);
					datePicker.show(getSupportFragmentManager(), "datepicker");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wishlist_details);

		//pass in intent
		Intent intent = getIntent();
		wishlist = intent.getParcelableExtra("item");


		//action bar setup
		getSupportActionBar().setTitle(MainApplication.createTitle(wishlist.getName()));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Load elements
		cancelButton = findViewById(R.id.cancel_button);
		saveButton = findViewById(R.id.save_button);
		recipientField = (EditText)findViewById(R.id.recipient);
		dateButton = (Button)findViewById(R.id.date);
		occasionSpinner = (Spinner)findViewById(R.id.occasion);
		reminderSwitch = (ToggleButton)findViewById(R.id.reminder);


		recipientField.setTypeface(MainApplication.getProximaRegular());

		//starting the spinner off in the right position
		List<String> occasions = Arrays.asList(getResources().getStringArray(R.array.occasions));
		// indexOf yields -1 when the saved occasion is not among the occasions array entries;
		// the spinner then keeps its first entry.
		int position = occasions.indexOf(wishlist.getOccasion());
		if (position >= 0) occasionSpinner.setSelection(position);


		//intializing the date picker to either the date saved in the wishlist or the current datetime
		Calendar calendar = Calendar.getInstance();
		// A reminder of -1 means none is set; the calendar then stays at the current time and the
		// date button keeps its layout text.
		if(wishlist.getReminder() != -1) {
			calendar.setTimeInMillis(wishlist.getReminder());
			updateDateButton();

		}
		// Calendar months are zero-based, as are the months the picker passes back to onDateSet.
		datePicker = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		recipientField.setText(wishlist.getFor());
		reminderSwitch.setChecked(wishlist.getOnOff());

		cancelButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		dateButton.setOnClickListener(clickListener);

		((TextView)saveButton).setTypeface(MainApplication.getProximaBold());
		((TextView)cancelButton).setTypeface(MainApplication.getProximaRegular());




	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
		// clear() drops the time fields, so the picked date starts at midnight, and even today
		// counts as before now. For such a date dateSet is pointed at the same Calendar as now, so
		// adding 30 seconds to now moves the stored reminder to 30 seconds in the future.
		Calendar now = Calendar.getInstance();
		Calendar dateSet = Calendar.getInstance();
		dateSet.clear();
		dateSet.set(Calendar.YEAR, year);
		dateSet.set(Calendar.MONTH, month);
		dateSet.set(Calendar.DAY_OF_MONTH, day);

		if (dateSet.before(now)) {
			dateSet = now;
			now.add(Calendar.SECOND, 30);
		}

		wishlist.setReminder(dateSet.getTimeInMillis());
		updateDateButton();
	}

	private void updateDateButton() {

		Date date = new Date(wishlist.getReminder());
		// The pattern gives the full month name, a two-digit day and the year in the default
		// locale; any exception is swallowed and the button text stays as it was.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
		try {
			dateButton.setText(dateFormat.format(date));
		}
		catch(Exception e) {

		}
	}

	/**
	 * Shown by SaveWishlistTask when the save returns null; its only button dismisses it.
	 */
	public final static class ErrorDialogFragment extends DialogFragment {
		@Override
		public final Dialog onCreateDialog(Bundle bundle) {
			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.wishlist_error)
					.setNegativeButton(R.string.okay, null)
					.create();
		}

	}

	public static PendingIntent createPendingIntent (Wishlist wishlist) {
		try {
			Intent intent = new Intent(MainApplication.getInstance(), WishlistReceiver.class);
			intent.setData(Uri.parse("wishlist://" + wishlist.getServerId()));
			return PendingIntent.getBroadcast(MainApplication.getInstance(), 0, intent, 0);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
