/*
 * Shows the user's whitelist of apps and the battery percentage at which the mode turns on, both
 * kept in shared preferences. Each EnduranceModeAdapter constructor reloads the whitelist and
 * per-app settings from their JSON preferences. It drops default-whitelisted and uninstalled
 * packages and writes back whatever changed. The adapter's list becomes the activity's mWhitelist,
 * which the swipe callback then edits and saves, offering an undo snackbar. onResume rebuilds the
 * adapter, so the list is reloaded whenever the activity returns to the foreground. A click on the
 * activation row opens a dialog that stores the percentage and a while-charging flag when OK is
 * pressed.
 */
package net.galrero.powernap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.Slider;
import com.rey.material.widget.SnackBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class EnduranceModeActivity extends ActionBarActivity
{
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;

	/**
	 * Reassigned by every EnduranceModeAdapter constructor; the adapter and the swipe callback
	 * read and change this same list, so swipes act on whatever the latest adapter loaded.
	 */
	private List<AddApplicationsActivity.AppInfo> mWhitelist;
	/**
	 * Keyed by package name; stays this empty map unless the appSettings preference holds a
	 * non-empty string.
	 */
	private Map<String, ApplicationSettingsActivity.AppSettings> mAppSettingsList = new HashMap<>();

	/**
	 * Replaced on every swipe so that each removal gets its own undo action.
	 */
	private SnackBar mSnackbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_endurance_mode);

		final SharedPreferences sharedPreferences = Preferences.getSharedPreferences(this);

		// 100 is the default and is shown as "Always on" rather than a percentage.
		int percent = sharedPreferences.getInt("activationPercent", 100);
		UpdateActivationText(percent);

		mRecyclerView = (RecyclerView) findViewById(R.id.endurancemode_recyclerview);
		// vertical list divider
		mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		mAdapter = new EnduranceModeAdapter(this);
		mAdapter.setHasStableIds(true);
		mRecyclerView.setAdapter(mAdapter);

		mSnackbar = SnackBar.make(EnduranceModeActivity.this);

		// setup swipe to delete
		ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)
		{
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
			{
				return false;
			}

			//Remove swiped item from list and notify the RecyclerView
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
			{
				// Captured before removal so that undo can reinsert the app at the same index.
				final int position = viewHolder.getAdapterPosition();

				// A snackbar still showing from an earlier swipe is closed first, so its undo can
				// no longer be tapped.
				if (mSnackbar.isShown())
				{
					mSnackbar.dismiss();
				}

				mSnackbar = SnackBar.make(EnduranceModeActivity.this);

				final AddApplicationsActivity.AppInfo undo = mWhitelist.get(position);
				mWhitelist.remove(position);
				mAdapter.notifyItemRemoved(position);
				// The removal is saved at once, so it persists even if undo is never pressed.
				AddApplicationsActivity.SaveWhitelist(Preferences.getSharedPreferences(getApplicationContext()), mWhitelist);

				mSnackbar.applyStyle(R.style.Material_Widget_SnackBar_Mobile);
				mSnackbar.text("App removed from whitelist.")
						.singleLine(true).actionText("UNDO").duration(5000)
						.actionClickListener(
								new SnackBar.OnActionClickListener()
								{
									@Override
									public void onActionClick(SnackBar sb, int actionId)
									{
										// The contains check keeps a second undo tap from
										// inserting the same app twice.
										if (!mWhitelist.contains(undo))
										{
											mWhitelist.add(position, undo);
											mAdapter.notifyItemInserted(position);
											AddApplicationsActivity.SaveWhitelist(Preferences.getSharedPreferences(getApplicationContext()), mWhitelist);
										}
									}
								}
						)
						.stateChangeListener(new SnackBar.OnStateChangeListener()
						{
							@Override
							public void onStateChange(SnackBar sb, int oldState, int newState)
							{
								// Lifts the add button by the snackbar's height while it shows so
								// the bar does not cover it, and returns it to 0 when the bar is
								// dismissed.
								View fab = findViewById(R.id.endurancemodeactivity_addapplications_button);
								if (sb.getState() == SnackBar.STATE_SHOWING)
								{
									fab.animate().setDuration(400).translationY(-sb.getMeasuredHeight());
								}
								else if(sb.getState() == SnackBar.STATE_DISMISSING)
								{
									fab.animate().setDuration(400).translationY(0);
								}
							}
						}).show(EnduranceModeActivity.this);
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
									float dX, float dY, int actionState, boolean isCurrentlyActive)
			{
				if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
				{
					Paint p = new Paint();
					View itemView = viewHolder.itemView;
					//height of item row
					float height = itemView.getBottom() - itemView.getTop();
					// The icon is a square one third of the row height, inset one third from the
					// edge, e.g. a 90 px row gives a 30 px icon placed 30 px in from the edge and
					// 30 px from the top and bottom.
					float width = height/3;

					p.setColor(Color.parseColor("#D32F2F"));
					//draw icon
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_clear_white_36dp);

					// Positive dX is a right swipe, so the red background grows from the left
					// edge; negative dX is a left swipe.
					if(dX > 0)
					{
						//draw background
						RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
						c.drawRect(background,p);
						RectF icon_dest = new RectF(itemView.getLeft()+width, itemView.getTop()+width, itemView.getLeft()+2*width, itemView.getBottom()-width);
						c.drawBitmap(icon, null, icon_dest, p);
					}
					else
					{
						//draw background
						RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
						c.drawRect(background,p);
						RectF icon_dest = new RectF(itemView.getRight()-2*width, itemView.getTop()+width, itemView.getRight()-width,itemView.getBottom()-width);
						c.drawBitmap(icon, null , icon_dest, p);
					}
				}
				// Called after the background so that the shifted row is drawn on top of it.
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(mRecyclerView);

		FloatingActionButton addApplications = (FloatingActionButton) findViewById(R.id.endurancemodeactivity_addapplications_button);

		addApplications.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(EnduranceModeActivity.this, AddApplicationsActivity.class));
			}
		});


		RelativeLayout activation = (RelativeLayout) findViewById(R.id.endurancemodeactivity_activation_container);
		activation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Simple_Light)
				{
					// Read from preferences on every click, so the dialog always opens with the
					// stored values; the listeners below change only these copies until OK is
					// pressed.
					int sliderNum = sharedPreferences.getInt("activationPercent", 100);
					boolean enableWhileCharging = sharedPreferences.getBoolean("enableWhileCharging", false);

					@Override
					protected Dialog onBuild(Context context, int styleId)
					{
						Dialog dialog = super.onBuild(context, styleId);

						dialog.layoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

						LayoutInflater inflater = dialog.getLayoutInflater();
						View dialogView = inflater.inflate(R.layout.dialog_endurance_mode_activation, null);
						Slider slider = (Slider) dialogView.findViewById(R.id.slider);
						slider.setValue(sliderNum, false);
						slider.setOnPositionChangeListener(new Slider.OnPositionChangeListener()
						{
							@Override
							public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue)
							{
								sliderNum = view.getValue();
							}
						});

						CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checkbox_enable_while_charging);
						checkbox.setCheckedImmediately(enableWhileCharging);
						checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								enableWhileCharging = isChecked;
							}
						});

						dialog.setContentView(dialogView);

						return dialog;
					}

					@Override
					public void onPositiveActionClicked(DialogFragment fragment)
					{
						super.onPositiveActionClicked(fragment);

						// Both values are saved together; Cancel skips this method, so the stored
						// values stay unchanged.
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putInt("activationPercent", sliderNum);
						editor.putBoolean("enableWhileCharging", enableWhileCharging);

						// commit writes synchronously and returns whether it succeeded; the
						// notification and the label refresh happen only on success.
						if(editor.commit())
						{
							MainActivity.OnSettingsUpdateXposed();
							((EnduranceModeActivity) fragment.getActivity()).UpdateActivationText(sliderNum);
						}
					}
				};

				builder.title("Battery Percentage").positiveAction("OK").negativeAction("CANCEL");
				// The fragment calls the builder's onBuild to create the dialog with the slider
				// and checkbox.
				final DialogFragment fragment = DialogFragment.newInstance(builder);
				fragment.show(getSupportFragmentManager(), null);
			}
		});
	}

	/**
	 * Shows 100 as "Always on" and any other value with a percent sign, e.g. 40 becomes "40%".
	 */
	void UpdateActivationText(int percent)
	{
		final TextView text = (TextView) findViewById(R.id.endurancemodeactivity_text_activation);
		if(percent == 100)
		{
			text.setText("Always on");
		}
		else
		{
			text.setText(percent+"%");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		//force refresh adapter
		mAdapter = new EnduranceModeAdapter(this);
		mRecyclerView.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_endurance_mode, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = false;
		// Only the statistics item is handled here; any other item goes to the superclass.
		if (item.getItemId() == R.id.action_statistics)
		{
			Intent intent = new Intent(this, StatsActivity.class);
			startActivity(intent);

			returnValue = true;
		}
		else
		{
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	/**
	 * Lists mWhitelist rows; its constructor also loads and prunes the stored whitelist and
	 * per-app settings.
	 */
	class EnduranceModeAdapter extends RecyclerView.Adapter<EnduranceModeAdapter.ViewHolder>
	{
		/**
		 * Used for the package manager lookups in both the constructor and onBindViewHolder.
		 */
		Context context;

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			protected TextView appName;
			protected TextView packageName;
			protected ImageView iconView;
			protected CheckBox checkBox;

			public ViewHolder(View v)
			{
				super(v);

				appName = (TextView) v.findViewById(R.id.app_name);
				packageName = (TextView) v.findViewById(R.id.app_package);
				iconView = (ImageView) v.findViewById(R.id.app_icon);
				checkBox = (CheckBox) v.findViewById(R.id.app_checkbox);
			}

		}

		public EnduranceModeAdapter(Context context)
		{
			this.context = context;

			SharedPreferences settings = Preferences.getSharedPreferences(context);

			String whitelistedAppsJson = settings.getString("whitelist", "");

			mWhitelist = new ArrayList<>();
			// An empty string means nothing has been saved yet, so the list stays the new empty
			// ArrayList.
			if (!whitelistedAppsJson.equals(""))
			{
				// TypeToken carries the generic element type so Gson builds AppInfo objects rather
				// than plain maps.
				Type typeOfListAppInfo = new TypeToken<List<AddApplicationsActivity.AppInfo>>()
				{
				}.getType();

				mWhitelist = new Gson().fromJson(whitelistedAppsJson, typeOfListAppInfo);
			}

			String appSettingsListJson = settings.getString("appSettings", "");

			if (!appSettingsListJson.equals(""))
			{
				Type typeOfAppSettingsList = new TypeToken<HashMap<String, ApplicationSettingsActivity.AppSettings>>()
				{
				}.getType();

				mAppSettingsList = new Gson().fromJson(appSettingsListJson, typeOfAppSettingsList);
			}

			boolean whitelistChanged = false;
			boolean appSettingsChanged = false;
			// A ListIterator lets entries be removed while looping without a
			// ConcurrentModificationException.
			ListIterator<AddApplicationsActivity.AppInfo> itr = mWhitelist.listIterator();
			while (itr.hasNext())
			{
				AddApplicationsActivity.AppInfo appInfo = itr.next();

				// Packages already on the default whitelist are dropped from the user list, but
				// their app settings are kept.
				if(MainActivity.DefaultWhiteListContains(appInfo.getPackageName()))
				{
					itr.remove();
					whitelistChanged = true;
				}
				else
				{
					// drop apps that are no longer installed
					try
					{
						// Used only as an installed-package check: getApplicationInfo throws
						// NameNotFoundException for a missing package, and the loaded icon is
						// discarded.
						context.getPackageManager().getApplicationInfo(appInfo.getPackageName(), 0).loadIcon(context.getPackageManager());
					}
					catch (PackageManager.NameNotFoundException e)
					{
						itr.remove();
						whitelistChanged = true;
						Log.i("EnduranceModeActivity", "Removed "+appInfo.getPackageName()+" from whitelist.");

						// Settings are removed only for uninstalled apps, together with their
						// whitelist entry.
						if (mAppSettingsList.containsKey(appInfo.getPackageName()))
						{
							mAppSettingsList.remove(appInfo.getPackageName());
							appSettingsChanged = true;
							Log.i("EnduranceModeActivity", "Removed "+appInfo.getPackageName()+" from app settings.");
						}
					}
				}
			}

			// Preferences are rewritten only when pruning changed something, and the listener is
			// told only after a successful commit.
			if(whitelistChanged)
			{
				whitelistedAppsJson = new Gson().toJson(mWhitelist);
				if(settings.edit().putString("whitelist", whitelistedAppsJson).commit())
				{
					AddApplicationsActivity.XposedWhitelistSaved();
				}
			}

			if(appSettingsChanged)
			{
				appSettingsListJson = new Gson().toJson(mAppSettingsList);
				if(settings.edit().putString("appSettings", appSettingsListJson).commit())
				{
					ApplicationSettingsActivity.OnAppSettingsSaved();
				}
			}
		}


		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// create a new view
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_row_installedapps, parent, false);

			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			// The shared installed-apps row layout includes a checkbox that this list does not
			// use.
			holder.checkBox.setVisibility(View.GONE);
			final AddApplicationsActivity.AppInfo appInfo = mWhitelist.get(position);

			holder.appName.setText(appInfo.getAppName());
			holder.packageName.setText(appInfo.getPackageName());

			try
			{
				// If the package cannot be found the catch below does nothing, so the icon view
				// keeps whatever image it already had.
				Drawable icon = context.getPackageManager().getApplicationInfo(appInfo.getPackageName(), 0).loadIcon(context.getPackageManager());
				holder.iconView.setImageDrawable(icon);
			} catch (PackageManager.NameNotFoundException e)
			{
				//intentionally empty
			}

			// The listener is set again on every bind because holders are recycled across
			// positions.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String packageName = appInfo.getPackageName();

					// A null or empty package name opens nothing.
					if(packageName != null && !packageName.isEmpty())
					{
						Intent intent = new Intent(getBaseContext(), ApplicationSettingsActivity.class);
						// The package name is the only data handed to the settings screen.
						intent.putExtra(ApplicationSettingsActivity.APPLICATION_SETTINGS_DATA_MESSAGE, appInfo.getPackageName());
						startActivity(intent);
					}
				}
			});
		}

		// Return the size of your data set (invoked by the layout manager)
		@Override
		public int getItemCount()
		{
			// Reads the shared mWhitelist, so swipe removals and undo inserts change the count the
			// RecyclerView sees.
			return mWhitelist.size();
		}

	}
}
