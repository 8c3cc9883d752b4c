/*
 * Tests when MainActivity shows RateDialog. That depends on the three review thresholds in the
 * config row, the use count, and the shown and voted flags kept by GlobalData. Each test saves the
 * row with saveConfig and runs ParseFunctions.loadConfigVariables, directly or through the
 * application's onCreate. It then reads GlobalData.showRateDialogOnStart or looks up the
 * RATE_DIALOG fragment. daysBetween is pinned down as a count of calendar days.
 */
package com.oblatia.selfiememe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rate prompt, from the "config" row that the Parse stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

	/**
	 * One row per test, so each later save changes the same object instead of adding another.
	 */
	private ParseObject config;

	@Before
	public void firstStartIsDone() throws Exception {
		// Lets the application's start work finish first, so it can't raise the flag after it is
		// cleared.
		AppStartTest.awaitBackgroundTasks();
		GlobalData.showRateDialogOnStart = false;
	}

	@After
	public void noPromptForTheNextTest() {
		// The flag is static and would otherwise carry a prompt into the next test.
		GlobalData.showRateDialogOnStart = false;
	}

	private void saveConfig(int usesUntilPrompt, int daysUntilPrompt, int daysBeforeReminding) {
		if (config == null)
			config = new ParseObject("config");
		config.put("review_uses_until_prompt", usesUntilPrompt);
		config.put("review_days_until_prompt", daysUntilPrompt);
		config.put("review_days_before_reminding", daysBeforeReminding);
		config.saveInBackground();
	}

	private RateDialog startAndFindPrompt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Null when the start showed no prompt.
		return (RateDialog) activity.getSupportFragmentManager().findFragmentByTag("RATE_DIALOG");
	}

	@Test
	public void nextStartPromptsThenLaterOrRate() throws Exception {
		// Zero uses and zero days make the next start prompt; the reminder comes after 3 days.
		saveConfig(0, 0, 3);
		// Runs the application's start again, so the config is loaded as on a real launch.
		RuntimeEnvironment.getApplication().onCreate();
		AppStartTest.awaitBackgroundTasks();

		RateDialog prompt = startAndFindPrompt();
		assertTrue(GlobalData.wasRateDialogShown());
		prompt.getView().findViewById(R.id.laterButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After Later, the fragment is detached from its manager, and no vote is stored.
		assertNull(prompt.getFragmentManager());
		assertFalse(GlobalData.wasAppVoted());

		// Nothing recomputes the flag between these starts, so the second start prompts again.
		prompt = startAndFindPrompt();
		prompt.getView().findViewById(R.id.rateButton).performClick();
		assertTrue(GlobalData.wasAppVoted());
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Skips activities without data, such as the tutorial, until the store intent turns up.
		while (store.getData() == null)
			store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.oblatia.selfiememe", store.getDataString());
	}

	@Test
	public void noConfigRowNoPrompt() throws Exception {
		try {
			// With no row saved, the load throws ParseException, and the flag stays false.
			ParseFunctions.loadConfigVariables();
			fail("no config row");
		} catch (ParseException expected) {
		}
		assertFalse(GlobalData.showRateDialogOnStart);
		assertNull(startAndFindPrompt());
	}

	@Test
	public void promptWaitsForUsesDaysAndReminders() throws Exception {
		GlobalData.increaseTimesExecuted();
		// One use of the two required.
		saveConfig(2, 0, 3);
		ParseFunctions.loadConfigVariables();
		assertFalse("one use of two", GlobalData.showRateDialogOnStart);

		GlobalData.increaseTimesExecuted();
		// The use count is met, but a day since install is required and the install was today.
		saveConfig(2, 1, 3);
		ParseFunctions.loadConfigVariables();
		assertFalse("installed today, first prompt after a day", GlobalData.showRateDialogOnStart);

		saveConfig(2, 0, 3);
		ParseFunctions.loadConfigVariables();
		assertTrue(GlobalData.showRateDialogOnStart);

		// After a showing, the three-day reminder counts from the shown date, which is moved back
		// directly in preferences.
		GlobalData.setRateDialogShown();
		shownDaysAgo(2);
		ParseFunctions.loadConfigVariables();
		assertFalse("shown two days ago, reminded after three", GlobalData.showRateDialogOnStart);
		shownDaysAgo(3);
		ParseFunctions.loadConfigVariables();
		assertTrue(GlobalData.showRateDialogOnStart);

		// A vote stops the prompt whatever the other counts say.
		GlobalData.setAppVoted();
		ParseFunctions.loadConfigVariables();
		assertFalse("voted", GlobalData.showRateDialogOnStart);
	}

	private static void shownDaysAgo(int days) {
		Calendar shown = Calendar.getInstance();
		// Same time of day, days earlier, so daysBetween yields exactly days.
		shown.add(Calendar.DAY_OF_MONTH, -days);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong(GlobalData.RATE_DIALOG_SHOWN_DATE, shown.getTimeInMillis()).commit();
	}

	@Test
	public void daysBetweenCountsCalendarDays() {
		Date mondayNight = new GregorianCalendar(2026, Calendar.MARCH, 2, 23, 0).getTime();
		Date tuesdayMorning = new GregorianCalendar(2026, Calendar.MARCH, 3, 1, 0).getTime();
		Date nextMonth = new GregorianCalendar(2026, Calendar.APRIL, 2, 12, 0).getTime();
		// 23:00 to 01:00 the next day counts 1 although only two hours pass. The same day of the
		// next month counts 31. A reversed order and an identical date both give 0, never a
		// negative number.
		assertEquals(1, GlobalData.daysBetween(mondayNight, tuesdayMorning));
		assertEquals(31, GlobalData.daysBetween(mondayNight, nextMonth));
		assertEquals(0, GlobalData.daysBetween(tuesdayMorning, mondayNight));
		assertEquals(0, GlobalData.daysBetween(tuesdayMorning, tuesdayMorning));
	}
}
