/*
 * Draws a month grid and maps taps back to days: onMeasure sizes the view from its width, onDraw
 * places days from the first day's weekday column, and cell_at inverts that layout on ACTION_UP.
 * The selection changes only through select_cell, select and select_none, none of which redraw, so
 * callers follow them with refresh(). event_listener has to be set before any tap or month change,
 * since both call it unchecked.
 */
package com.rentenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Month calendar drawn by hand: a row of weekday names (Sunday first) and six rows of days.
 * year and month (0-based as Calendar.MONTH) choose the month shown; the selected dates are kept
 * apart from it, so paging months leaves the selection as it is.
 * A tap on a day calls event_listener.onclick (the listener selects it); month_prev and
 * month_next page the month and call event_listener.onstatus.
 */
public class CalendarWidget extends View {
	public interface EventListener {
		void onclick(CalendarWidget calendar, CalendarCell cell);
		void onstatus(CalendarWidget calendar);
	}

	/** A day of the month shown. */
	public static class CalendarCell {
		public Date date;

		public CalendarCell(Date date) {
			this.date = date;
		}
	}

	/** month is 0-based. */
	public static class Date {
		public int year, month, day;

		public Date(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}
	}

	private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
	/**
	 * Six rows of seven fit any month: 31 days starting in column 6 end at position 36, inside the
	 * 42 cells.
	 */
	private static final int ROWS = 6, COLS = 7;

	public int year;
	public int month;
	public EventListener event_listener;

	private final ArrayList<Date> selected = new ArrayList<Date>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public CalendarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		Calendar today = Calendar.getInstance();
		year = today.get(Calendar.YEAR);
		month = today.get(Calendar.MONTH);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void select_none() {
		selected.clear();
	}

	public void select_cell(CalendarCell cell) {
		// The cell's own Date object is stored, so changing it later changes the selection.
		selected.add(cell.date);
	}

	/** Day past the month's end becomes its last day (31 in February gives 28 or 29). */
	public void select(int year, int month, int day) {
		int count = day_count(year, month);
		if (day > count) day = count;
		selected.add(new Date(year, month, day));
	}

	public Date[] get_selected_dates() {
		return selected.toArray(new Date[selected.size()]);
	}

	public void refresh() {
		invalidate();
	}

	public void month_prev() {
		// Month 0 of year y becomes month 11 of year y - 1; month_next wraps December forward the
		// same way.
		if (--month < Calendar.JANUARY) {
			month = Calendar.DECEMBER;
			year--;
		}
		on_month_changed();
	}

	public void month_next() {
		if (++month > Calendar.DECEMBER) {
			month = Calendar.JANUARY;
			year++;
		}
		on_month_changed();
	}

	private void on_month_changed() {
		refresh();
		event_listener.onstatus(this);
	}

	private static int day_count(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	// Column of the month's first day, 0 = Sunday.
	private int first_column() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, 1);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a month starting on a Wednesday
		// gives column 3.
		return cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private float cell_width() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) COLS;
	}

	private float cell_height() {
		return cell_width() * 0.8f;
	}

	private float header_height() {
		return cell_width() * 0.6f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit the view asks for 300dp. Height uses the cell_height and
		// header_height ratios: 350px of content width gives 50px cells, a 30px header and 6 × 40
		// = 240px of rows, 270px plus padding.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (300 * density) : MeasureSpec.getSize(widthMeasureSpec);
		float cw = (width - getPaddingLeft() - getPaddingRight()) / (float) COLS;
		int height = (int) (cw * 0.6f + cw * 0.8f * ROWS) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cw = cell_width(), ch = cell_height(), hh = header_height();
		float left = getPaddingLeft(), top = getPaddingTop();

		paint.setTextSize(13 * density);
		paint.setColor(Color.GRAY);
		for (int c = 0; c < COLS; c++) {
			// ascent is negative, so subtracting half of ascent plus descent centres the glyphs
			// vertically on the cell centre.
			canvas.drawText(WEEK[c], left + cw * c + cw / 2, top + hh / 2 - (paint.ascent() + paint.descent()) / 2, paint);
		}

		int first = first_column(), count = day_count(year, month);
		paint.setTextSize(15 * density);
		for (int day = 1; day <= count; day++) {
			// With first = 3, day 5 is position 7: column 0 of row 1.
			int pos = first + day - 1;
			float cx = left + cw * (pos % COLS) + cw / 2;
			float cy = top + hh + ch * (pos / COLS) + ch / 2;
			if (is_selected(day)) {
				paint.setColor(Color.rgb(0xf2, 0x5a, 0x29));
				canvas.drawCircle(cx, cy, Math.min(cw, ch) * 0.42f, paint);
				paint.setColor(Color.WHITE);
			} else {
				paint.setColor(Color.DKGRAY);
			}
			canvas.drawText(String.valueOf(day), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	private boolean is_selected(int day) {
		for (Date d : selected) {
			if (d.year == year && d.month == month && d.day == day) return true;
		}
		return false;
	}

	// The day cell under a point of the view, or null outside the days of the month.
	private CalendarCell cell_at(float x, float y) {
		float cw = cell_width(), ch = cell_height();
		// Before layout the width is zero and no cell can be found.
		if (cw <= 0) return null;
		x -= getPaddingLeft();
		y -= getPaddingTop() + header_height();
		if (x < 0 || y < 0) return null;
		int col = (int) (x / cw), row = (int) (y / ch);
		if (col >= COLS || row >= ROWS) return null;
		// Reverses onDraw's position: row 1, column 0 with first = 3 gives day 5, matching where
		// it is drawn; cells before day 1 or past the last day give null.
		int day = row * COLS + col - first_column() + 1;
		if (day < 1 || day > day_count(year, month)) return null;
		return new CalendarCell(new Date(year, month, day));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			CalendarCell cell = cell_at(event.getX(), event.getY());
			if (cell != null)
				event_listener.onclick(this, cell);
		}
		// Taking every event keeps the rest of the gesture coming here, so a press that slides and
		// lifts on a day also counts as a tap.
		return true;
	}
}
