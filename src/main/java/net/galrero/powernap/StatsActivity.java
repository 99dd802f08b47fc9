/*
 * Lists, per app package, how many wakelocks, services and alarms were encountered and blocked.
 * onCreate binds a RecyclerView to packageInfoMap through StatsAdapter and starts
 * GetStatsListTask. That task loads the stored stats off the main thread, attaches each installed
 * package's ApplicationInfo, and publishes every entry back to the main thread, where it is
 * inserted and the list is refreshed. Tapping a row opens a dialog that breaks each category down
 * by name, and the clear menu item wipes both the stored stats and the list. The task is handed
 * across configuration changes as the non-configuration instance.
 */
package net.galrero.powernap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.Hashtable;
import java.util.Map;

import net.galrero.powernap.Database.AppPackage;
import net.galrero.powernap.Database.StatsHelper;

public class StatsActivity extends ActionBarActivity
{
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	
	/**
	 * Adapter positions are resolved here with getIndexed, so row binding and row clicks use the
	 * same index.
	 */
	private IndexLinkedHashMap<String, AppPackage> packageInfoMap;
	private GetStatsListTask mTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_stats);
		packageInfoMap = new IndexLinkedHashMap<>();
		
		mRecyclerView = (RecyclerView)findViewById(R.id.recyclerview);
		mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		mRecyclerView.setHasFixedSize(true);
		
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new StatsAdapter();
		mRecyclerView.setAdapter(mAdapter);
		
		// A task retained from before a configuration change gets a new progress dialog, not yet
		// shown, that is tied to this activity.
		Object data = getLastCustomNonConfigurationInstance();
		if (data != null)
		{
			mTask = (GetStatsListTask)data;
			mTask.progressDialog = new ProgressDialog(this);
			mTask.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mTask.progressDialog.setTitle("Loading statistics...");
			mTask.progressDialog.setCanceledOnTouchOutside(false);
			mTask.progressDialog.setCancelable(false);
		}
		
		// A fresh load starts on every creation. Its dialog field is null, so onPreExecute builds
		// and shows one.
		mTask = new GetStatsListTask();
		mTask.execute();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The dialog belongs to the old window, so it is dismissed before that window goes away.
		// The task itself is returned for the next instance.
		if (mTask != null && mTask.progressDialog != null && mTask.progressDialog.isShowing())
			mTask.progressDialog.dismiss();
		
		return(mTask);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stats, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		if (item.getItemId() == R.id.action_clear)
		{
			// Clears the stored stats, then the in-memory map, and redraws so the list shows empty
			// at once.
			StatsHelper.getInstance().clear(this);
			packageInfoMap.clear();
			mAdapter.notifyDataSetChanged();
			Toast.makeText(this, "Statistics cleared.", Toast.LENGTH_SHORT).show();
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	public class GetStatsListTask extends AsyncTask<Void, AppPackage, Integer>
	{
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute()
		{
			// A dialog already assigned is left as it is. If showing a new one throws, the task is
			// cancelled.
			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(StatsActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle("Loading statistics...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				
				try
				{
					progressDialog.show();
				}
				catch (Exception e)
				{
					this.cancel(true);
				}
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params)
		{
			Map<String, AppPackage> appPackages = StatsHelper.getInstance().getLoadedStats(getApplicationContext());

			// A null result is treated as no stats, so the loop below runs zero times and the list
			// stays empty.
			if (appPackages == null)
				appPackages = new Hashtable<>();

			PackageManager packageManager = getPackageManager();
			
			int i = 0, size = appPackages.size();
			// The dialog's maximum is the entry count, and each processed entry advances it by
			// one; for 3 entries it reads 1, 2, then 3 of 3.
			progressDialog.setMax(size);
			
			for (Map.Entry<String, AppPackage> entry : appPackages.entrySet())
			{
				String packageName = entry.getKey();
				AppPackage item = entry.getValue();
				
				try
				{
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
					item.SetApplicationInfo(applicationInfo);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// package no longer installed; keep the entry without app info
				}
				
				i++;
				progressDialog.setProgress(i);
				// The map belongs to the main thread, so onProgressUpdate puts the item.
				publishProgress(item);
			}
			
			// Returns how many entries were processed; onPostExecute does not use it.
			return(i);
		}
		
		@Override
		protected void onProgressUpdate(AppPackage... progress)
		{
			// Entries are keyed by GetName, and each one triggers a full list refresh.
			packageInfoMap.put(progress[0].GetName(), progress[0]);
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(final Integer result)
		{
			// The dialog is dismissed only if it is still showing, and the field is cleared
			// afterwards.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.ViewHolder>
	{
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			protected ImageView iconView;
			protected TextView appName;
			protected TextView packageName;
			protected TextView appStats;
			
			public ViewHolder(View v)
			{
				super(v);
				iconView = (ImageView)v.findViewById(R.id.app_icon);
				appName = (TextView)v.findViewById(R.id.app_name);
				packageName = (TextView)v.findViewById(R.id.app_package);
				appStats = (TextView)v.findViewById(R.id.app_stats);
			}
		}
		
		public StatsAdapter() { }
		
		@Override
		public StatsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_statistics, parent, false);
			
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// The tapped row's adapter position picks the same entry that onBindViewHolder
					// showed there.
					int pos = mRecyclerView.getChildAdapterPosition(v);
					final AppPackage appPackage = packageInfoMap.getIndexed(pos);
					
					SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Simple_Light) {
						@Override
						protected com.rey.material.app.Dialog onBuild(Context context, int styleId)
						{
							// Set custom dialog layout
							com.rey.material.app.Dialog dialog = super.onBuild(context, styleId);
							dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

							View dialogView = dialog.getLayoutInflater().inflate(R.layout.dialog_stats, null);
							TextView textView = (TextView)dialogView.findViewById(R.id.textview_stats);
							
							// Builds HTML with one section per non-empty category. Names are
							// HTML-encoded, so characters such as < or & in a wakelock, service or
							// alarm name show as text. If all three maps are empty, the dialog
							// text is empty.
							String output = "";
							AppPackage.Stats stats = appPackage.GetWakelockStats();
							
							if (stats.GetStatDataMap().size() > 0)
							{
								output += "<h3>WAKELOCKS</h3>";
								
								for (Map.Entry<String, AppPackage.Stats.StatData> item : stats.GetStatDataMap().entrySet())
								{
									// Each entry shows a bold name, then a line such as
									// "Encountered: 4, blocked: 1", then a blank line.
									output += "<b>" + TextUtils.htmlEncode(item.getKey()) + "</b><br/>Encountered: " + item.getValue().GetTimesEncountered() + ", blocked: " + item.getValue().GetTimesBlocked() + "<br/><br/>";
								}
							}
							
							stats = appPackage.GetServiceStats();
							
							if (stats.GetStatDataMap().size() > 0)
							{
								output += "<h3>SERVICES</h3>";
								
								for (Map.Entry<String, AppPackage.Stats.StatData> item : stats.GetStatDataMap().entrySet())
								{
									output += "<b>" + TextUtils.htmlEncode(item.getKey()) + "</b><br/>Encountered: " + item.getValue().GetTimesEncountered() + ", blocked: " + item.getValue().GetTimesBlocked() + "<br/><br/>";
								}
							}
							
							stats = appPackage.GetAlarmStats();
							
							if (stats.GetStatDataMap().size() > 0)
							{
								output += "<h3>ALARMS</h3>";
								
								for (Map.Entry<String, AppPackage.Stats.StatData> item : stats.GetStatDataMap().entrySet())
								{
									output += "<b>" + TextUtils.htmlEncode(item.getKey()) + "</b><br/>Encountered: " + item.getValue().GetTimesEncountered() + ", blocked: " + item.getValue().GetTimesBlocked() + "<br/><br/>";
								}
							}
							
							textView.setText(Html.fromHtml(output));
							dialog.setContentView(dialogView);

							return dialog;
						}
					};

					// If loading the label throws, for example when no app info was attached
					// because the package is not installed, the package name becomes the title.
					ApplicationInfo applicationInfo = appPackage.GetApplicationInfo();
					String appName;
					
					try
					{
						appName = applicationInfo.loadLabel(getPackageManager()).toString();
					}
					catch (Exception e)
					{
						appName = appPackage.GetName();
					}

					builder.title("Wakeups for " + appName).positiveAction("OK");
							
					// The builder is wrapped in a DialogFragment and shown through the support
					// fragment manager with no tag.
					DialogFragment fragment = DialogFragment.newInstance(builder);
					fragment.show(getSupportFragmentManager(), null);
				}
			});
			
			return new StatsAdapter.ViewHolder(v);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int i)
		{
			AppPackage appPackage = packageInfoMap.getIndexed(i);
			ApplicationInfo applicationInfo = appPackage.GetApplicationInfo();
			
			// Any failure loading the label or icon falls back to showing the package name twice
			// and no icon.
			try
			{
				holder.appName.setText(applicationInfo.loadLabel(getPackageManager()));
				holder.packageName.setText(appPackage.GetName());
				holder.iconView.setImageDrawable(applicationInfo.loadIcon(getPackageManager()));
			}
			catch (Exception e)
			{
				holder.appName.setText(appPackage.GetName());
				holder.packageName.setText(appPackage.GetName());
				holder.iconView.setImageDrawable(null);
			}
			
			// The totals add the three categories. For example, wakelocks 5 encountered and 2
			// blocked, services 3 and 0, and alarms 4 and 1 give "Wakeups: 12 encountered, 3
			// blocked."
			int wakelocksEncountered = 0, wakelocksBlocked = 0, servicesEncountered = 0, servicesBlocked = 0, alarmsEncountered = 0, alarmsBlocked = 0;
			
			AppPackage.Stats stats = appPackage.GetWakelockStats();
			wakelocksEncountered = stats.GetWakeupsEncountered();
			wakelocksBlocked = stats.GetWakeupsBlocked();
			
			stats = appPackage.GetServiceStats();
			servicesEncountered = stats.GetWakeupsEncountered();
			servicesBlocked = stats.GetWakeupsBlocked();
			
			stats = appPackage.GetAlarmStats();
			alarmsEncountered = stats.GetWakeupsEncountered();
			alarmsBlocked = stats.GetWakeupsBlocked();
			
			int totalEncountered = wakelocksEncountered + servicesEncountered + alarmsEncountered;
			int totalBlocked = wakelocksBlocked + servicesBlocked + alarmsBlocked;
			
			String statDescription = "Wakeups: " + totalEncountered + " encountered, " + totalBlocked + " blocked.";
			holder.appStats.setText(statDescription);
		}
		
		@Override
		public int getItemCount()
		{
			// The row count is the map size, which grows as onProgressUpdate inserts entries and
			// drops to zero on clear.
			return(packageInfoMap.size());
		}
	}
}
