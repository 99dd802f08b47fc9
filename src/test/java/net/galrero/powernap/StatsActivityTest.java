/*
 * Seeds stats for one installed and one uninstalled package, saves them and opens StatsActivity.
 * It steps the worker and the main looper apart to check the loading dialog, the rows, the per-app
 * breakdown dialog and the clear menu item.
 */
package net.galrero.powernap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.galrero.powernap.Database.AppPackage;
import net.galrero.powernap.Database.StatsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest extends PowerNapTest
{
	@Test
	public void savedStatsShowAsRowsWithTotalsBreakdownAndClear() throws Throwable
	{
		install("com.example.alpha", "Alpha");
		AppPackage alpha = StatsHelper.getInstance().getAppPackage("com.example.alpha");
		// One blocked and one passed wakelock plus one blocked alarm give Alpha 3 encountered, 2
		// blocked.
		alpha.UpdateWakelockStat("<lock>", true);
		alpha.UpdateWakelockStat("<lock>", false);
		alpha.UpdateAlarmStat("com.example.TICK", true);
		// A package that is not installed still gets a row: one passed service is 1 encountered, 0
		// blocked.
		StatsHelper.getInstance().getAppPackage("com.example.gone").UpdateServiceStat("com.example.gone/.Sync", false);
		StatsHelper.getInstance().save(context);

		StatsActivity activity = Robolectric.buildActivity(StatsActivity.class).setup().get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
		runWorkers();
		assertEquals("the worker leaves the shown rows to the main thread", 0, list.getAdapter().getItemCount());
		idle();
		// Idling the main looper both fills the list and closes the loading dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, list.getChildCount());
		assertNotNull(findByText(list, "Wakeups: 3 encountered, 2 blocked."));
		assertNotNull(findByText(list, "Wakeups: 1 encountered, 0 blocked."));
		assertNotNull(findByText(list, "Alpha"));

		((android.view.View) findByText(list, "Alpha").getParent().getParent()).performClick();
		com.rey.material.app.Dialog breakdown = dialog();
		assertNotNull(findByText(breakdown.getWindow().getDecorView(), "Wakeups for Alpha"));
		String text = ((TextView) breakdown.findViewById(R.id.textview_stats)).getText().toString();
		// The breakdown counts the wakelock on its own: 2 encountered, 1 blocked.
		assertTrue(text, text.contains("WAKELOCKS") && text.contains("<lock>") && text.contains("Encountered: 2, blocked: 1"));
		assertTrue(text, text.contains("ALARMS") && text.contains("com.example.TICK") && !text.contains("SERVICES"));

		shadowOf(activity).clickMenuItem(R.id.action_clear);
		idle();
		assertEquals(0, list.getChildCount());
		// Clearing also drops the saved stats, so loading them gives null.
		assertNull(StatsHelper.getInstance().getLoadedStats(context));
	}
}
