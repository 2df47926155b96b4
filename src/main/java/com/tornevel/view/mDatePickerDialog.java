/*
 * Year-and-month picker built on DatePickerDialog: the day is fixed to 1, its field is hidden, and
 * the title shows the picked year and month, which is zero-based, so 11 shows as 12.
 */
package com.tornevel.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;

/**
 * 只选择年月的日期对话框
 */
public class mDatePickerDialog extends DatePickerDialog {

	public mDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear) {
		super(context, AlertDialog.THEME_HOLO_LIGHT, callBack, year, monthOfYear, 1);
		// Looks up the platform's internal "day" id; pickers without it give null and keep the day
		// visible.
		View day = getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
		if (day != null) {
			day.setVisibility(View.GONE);
		}
		setTitle(year + "-" + (monthOfYear + 1));
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		setTitle(year + "-" + (month + 1));
	}
}
