/*
 * Edits one app's settings for the package named in the intent extra: an enabled flag, a from/to
 * time window and a list of wakelock names. Every app's settings share one JSON map under
 * "appSettings", keyed by package name. onCreate decodes that map, copies in the entry for this
 * package or keeps the defaults, and wires time pickers that write back into fromTime and toTime.
 * Saving reads the checkbox and text box, splits the wakelocks by line, puts the entry into the
 * map and commits the whole map. The screen closes early if the package is missing or unknown, or
 * if a time fails to parse.
 */
package net.galrero.powernap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ApplicationSettingsActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the caller passes the package name.
     */
    static String APPLICATION_SETTINGS_DATA_MESSAGE = "net.galrero.powernap.APPLICATION_SETTINGS_DATA";

    String packageName;
    String fromTime;
    String toTime;
    boolean timerEnabled;
    ArrayList<String> wakelocks;
    String wakelocksText;

    /**
     * Holds the settings for every app, so a save rewrites the other apps' entries unchanged along
     * with this one.
     */
    Map<String, AppSettings> appSettingsList;

    /**
     * Defaults used when the package has no stored entry: timer off, 8:00 to 22:00, no wakelocks.
     */
    public ApplicationSettingsActivity() {
        packageName = "";
        fromTime = "8:00";
        toTime = "22:00";
        timerEnabled = false;
        wakelocks = new ArrayList<>();
        wakelocksText = "";

        appSettingsList = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_settings);

        Intent intent = getIntent();
        packageName = intent.getStringExtra(APPLICATION_SETTINGS_DATA_MESSAGE);

        if (packageName == null || packageName.isEmpty()) {
            finish();
            return;
        }

        try {
            PackageManager pm = getPackageManager();
            // Throws NameNotFoundException for an uninstalled package, which closes the screen in
            // the outer catch.
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            setTitle(ai.loadLabel(pm));

            SharedPreferences settings = Preferences.getSharedPreferences(this);

            String appSettingsJson = settings.getString("appSettings", "");
            if (!appSettingsJson.equals("")) {
                Type listType = new TypeToken<HashMap<String, AppSettings>>() {
                }.getType();
                appSettingsList = new Gson().fromJson(appSettingsJson, listType);

                // Without an entry for this package, the fields keep their constructor defaults.
                AppSettings appSettings = appSettingsList.get(packageName);
                if (appSettings != null) {
                    fromTime = appSettings.getFromTime();
                    toTime = appSettings.getToTime();
                    timerEnabled = appSettings.isTimerEnabled();

                    wakelocks = appSettings.getWakelocks();
                }
            }

            // Each wakelock is followed by a newline, so ["a", "b"] becomes "a\nb\n".
            StringBuilder sb = new StringBuilder();
            for (String wakelock : wakelocks) {
                sb.append(wakelock).append("\n");
            }
            wakelocksText = sb.toString();

            try {
                // The times are parsed only to get the hour and minute that open the pickers; a
                // parse failure closes the screen.
                DateFormat formatter = new SimpleDateFormat("kk:mm", Locale.US);

                Calendar calFromTime = Calendar.getInstance(Locale.US);
                calFromTime.setTime(formatter.parse(fromTime));
                // These start values are captured once, so a picker always opens at the time
                // loaded here, not at a time picked later.
                final int fromHours = calFromTime.get(Calendar.HOUR_OF_DAY);
                final int fromMinutes = calFromTime.get(Calendar.MINUTE);

                Calendar calToTime = Calendar.getInstance(Locale.US);
                calToTime.setTime(formatter.parse(toTime));
                final int toHours = calToTime.get(Calendar.HOUR_OF_DAY);
                final int toMinutes = calToTime.get(Calendar.MINUTE);

                final CheckBox timepickerCheckBox = (CheckBox) findViewById(R.id.applicationsettingsactivity_timepicker_checkbox);
                final Button timepickerFrom = (Button) findViewById(R.id.applicationsettingsactivity_timepicker_from);
                final Button timepickerTo = (Button) findViewById(R.id.applicationsettingsactivity_timepicker_to);
                final EditText wakelocksEditText = (EditText) findViewById(R.id.applicationsettingsactivity_wakelocks_edittext);

                timepickerCheckBox.setCheckedImmediately(timerEnabled);
                timepickerFrom.setText(fromTime);
                timepickerTo.setText(toTime);
                if (!wakelocksText.isEmpty()) {
                    wakelocksEditText.append(wakelocksText);
                }

                timepickerFrom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog.Builder builder = new TimePickerDialog.Builder(R.style.Material_App_Dialog_TimePicker_Light, fromHours, fromMinutes) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();

                                SimpleDateFormat sdf = new SimpleDateFormat("kk:mm", Locale.US);

                                // The chosen time is formatted with the same "kk:mm" pattern that
                                // onCreate parses, and is held in the field until Save.
                                fromTime = dialog.getFormattedTime(sdf);
                                timepickerFrom.setText(fromTime);

                                super.onPositiveActionClicked(fragment);
                            }
                        };

                        builder.positiveAction("OK")
                                .negativeAction("CANCEL");

                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getSupportFragmentManager(), null);
                    }
                });

                timepickerTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog.Builder builder = new TimePickerDialog.Builder(R.style.Material_App_Dialog_TimePicker_Light, toHours, toMinutes) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();

                                SimpleDateFormat sdf = new SimpleDateFormat("kk:mm", Locale.US);

                                toTime = dialog.getFormattedTime(sdf);
                                timepickerTo.setText(toTime);

                                super.onPositiveActionClicked(fragment);
                            }
                        };

                        builder.positiveAction("OK")
                                .negativeAction("CANCEL");

                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getSupportFragmentManager(), null);
                    }
                });
            } catch (ParseException e) {
                finish();
            }

        } catch (PackageManager.NameNotFoundException e) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_application_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_save) {
            SharedPreferences settings = Preferences.getSharedPreferences(this);

            final CheckBox timepickerCheckBox = (CheckBox) findViewById(R.id.applicationsettingsactivity_timepicker_checkbox);
            final EditText wakelocksEditText = (EditText) findViewById(R.id.applicationsettingsactivity_wakelocks_edittext);

            // The timer flag is read from the checkbox only at save time; the picker times were
            // already stored in the fields when chosen.
            timerEnabled = timepickerCheckBox.isChecked();

            wakelocks = new ArrayList<>();
            wakelocksText = wakelocksEditText.getText().toString();
            // Lines are trimmed and blank ones dropped, so " a \n\nb" becomes ["a", "b"].
            for (String wakelock : wakelocksText.split("\n")) {
                wakelock = wakelock.trim();
                if (wakelock.isEmpty()) {
                    continue;
                }
                wakelocks.add(wakelock);
            }

            for (int i = 0; i < wakelocks.size(); i++) {
                String wakelock = wakelocks.get(i);
                Log.i("[Power Nap]", wakelock);
            }

            // An existing entry is updated in place; a new package gets a fresh AppSettings.
            AppSettings appSettings = appSettingsList.get(packageName);
            if (appSettings == null) {
                appSettings = new AppSettings();
            }

            appSettings.setFromTime(fromTime);
            appSettings.setToTime(toTime);
            appSettings.setTimerEnabled(timerEnabled);
            appSettings.setWakelocks(wakelocks);

            appSettingsList.put(packageName, appSettings);

            String appSettingsJson = new Gson().toJson(appSettingsList);

            // commit writes synchronously. Only on success does the screen show "Saved.", run the
            // hook and close; otherwise it stays open with no message.
            if (settings.edit().putString("appSettings", appSettingsJson).commit()) {
                Toast.makeText(this, "Saved.", Toast.LENGTH_SHORT).show();
                ApplicationSettingsActivity.OnAppSettingsSaved();
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static void OnAppSettingsSaved() {

    }

    /**
     * Gson serializes this object as one value in the package-keyed "appSettings" map.
     */
    public static class AppSettings implements Serializable {
        private String fromTime;
        private String toTime;
        private boolean timerEnabled;
        private ArrayList<String> wakelocks;

        public AppSettings() {

        }

        public AppSettings(String fromTime, String toTime, boolean timerEnabled, ArrayList<String> wakelocks) {
            this.fromTime = fromTime;
            this.toTime = toTime;
            this.timerEnabled = timerEnabled;
            this.wakelocks = wakelocks;
        }

        public String getFromTime() {
            return fromTime;
        }

        public void setFromTime(String fromTime) {
            this.fromTime = fromTime;
        }

        public String getToTime() {
            return toTime;
        }

        public void setToTime(String toTime) {
            this.toTime = toTime;
        }

        public boolean isTimerEnabled() {
            return timerEnabled;
        }

        public void setTimerEnabled(boolean timerEnabled) {
            this.timerEnabled = timerEnabled;
        }

        public ArrayList<String> getWakelocks() {
            return wakelocks;
        }

        public void setWakelocks(ArrayList<String> wakelocks) {
            this.wakelocks = wakelocks;
        }
    }
}
