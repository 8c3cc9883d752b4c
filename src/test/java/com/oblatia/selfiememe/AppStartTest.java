/*
 * Checks under Robolectric what starting MainActivity leaves behind. That includes the GlobalData
 * application, a saved Parse installation, the start screen with one strip entry per meme and the
 * ad view. It also checks that the tutorial opens only on the first launch or from its icon. A
 * third test round-trips GlobalData's preference helpers. RatePromptTest reuses
 * awaitBackgroundTasks, because it needs the start's background work finished first.
 */
package com.oblatia.selfiememe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, the tutorial and GlobalData's preference helpers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Waits for the AsyncTasks started so far, which run one after another. */
	static void awaitBackgroundTasks() throws Exception {
		// The serial executor runs tasks in order, so this empty task completes only after every
		// task queued before it.
		FutureTask<Void> barrier = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(barrier);
		// The timeout turns a stuck task into a TimeoutException instead of a hung test run.
		barrier.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void startShowsTheStartScreenAndSavesTheInstallation() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The installation is saved in the background, so getCreatedAt is only set after this
		// wait.
		awaitBackgroundTasks();

		assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalData);
		assertNotNull(ParseInstallation.getCurrentInstallation().getCreatedAt());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.startLayout).getVisibility());
		assertEquals(GlobalData.MEME_AMOUNT, ((ViewGroup) activity.findViewById(R.id.memesLinearLayout)).getChildCount());
		assertNotNull(activity.findViewById(R.id.adView));
	}

	@Test
	public void tutorialOpensOnTheFirstLaunchOnlyAndFromItsIcon() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each test starts with empty preferences, so this first start counts as a first launch.
		assertEquals(Tutorial.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		// The same test's first start has recorded a launch, so this start opens nothing until the
		// icon is clicked.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
		second.findViewById(R.id.tutorialImageView).performClick();
		assertEquals(Tutorial.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

		Activity tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		tutorial.findViewById(R.id.closeTutorialButton).performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void preferenceHelpersKeepWhatTheyAreGiven() {
		GlobalData app = (GlobalData) RuntimeEnvironment.getApplication();
		assertTrue(GlobalData.saveArray(new ArrayList<String>(Arrays.asList("a", "b", "c")), "list"));
		// A second save replaces the whole list, so "b" and "c" from the first save don't remain.
		assertTrue(GlobalData.saveArray(new ArrayList<String>(Arrays.asList("d")), "list"));
		assertEquals(Arrays.asList("d"), app.loadArray("list"));
		// A key that was never saved gives an empty list, not null.
		assertTrue(app.loadArray("missing").isEmpty());

		GlobalData.increaseTimesExecuted();
		GlobalData.increaseTimesExecuted();
		// The counter starts at 0 in fresh preferences, so two increments read back as 2.
		assertEquals(2, GlobalData.getTimesExecuted());

		assertFalse(GlobalData.wasRateDialogShown());
		// A date that was never recorded reads as time 0.
		assertEquals(0, GlobalData.getRateDialogShownDate().getTime());
		GlobalData.setRateDialogShown();
		assertTrue(GlobalData.wasRateDialogShown());
		// The date was recorded moments ago, so it falls on the same calendar day as now.
		assertEquals(0, GlobalData.daysBetween(GlobalData.getRateDialogShownDate(), new Date()));
		assertFalse(GlobalData.wasAppVoted());
		GlobalData.setAppVoted();
		assertTrue(GlobalData.wasAppVoted());
	}
}
