/*
 * Shows a dialog with a date picker and a 24-hour time picker, both preset from the initial text.
 * On confirm it writes the picked moment back to the given EditText in the same pattern. The
 * dialog title shows the initial text, and cancel leaves the field unchanged.
 */
package cisl.ma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import cisl.ma.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择对话框：初始值取自initDateTime（yyyy-MM-dd HH:mm），确定后写回输入框。
 */
public class DateTimePickDialogUtil {
	private Activity activity;
	private String initDateTime;
	/**
	 * One format serves both parsing and output, so the field keeps a single pattern.
	 */
	private SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public void dateTimePicKDialog(final EditText inputDate) {
		final Calendar calendar = Calendar.getInstance();
		try {
			// Text in another pattern, such as one using slashes, throws ParseException, which
			// leaves the calendar at the current time.
			calendar.setTime(dateFormater.parse(initDateTime));
		} catch (ParseException e) {
			// 无法解析时从当前时间开始
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.date_time, null);
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
		// Calendar and DatePicker both count months from zero, so the month passes straight
		// through.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		new AlertDialog.Builder(activity)
				.setTitle(initDateTime)
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Seconds are not set here, but the output pattern drops them anyway.
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						inputDate.setText(dateFormater.format(calendar.getTime()));
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
