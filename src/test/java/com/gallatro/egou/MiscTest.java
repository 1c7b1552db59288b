/*
 * Tests three separate app pieces. The first is the boot broadcast, which sets a half-hour alarm
 * whose service posts a single notification that a later run replaces. The second is BuyRule's
 * calendar dialog, which reports the chosen date by calling the method named on_date on a Picked
 * instance. The third is the lunar conversions in Str. The calendar tests type into and tap the
 * dialog's own views, so their checks follow the dialog's validation and clamping rules.
 */
package com.gallatro.egou;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.gallatro.egou.activity.BuyRule;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.MyService;
import com.rentenix.Str;
import com.rentenix.widget.CalendarWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification, the calendar dialog, lunar dates. */
public class MiscTest extends Harness {
	/** Receives dialog_calendar's callback. */
	public static class Picked {
		/**
		 * The last callback as y-m-d or y-m-d h:mi, with a 0-based month, so March 15 arrives as
		 * 2024-2-15. It stays null until a callback comes.
		 */
		public String got;

		/**
		 * Called when the dialog was opened without time, as in the paging test's 2024-0-5.
		 */
		public void on_date(int y, int m, int d) {
			got = y + "-" + m + "-" + d;
		}

		public void on_date(int y, int m, int d, int h, int mi) {
			got = y + "-" + m + "-" + d + " " + h + ":" + mi;
		}
	}

	/**
	 * JUnit makes a new instance for each test, so got starts null every time, which the time
	 * test's null check relies on.
	 */
	final Picked picked = new Picked();

