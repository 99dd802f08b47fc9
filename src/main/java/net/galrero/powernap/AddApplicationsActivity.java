/*
 * Lets the user pick installed apps for a whitelist that is stored as JSON in shared preferences.
 * A background task lists the installed apps once, sorts them by display name and skips packages
 * whose names start with "com.android.". It hands each remaining app to the main thread, which
 * appends it to applicationInfoList and copies that list into allApplicationInfoList. The adapter
 * loads the saved whitelist when it is built, draws rows from applicationInfoList, and adds or
 * removes AppInfo entries in whitelistedAppInfoList as rows are tapped. Search rebuilds
 * applicationInfoList from allApplicationInfoList, and the apply action sorts and commits the
 * whitelist.
 */
package net.galrero.powernap;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.CheckBox;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddApplicationsActivity extends ActionBarActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Rows currently shown; the adapter reads it through GetApplicationInfoList, and the filter
     * methods replace it with a new list.
     */
    private List<ApplicationInfo> applicationInfoList;
    /**
     * Full set of apps loaded so far, rebuilt as a copy after each progress update; stays null
     * until the first app is published.
     */
    private List<ApplicationInfo> allApplicationInfoList;
    /**
     * Raw installed list, fetched once and reused by later runs of the task while it is not null.
     */
    private List<ApplicationInfo> taskApplicationList;

    /**
     * Apps the user has checked, matched by AppInfo.equals on both name and package; the adapter
     * constructor replaces it with the saved list when one exists.
     */
    private List<AppInfo> whitelistedAppInfoList;

    private GetPackagesListTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_applications);

        // Must exist before the adapter is created, because the RecyclerView may ask getItemCount
        // right away.
        applicationInfoList = new ArrayList<>();
        whitelistedAppInfoList = new ArrayList<>();

        mRecyclerView = (RecyclerView) findViewById(R.id.addapplicationsactivity_recyclerview);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The constructor reads the saved whitelist, so whitelistedAppInfoList may already be
        // swapped here, before loading starts.
        mAdapter = new AddApplicationsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mTask = new GetPackagesListTask();
        mTask.execute();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Closes the progress dialog before the activity is torn down for a configuration change,
        // so it is not left attached to the old window.
        if (mTask != null && mTask.progressDialog != null && mTask.progressDialog.isShowing())
            mTask.progressDialog.dismiss();

        return mTask;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_applications, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting an empty query collapses the search view back to its icon.
                if (query.isEmpty())
                    searchView.setIconified(true);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering waits until loading has finished, since allApplicationInfoList is null
                // or partial before then.
                if (mTask == null || mTask.getStatus() != AsyncTask.Status.FINISHED)
                    return true;

                ((AddApplicationsAdapter)mAdapter).setFilter(newText);

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_apply) {
            // Saves nothing while the visible list is empty, for example when a search matched no
            // app.
            if (mAdapter.getItemCount() != applicationInfoList.size() || applicationInfoList.size() <= 0)
                return true;

            SharedPreferences settings = Preferences.getSharedPreferences(this);
            SaveWhitelist(settings, whitelistedAppInfoList);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorts the caller's list in place, so its order changes. String.compareTo is case-sensitive,
     * so "Zebra" sorts before "apple". commit writes synchronously, and the hook runs only when
     * the write succeeds.
     */
    public static void SaveWhitelist(SharedPreferences sharedPreferences, List<AppInfo> whitelistedAppInfoList) {
        Collections.sort(whitelistedAppInfoList, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.getAppName().compareTo(rhs.getAppName());
            }
        });

        String whitelistedAppsJson = new Gson().toJson(whitelistedAppInfoList);

        if (sharedPreferences.edit().putString("whitelist", whitelistedAppsJson).commit())
            XposedWhitelistSaved();
    }

    public static void XposedWhitelistSaved() {

    }

    class AddApplicationsAdapter extends RecyclerView.Adapter<AddApplicationsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            protected TextView appName;
            protected TextView packageName;
            protected ImageView iconView;
            protected CheckBox checkBox;

            public ViewHolder(View v) {
                super(v);
                appName = (TextView) v.findViewById(R.id.app_name);
                packageName = (TextView) v.findViewById(R.id.app_package);
                iconView = (ImageView) v.findViewById(R.id.app_icon);
                checkBox = (CheckBox) v.findViewById(R.id.app_checkbox);
            }
        }

        /**
         * An empty or missing "whitelist" value keeps the empty list built in onCreate; otherwise
         * the JSON is decoded back into a List of AppInfo.
         */
        public AddApplicationsAdapter() {
            //Get from SharedPreferences
            SharedPreferences sharedPreferences = Preferences.getSharedPreferences(getApplicationContext());
            String whitelistedAppsJson = sharedPreferences.getString("whitelist", "");
            if (!whitelistedAppsJson.equals("")) {
                Type listType = new TypeToken<List<AppInfo>>() {
                }.getType();
                List<AppInfo> appInfoList = new Gson().fromJson(whitelistedAppsJson, listType);

                AddApplicationsActivity.this.SetWhitelistedAppInfoList(appInfoList);
            }
        }

        @Override
        public AddApplicationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_installedapps, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The position indexes the filtered list, not the full one.
            final ApplicationInfo applicationInfo = GetApplicationInfoList().get(position);
            holder.appName.setText(applicationInfo.loadLabel(getPackageManager()));
            holder.packageName.setText(applicationInfo.packageName);
            holder.iconView.setImageDrawable(applicationInfo.loadIcon(getPackageManager()));

            // Restores the enabled style first, because a recycled holder may still carry the
            // disabled style from a default-whitelisted row.
            holder.checkBox.applyStyle(R.style.CheckBoxEnabled);

            // A new AppInfo is built on each bind, so contains and remove rely on equals (name and
            // package) rather than on identity.
            final AppInfo appInfo = new AppInfo().ConvertTo(applicationInfo, getPackageManager());
            // Apps on the default list are shown checked and greyed out, whether or not the saved
            // whitelist holds them.
            if (MainActivity.DefaultWhiteListContains(appInfo.getPackageName())) {
                holder.checkBox.setCheckedImmediately(true);
                holder.checkBox.applyStyle(R.style.CheckBoxDisabled);
            }
            else if (GetWhitelistedAppInfoList().contains(appInfo)) {
                holder.checkBox.setCheckedImmediately(true);
            }
            else {
                holder.checkBox.setCheckedImmediately(false);
            }

            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Simple_Light);

            builder.message("This app is already whitelisted internally!")
                    .positiveAction("OK");

            final DialogFragment dialogFragment = DialogFragment.newInstance(builder);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivity.DefaultWhiteListContains(appInfo.getPackageName())) {
                        holder.checkBox.setCheckedImmediately(true);
                        dialogFragment.show(getSupportFragmentManager(), null);
                        return;
                    }

                    // A row tap flips the checkbox itself and then syncs the list. The checkbox's
                    // own listener below sees a state the widget has already flipped.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());

                    if (holder.checkBox.isChecked()) {
                        if (!GetWhitelistedAppInfoList().contains(appInfo))
                            GetWhitelistedAppInfoList().add(appInfo);
                    }
                    else {
                        if (GetWhitelistedAppInfoList().contains(appInfo))
                            GetWhitelistedAppInfoList().remove(appInfo);
                    }
                }
            });

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivity.DefaultWhiteListContains(appInfo.getPackageName())) {
                        holder.checkBox.setCheckedImmediately(true);
                        dialogFragment.show(getSupportFragmentManager(), null);
                        return;
                    }

                    // The contains checks keep the list free of duplicates when the same app is
                    // toggled repeatedly.
                    if (holder.checkBox.isChecked()) {
                        if (!GetWhitelistedAppInfoList().contains(appInfo))
                            GetWhitelistedAppInfoList().add(appInfo);
                    }
                    else {
                        if (GetWhitelistedAppInfoList().contains(appInfo))
                            GetWhitelistedAppInfoList().remove(appInfo);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return GetApplicationInfoList().size();
        }

        /**
         * Restores every loaded app by copying the full list.
         */
        public void flushFilter() {
            applicationInfoList = new ArrayList<>();
            applicationInfoList.addAll(allApplicationInfoList);

            notifyDataSetChanged();
        }

        /**
         * Matches on label or package name, ignoring case. For example, "MAP" becomes "map" and
         * matches a label "Maps" or the package "com.example.maps". An empty query matches every
         * app because contains("") is true.
         */
        public void setFilter(String queryText) {
            applicationInfoList = new ArrayList<>();
            // Labels and package names are compared in lower case
            String lowerQueryText = queryText.toLowerCase();

            for (ApplicationInfo applicationInfo : allApplicationInfoList) {
                if (applicationInfo.loadLabel(getPackageManager()).toString().toLowerCase().contains(lowerQueryText) ||
                        applicationInfo.packageName.toLowerCase().contains(lowerQueryText)) {
                    applicationInfoList.add(applicationInfo);
                }
            }
            notifyDataSetChanged();
        }
    }

    public List<ApplicationInfo> GetApplicationInfoList() {
        return applicationInfoList;
    }

    public List<AppInfo> GetWhitelistedAppInfoList() {
        return whitelistedAppInfoList;
    }

    public void SetWhitelistedAppInfoList(List<AppInfo> whitelistedAppInfoList) {
        this.whitelistedAppInfoList = whitelistedAppInfoList;
    }

    /**
     * Gson serializes this pair to and from the stored whitelist JSON.
     */
    public static class AppInfo implements Serializable {
        private String appName;
        private String packageName;

        public AppInfo() {

        }

        public AppInfo(String appName, String packageName) {
            this.appName = appName;
            this.packageName = packageName;
        }

        /**
         * Uses none of the receiver's fields and returns a new object filled from the
         * ApplicationInfo label and package.
         */
        public AppInfo ConvertTo(ApplicationInfo applicationInfo, PackageManager packageManager) {
            AppInfo appInfo = new AppInfo();
            appInfo.appName = applicationInfo.loadLabel(packageManager).toString();
            appInfo.packageName = applicationInfo.packageName;

            return appInfo;
        }

        @Override
        public boolean equals(Object o) {
            // Two AppInfo objects are equal when both the app name and the package name match, or
            // when they are the same object.
            boolean rtn = true;

            if (!(o instanceof AppInfo)) {
                rtn = false;
            } else {
                if (o != this) {
                    final AppInfo appInfo = (AppInfo) o;

                    if (!appName.equals(appInfo.appName) ||
                            !packageName.equals(appInfo.packageName)) {
                        rtn = false;
                    }
                }
            }

            return rtn;
        }


        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

    public class GetPackagesListTask extends AsyncTask<Void, ApplicationInfo, Integer> {

        /**
         * Set to null in onPostExecute once dismissed.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is created only on the first run of onPreExecute.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AddApplicationsActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(true);
                progressDialog.setTitle("Loading applications...");
                progressDialog.setMessage("Loading installed applications...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    // If the dialog cannot be shown, the task is cancelled and doInBackground
                    // skips the fetch.
                    this.cancel(true);
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int count = 0;

            if (taskApplicationList == null && !isCancelled()) {
                taskApplicationList = getPackageManager().getInstalledApplications(0);
            }

            if (taskApplicationList != null)
                count = taskApplicationList.size();

            // The maximum counts every installed package, including those skipped below.
            progressDialog.setMax(count);

            // DisplayNameComparator orders the apps by their loaded labels.
            Collections.sort(taskApplicationList, new ApplicationInfo.DisplayNameComparator(getPackageManager()));

            int index = 0;

            for (ApplicationInfo applicationInfo : taskApplicationList) {
                if (isCancelled())
                    break;

                // Packages under "com.android." never reach the list.
                if (applicationInfo.packageName.startsWith("com.android.")) {
                    continue;
                }

                index++;

                // The lists and the dialog belong to the main thread, so onProgressUpdate adds it.
                publishProgress(applicationInfo);
            }

            // Returns how many apps were published; onPostExecute ignores this value.
            return index;
        }

        @Override
        protected void onProgressUpdate(ApplicationInfo... packages) {
            // Runs on the main thread. It appends the app, then replaces allApplicationInfoList
            // with a fresh copy, so the full list always matches what has been loaded. With 120
            // installed apps, the third one published shows "(3/120) Loaded <package>...".
            GetApplicationInfoList().add(packages[0]);
            allApplicationInfoList = new ArrayList<>();
            allApplicationInfoList.addAll(GetApplicationInfoList());

            int index = GetApplicationInfoList().size();
            String message = "(" + index + "/" + taskApplicationList.size() + ") Loaded " + packages[0].packageName + "...";
            progressDialog.setMessage(message);
            progressDialog.setProgress(index);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The adapter is refreshed and the dialog dismissed only when the dialog is still
            // showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                mAdapter.notifyDataSetChanged();
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
