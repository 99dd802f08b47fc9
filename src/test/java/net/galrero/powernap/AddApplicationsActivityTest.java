/*
 * Tests the screen for picking whitelist apps. Installed packages load in the background behind a
 * dialog, and rows show sorted by label with a tick box. Apply writes the ticked apps to the
 * "whitelist" preference as JSON, and a search box narrows the rows. Background work waits in
 * PowerNapTest's held list, so each test decides when loading runs (runWorkers) and when the main
 * thread catches up (idle).
 */
package net.galrero.powernap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddApplicationsActivityTest extends PowerNapTest
{
	AddApplicationsActivity activity;
	RecyclerView list;

	@Before
	public void openScreen()
	{
		// The apps are installed out of label order, so the sorted assertion shows the sorting.
		// The expected rows include Power Nap but leave out Settings, so the screen does not show
		// every installed package.
		install("com.example.beta", "Beta");
		install("com.example.alpha", "Alpha");
		install("com.android.settings", "Settings");
		install("com.google.android.deskclock", "Clock");
		activity = Robolectric.buildActivity(AddApplicationsActivity.class).setup().get();
		list = (RecyclerView) activity.findViewById(R.id.addapplicationsactivity_recyclerview);
	}

	/**
	 * Looks only at rows that are laid out as children. It returns null for any other label, so
	 * ticked throws a NullPointerException for a label with no row.
	 */
	View row(String label)
	{
		for (int i = 0; i < list.getChildCount(); i++)
			if (label.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText()))
				return list.getChildAt(i);
		return null;
	}

	boolean ticked(String label)
	{
		return ((CheckBox) row(label).findViewById(R.id.app_checkbox)).isChecked();
	}

	@Test
	public void applyBeforeLoadingEndsDoesNothing()
	{
		// Loading has not run yet, so its dialog is still up. Apply at this point neither closes
		// the screen nor writes a whitelist.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(activity).clickMenuItem(R.id.action_apply);
		assertFalse(activity.isFinishing());
		assertEquals("", settings.getString("whitelist", ""));
	}

	@Test
	public void loadsAppsTicksAndAppliesSortedByName() throws Throwable
	{
		runWorkers();
		// runWorkers finishes the background half, but the results reach the adapter only through
		// the main thread. The list stays empty until idle.
		assertEquals("the worker leaves the shown list to the main thread", 0, list.getAdapter().getItemCount());
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Alpha Beta Clock Power Nap", shownNames(list));
		assertTrue(ticked("Clock"));
		assertFalse(ticked("Alpha"));

		// Clock is ticked from the start; tapping its row keeps it ticked and shows the
		// already-whitelisted dialog.
		row("Clock").performClick();
		assertTrue(ticked("Clock"));
		assertNotNull(findByText(dialog().getWindow().getDecorView(), "This app is already whitelisted internally!"));

		// Tapping a row or its box both toggle the tick: Beta on, Alpha on, Beta off, Beta on,
		// then Alpha off and on again. Alpha and Beta end ticked. The saved JSON holds only those
		// two, in name order, and leaves out the ticked Clock.
		row("Beta").performClick();
		row("Alpha").findViewById(R.id.app_checkbox).performClick();
		row("Beta").performClick();
		row("Beta").findViewById(R.id.app_checkbox).performClick();
		assertTrue(ticked("Beta"));
		row("Alpha").performClick();
		row("Alpha").performClick();

		shadowOf(activity).clickMenuItem(R.id.action_apply);
		assertTrue(activity.isFinishing());
		assertEquals("[{\"appName\":\"Alpha\",\"packageName\":\"com.example.alpha\"},{\"appName\":\"Beta\",\"packageName\":\"com.example.beta\"}]", settings.getString("whitelist", ""));
	}

	/**
	 * Searches depth-first for the first SearchView at or under view, returning null when there is
	 * none.
	 */
	static SearchView searchView(View view)
	{
		if (view instanceof SearchView)
			return (SearchView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (searchView(((ViewGroup) view).getChildAt(i)) != null)
				return searchView(((ViewGroup) view).getChildAt(i));
		return null;
	}

	@Test
	public void searchNarrowsByLabelOrPackage() throws Throwable
	{
		runBackground();
		// Clicking the search item expands the SearchView so that it is in the window. Matching
		// ignores case ("ALP" finds Alpha) and also checks package names ("deskclock" finds
		// Clock). An empty query brings back every row.
		activity.findViewById(R.id.search).performClick();
		SearchView search = searchView(activity.getWindow().getDecorView());
		search.setQuery("ALP", false);
		idle();
		assertEquals("Alpha", shownNames(list));
		search.setQuery("deskclock", false);
		idle();
		assertEquals("Clock", shownNames(list));
		search.setQuery("", false);
		idle();
		assertEquals("Alpha Beta Clock Power Nap", shownNames(list));
	}
}