	// ---- the notification ----
	@Test
	public void boot_alarm_starts_service_that_posts_notification() {
		// The broadcast only sets the alarm. The alarm is fired by hand below, and the service is
		// then run from the intent it starts.
		MyApp.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(50);
		ShadowAlarmManager am = shadowOf((AlarmManager) MyApp.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertTrue("alarm set", alarm != null);
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
		am.fireAlarm(alarm);
		Intent started = shadowOf(MyApp.app).getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		// startId 1. The notification is waited for rather than read at once.
		Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
		ShadowNotificationManager nm = notifications();
		wait_for("notification", () -> nm.size() == 1);
		// The notification is posted under id 1, and the auto-cancel flag is checked just below.
		Notification n = nm.getNotification(1);
		assertEquals("提示信息", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("新消息", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// A second run replaces the notification instead of adding one.
		Robolectric.buildService(MyService.class, started).create().startCommand(0, 2);
		wait_for("replaced", () -> nm.getNotification(1) != n);
		assertEquals(1, nm.size());
	}

	@Test
	public void no_network_no_notification() {
		// With no active network the service posts nothing, which is checked after letting it run
		// for 200 ms.
		shadowOf((ConnectivityManager) MyApp.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		idle(200);
		assertEquals(0, notifications().size());
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) MyApp.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// ---- the calendar dialog ----
	@Test
	public void calendar_dialog_picks_day_and_time() {
		// Month 1 opens February, since months are 0-based here but shown 1-based.
		BuyRule a = calendar(2024, 1, 10, true);
		assertEquals("2024年2月", text(a, R.id.calendar_month));
		click(a, R.id.dialog_calendar_next);
		assertEquals("2024年3月", text(a, R.id.calendar_month));
		tap_day(a, 15);
		type(a, R.id.et_hour, "8");
		type(a, R.id.et_minute, "30");
		click(a, R.id.dialog_ok);
		assertEquals("2024-2-15 8:30", picked.got);
		// OK closes the dialog, so its calendar view can no longer be found.
		assertNull(a.findViewById(R.id.dialog_calendar));
	}

	@Test
	public void calendar_paging_crosses_years_and_cancel_returns_start() {
		// Paging back from January (month 0) wraps to December 2023, and two steps forward reach
		// February 2024.
		BuyRule a = calendar(2024, 0, 5, false);
		click(a, R.id.dialog_calendar_prev);
		assertEquals("2023年12月", text(a, R.id.calendar_month));
		click(a, R.id.dialog_calendar_next);
		click(a, R.id.dialog_calendar_next);
		assertEquals("2024年2月", text(a, R.id.calendar_month));
		tap_day(a, 20);
		// Cancel reports the opening date rather than the tapped day 20, through the three-int
		// callback because time is off.
		click(a, R.id.dialog_cancel);
		assertEquals("2024-0-5", picked.got);
	}

	@Test
	public void calendar_typed_year_and_month_are_checked() {
		// Opened on the 31st, so the switch to a shorter month has to move the day.
		BuyRule a = calendar(2024, 2, 31, false);
		click(a, R.id.layout_calendar_month);
		// The year is checked first, in the order empty, before 1900, after 2049. The month is
		// checked only after that.
		assertEquals("请输入年", submit(a, R.id.et_year, "", R.id.btn_selected_ym));
		assertEquals("年份必须在1900以后", submit(a, R.id.et_year, "1899", R.id.btn_selected_ym));
		assertEquals("年份必须在2049以内", submit(a, R.id.et_year, "2050", R.id.btn_selected_ym));
		type(a, R.id.et_year, "2023");
		assertEquals("月份有误", submit(a, R.id.et_month, "0", R.id.btn_selected_ym));
		type(a, R.id.et_month, "13"); // typed past 12 becomes 12
		assertEquals("12", text(a, R.id.et_month));
		type(a, R.id.et_month, "2");
		click(a, R.id.btn_selected_ym);
		assertEquals("2023年2月", text(a, R.id.calendar_month));
		click(a, R.id.dialog_ok);
		assertEquals("2023-1-28", picked.got); // the 31st clamps to February's last day
	}

	@Test
	public void calendar_time_is_checked() {
		// While typing, hours above 23 become 23 and minutes above 59 become 00.
		BuyRule a = calendar(2024, 5, 1, true);
		type(a, R.id.et_hour, "25");
		assertEquals("23", text(a, R.id.et_hour));
		type(a, R.id.et_minute, "75");
		assertEquals("00", text(a, R.id.et_minute));
		assertEquals("请输入小时", submit(a, R.id.et_hour, "", R.id.dialog_ok));
		// watchers are gone after the first OK
		assertEquals("小时必须在0-23之间", submit(a, R.id.et_hour, "24", R.id.dialog_ok));
		type(a, R.id.et_hour, "7");
		assertEquals("分钟必须在0-59之间", submit(a, R.id.et_minute, "60", R.id.dialog_ok));
		// Each refused OK leaves the dialog open without calling back.
		assertNull(picked.got);
		type(a, R.id.et_minute, "5");
		click(a, R.id.dialog_ok);
		// Minutes are reported as numbers, without padding, so 5 comes back as 5, not 05.
		assertEquals("2024-5-1 7:5", picked.got);
	}

	/** BuyRule with the calendar dialog open at y-m-d (m 0-based), reporting to picked. */
	private BuyRule calendar(int y, int m, int d, boolean time) {
		BuyRule a = launch(BuyRule.class);
		// Reports to picked's on_date. The short idle lets the dialog show and lay out before any
		// tap.
		a.dialog_calendar(y, m, d, time, picked, "on_date", null);
		idle(50);
		return a;
	}

	// Taps the day's cell of the month shown, by touch events as a finger would.
	private static void tap_day(BuyRule a, int day) {
		idle(50);
		CalendarWidget cal = a.findViewById(R.id.dialog_calendar);
		assertTrue("laid out", cal.getWidth() > 0);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(cal.year, cal.month, 1);
		// pos is the cell index, with Sunday as column 0. March 2024 starts on a Friday
		// (DAY_OF_WEEK 6), so day 15 gives 6-1+15-1 = 19: row 2, column 5.
		int pos = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
		float cw = (cal.getWidth() - cal.getPaddingLeft() - cal.getPaddingRight()) / 7f;
		float x = cal.getPaddingLeft() + cw * (pos % 7) + cw / 2;
		// The columns are seven equal parts of the padded width. Rows are 0.8 of a column tall,
		// under a 0.6 header, and y aims at a row's middle. These fractions must match how
		// CalendarWidget draws, or the tap lands on another day.
		float y = cal.getPaddingTop() + cw * 0.6f + cw * 0.8f * (pos / 7) + cw * 0.4f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, read as a tap.
		cal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		cal.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(20);
	}

	// ---- lunar dates ----
	@Test
	public void lunar_dates_both_ways() {
		// The solar month is 1-based here. true gives the lunar date as numbers, and false gives
		// the written form with the cyclic year.
		assertEquals("2024-01-01", Str.get_date_lunar(2024, 2, 10, true));
		assertEquals("甲辰年正月初一", Str.get_date_lunar(2024, 2, 10, false));
		assertEquals("2024-02-10", Str.get_date_lunar_to_solar("2024-01-01"));
		// Early January still belongs to the previous lunar year.
		assertEquals("2023-11-20", Str.get_date_lunar(2024, 1, 1, true));
	}

	@Test
	public void lunar_leap_month_and_invalid_dates() {
		// A leap month carries 闰 before its number, and the reverse conversion accepts that form.
		assertEquals("2023-闰02-01", Str.get_date_lunar(2023, 3, 22, true));
		assertEquals("癸卯年闰二月初一", Str.get_date_lunar(2023, 3, 22, false));
		assertEquals("2023-03-22", Str.get_date_lunar_to_solar("2023-闰02-01"));
		assertNull(Str.get_date_lunar_to_solar("2024-闰02-01")); // 2024 has no leap month
		// Unconvertible input gives null: a leap month the year lacks, a day 31 that no lunar
		// month has, or text that is not in the numeric form.
		assertNull(Str.get_date_lunar_to_solar("2024-01-31"));
		assertNull(Str.get_date_lunar_to_solar("正月初一"));
	}
}
