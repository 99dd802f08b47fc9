/*
 * Settings screen where the user picks the battery percentage at which low battery mode starts and
 * the power savings it applies, with every choice stored in the SharedPreferences from
 * Preferences.getSharedPreferences. onCreate inflates the layout, then calls one setup method per
 * row. Each setup method finds its views, shows the stored state and installs click listeners.
 * Three rows open material dialogs built from anonymous SimpleDialog.Builder subclasses, whose
 * fields hold the pending choice until OK. The other rows flip a boolean key. The brightness
 * dialog previews levels through setScreenBrightness, and the two conversion helpers at the end
 * translate between timeout lengths and the dialog's radio buttons.
 */
package net.galrero.powernap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.Slider;

import java.io.IOException;

/**
 * Declares no fields of its own. Saved state lives in SharedPreferences keys, and pending dialog
 * choices live in fields of the anonymous builders created on each tap.
 */
public class LowBatteryModeActivity extends ActionBarActivity {

    /**
     * The layout must be set before the setup calls, because each of them looks up its views with
     * findViewById and would get null otherwise. The setup calls can run in any order, since each
     * touches only its own views and keys.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_battery_mode);
        setupActivationListener();
        setupScreenBrightnessListeners();
        setupScreenTimeoutListeners();
        setupAutoSyncOffListeners();
        setupWiFiOffListeners();
        setupMobileDataOffListeners();
        setupGPSOffListeners();
        setupBluetoothOffListeners();
        setupVibrateOnTouchOffListeners();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_low_battery_mode, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the activation row. The label shows the stored level with a percent sign, and tapping
     * the row opens a slider dialog. The default of 20 is used for both the label and the dialog
     * while the key is absent.
     */
    void setupActivationListener() {
        final SharedPreferences settings = Preferences.getSharedPreferences(getApplicationContext());

        RelativeLayout activationContainer = (RelativeLayout)findViewById(R.id.activation_container);

        final TextView activationText = (TextView)findViewById(R.id.text_activation);

        activationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Simple_Light) {
                    // Read each time the row is tapped and a new builder is created, so the dialog
                    // starts at the stored level, or at 20 if none is stored. The field then
                    // carries the slider's value until OK is pressed.
                    int sliderNum = settings.getInt("lowBatteryModeActivationLevel", 20);

                    @Override
                    protected Dialog onBuild(Context context, int styleResId) {
                        Dialog dialog = super.onBuild(context, styleResId);
                        dialog.layoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        LayoutInflater li = dialog.getLayoutInflater();
                        final View dialogView = li.inflate(R.layout.dialog_low_battery_mode_activation, null);

                        Slider slider = (Slider)dialogView.findViewById(R.id.slider);
                        slider.setValue(sliderNum, false);
                        slider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
                            @Override
                            public void onPositionChanged(Slider slider, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                                // Only the builder field changes here; nothing is written until
                                // OK.
                                sliderNum = slider.getValue();
                            }
                        });

                        dialog.setContentView(dialogView);
                        return dialog;
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        super.onPositiveActionClicked(fragment);

                        settings.edit().putInt("lowBatteryModeActivationLevel", sliderNum).apply();

                        activationText.setText(sliderNum + "%");
                    }
                };

                builder.title("Battery Percentage")
                        .positiveAction("OK")
                        .negativeAction("CANCEL");

                // The fragment takes the builder and later calls its onBuild, so the overrides
                // above take effect when the dialog is shown.
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);
            }
        });

        // Sets the initial label from the stored value, which reads "20%" until the user saves a
        // level.
        activationText.setText(settings.getInt("lowBatteryModeActivationLevel", 20) + "%");
    }

    /**
     * Sets up the brightness row. The dialog previews levels on this window and restores the
     * brightness when it closes with OK, CANCEL, back or a tap outside.
     */
    void setupScreenBrightnessListeners() {
        final SharedPreferences settings = Preferences.getSharedPreferences(getApplicationContext());
        LinearLayout screenBrightness = (LinearLayout)findViewById(R.id.screen_brightness);
        final CheckBox screenBrightnessCheckbox = (CheckBox)findViewById(R.id.screen_brightness_checkbox);

        screenBrightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Simple_Light) {
                    // Both fields start at 128. That value stays if the system brightness can't be
                    // read. In that case the stored level is not read either, because that read
                    // sits inside the same try block.
                    int sliderNum = 128;
                    int userBrightness = 128;

                    @Override
                    protected Dialog onBuild(Context context, int styleResId) {
                        Dialog dialog = super.onBuild(context, styleResId);
                        dialog.layoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        try {
                            // The system brightness read here is the value every close path puts
                            // back on the window.
                            userBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                            // The stored level wins when present. On first use it falls back to
                            // the current system brightness, so the dialog opens at what the user
                            // already has.
                            sliderNum = settings.getInt("screenBrightnessLevel", userBrightness);
                            // Applies the starting level immediately, so the preview is in effect
                            // as soon as the dialog opens.
                            setScreenBrightness(sliderNum);
                        }
                        catch (Settings.SettingNotFoundException e) {
                        }

                        LayoutInflater li = dialog.getLayoutInflater();
                        final View dialogView = li.inflate(R.layout.dialog_screen_brightness, null);

                        Slider slider = (Slider)dialogView.findViewById(R.id.slider);
                        slider.setValue(sliderNum, false);
                        slider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
                            @Override
                            public void onPositionChanged(Slider slider, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                                sliderNum = slider.getValue();

                                // Preview the chosen brightness on this window
                                setScreenBrightness(slider.getValue());
                            }
                        });

                        dialog.setContentView(dialogView);
                        return dialog;
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        super.onPositiveActionClicked(fragment);
                        // Restores the window first, then keeps the chosen level only in the
                        // preference. The window itself changes only while the dialog previews.
                        setScreenBrightness(userBrightness);

                        settings.edit().putInt("screenBrightnessLevel", sliderNum).apply();
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment){
                        super.onNegativeActionClicked(fragment);
                        // CANCEL restores the window and saves nothing.
                        setScreenBrightness(userBrightness);
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        super.onCancel(dialog);
                        // Back or a tap outside restores it too.
                        setScreenBrightness(userBrightness);
                    }
                };

                builder.title("Screen Brightness")
                        .positiveAction("OK")
                        .negativeAction("CANCEL");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);
            }
        });

        // Loads the stored flag, which defaults to false.
        screenBrightnessCheckbox.setCheckedImmediately(settings.getBoolean("screenBrightness", false));
        screenBrightnessCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs after the tap has already toggled the box, so isChecked is the new state.
                // In this row only the checkbox changes the flag; tapping the row opens the dialog
                // instead.
                settings.edit().putBoolean("screenBrightness", screenBrightnessCheckbox.isChecked()).apply();
            }
        });
    }

    /**
     * Binds the sleep timeout row. A dialog with seven radio buttons picks a length, and a
     * separate checkbox stores whether the timeout change is enabled.
     */
    void setupScreenTimeoutListeners() {
        final SharedPreferences settings = Preferences.getSharedPreferences(getApplicationContext());
        LinearLayout screenTimeout = (LinearLayout)findViewById(R.id.screen_timeout);
        final CheckBox screenTimeoutCheckbox = (CheckBox)findViewById(R.id.screen_timeout_checkbox);

        screenTimeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Simple_Light) {
                    // Both fields start at 2, the one-minute option. If the system timeout can't
                    // be read, the stored length is not consulted, and the dialog opens at one
                    // minute.
                    int systemScreenTimeout = 2;
                    int radioNum = 2;

                    // Kept as builder fields so the shared listener below can compare the tapped
                    // button against each of them.
                    RadioButton radioButton0, radioButton1, radioButton2, radioButton3, radioButton4, radioButton5, radioButton6;

                    @Override
                    protected Dialog onBuild(Context context, int styleResId) {
                        Dialog dialog = super.onBuild(context, styleResId);
                        dialog.layoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        try {
                            // The system timeout, in milliseconds, serves as the default when no
                            // length is stored.
                            systemScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                            // Converts milliseconds to a button index; for example, a stored
                            // 300000 gives 4.
                            radioNum = screenTimeoutToSelection(settings.getInt("screenTimeoutLength", systemScreenTimeout));
                        }
                        catch (Settings.SettingNotFoundException e) {
                        }

                        LayoutInflater li = dialog.getLayoutInflater();
                        final View dialogView = li.inflate(R.layout.dialog_screen_timeout, null);

                        radioButton0 = (RadioButton)dialogView.findViewById(R.id.radio_screen_timeout_0);
                        radioButton1 = (RadioButton)dialogView.findViewById(R.id.radio_screen_timeout_1);
                        radioButton2 = (RadioButton)dialogView.findViewById(R.id.radio_screen_timeout_2);
                        radioButton3 = (RadioButton)dialogView.findViewById(R.id.radio_screen_timeout_3);
                        radioButton4 = (RadioButton)dialogView.findViewById(R.id.radio_screen_timeout_4);
                        radioButton5 = (RadioButton)dialogView.findViewById(R.id.radio_screen_timeout_5);
                        radioButton6 = (RadioButton)dialogView.findViewById(R.id.radio_screen_timeout_6);

                        // An index outside 0 to 6 would leave every button unchecked, but
                        // screenTimeoutToSelection only returns values in that range.
                        switch (radioNum) {
                            case 0:
                                radioButton0.setCheckedImmediately(true);
                                break;
                            case 1:
                                radioButton1.setCheckedImmediately(true);
                                break;
                            case 2:
                                radioButton2.setCheckedImmediately(true);
                                break;
                            case 3:
                                radioButton3.setCheckedImmediately(true);
                                break;
                            case 4:
                                radioButton4.setCheckedImmediately(true);
                                break;
                            case 5:
                                radioButton5.setCheckedImmediately(true);
                                break;
                            case 6:
                                radioButton6.setCheckedImmediately(true);
                                break;
                        }

                        // Keep the radio buttons mutually exclusive and remember the selection
                        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Unchecked events are ignored. The setChecked calls below
                                // re-enter this listener for each button whose state changes.
                                // Those calls carry false and return at once, and the tapped
                                // button is already checked, so it does not fire again. This
                                // avoids an endless loop.
                                if (isChecked) {
                                    if (radioButton0 == buttonView) {
                                        radioNum = 0;
                                    }
                                    else if (radioButton1 == buttonView) {
                                        radioNum = 1;
                                    }
                                    else if (radioButton2 == buttonView) {
                                        radioNum = 2;
                                    }
                                    else if (radioButton3 == buttonView) {
                                        radioNum = 3;
                                    }
                                    else if (radioButton4 == buttonView) {
                                        radioNum = 4;
                                    }
                                    else if (radioButton5 == buttonView) {
                                        radioNum = 5;
                                    }
                                    else if (radioButton6 == buttonView) {
                                        radioNum = 6;
                                    }

                                    // Each button ends up checked only if it is the tapped one.
                                    // This gives single-choice behaviour without a RadioGroup.
                                    radioButton0.setChecked(radioButton0 == buttonView);
                                    radioButton1.setChecked(radioButton1 == buttonView);
                                    radioButton2.setChecked(radioButton2 == buttonView);
                                    radioButton3.setChecked(radioButton3 == buttonView);
                                    radioButton4.setChecked(radioButton4 == buttonView);
                                    radioButton5.setChecked(radioButton5 == buttonView);
                                    radioButton6.setChecked(radioButton6 == buttonView);
                                }
                            }
                        };
                        radioButton0.setOnCheckedChangeListener(listener);
                        radioButton1.setOnCheckedChangeListener(listener);
                        radioButton2.setOnCheckedChangeListener(listener);
                        radioButton3.setOnCheckedChangeListener(listener);
                        radioButton4.setOnCheckedChangeListener(listener);
                        radioButton5.setOnCheckedChangeListener(listener);
                        radioButton6.setOnCheckedChangeListener(listener);

                        dialog.setContentView(dialogView);
                        return dialog;
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        super.onPositiveActionClicked(fragment);

                        // Converts the index back to milliseconds; for example, index 5 saves
                        // 600000. CANCEL has no override and saves nothing.
                        settings.edit().putInt("screenTimeoutLength", screenSelectionToTimeout(radioNum)).apply();
                    }
                };

                builder.title("Sleep")
                        .positiveAction("OK")
                        .negativeAction("CANCEL");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);
            }
        });

        // Loads the stored flag, which defaults to false. This checkbox is the only control in the
        // row that writes the flag.
        screenTimeoutCheckbox.setCheckedImmediately(settings.getBoolean("screenTimeout", false));
        screenTimeoutCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.edit().putBoolean("screenTimeout", screenTimeoutCheckbox.isChecked()).apply();
            }
        });
    }

    /**
     * Binds the auto-sync row. Tapping the row or the checkbox both toggle the same "autoSyncOff"
     * key, so the view and the preference agree whichever one is tapped. The WiFi, GPS, Bluetooth
     * and vibrate rows below follow the same pattern with their own keys.
     */
    void setupAutoSyncOffListeners() {
        final SharedPreferences settings = Preferences.getSharedPreferences(getApplicationContext());

        LinearLayout autoSyncOff = (LinearLayout)findViewById(R.id.autosync_off);
        final CheckBox autoSyncOffCheckbox = (CheckBox)findViewById(R.id.autosync_off_checkbox);

        autoSyncOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap does not reach the checkbox, so the box is flipped by hand before its
                // new state is stored.
                autoSyncOffCheckbox.setChecked(!autoSyncOffCheckbox.isChecked());
                settings.edit().putBoolean("autoSyncOff", autoSyncOffCheckbox.isChecked()).apply();
            }
        });

        autoSyncOffCheckbox.setCheckedImmediately(settings.getBoolean("autoSyncOff", false));
        autoSyncOffCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled itself by the time this runs, so it only stores
                // the state.
                settings.edit().putBoolean("autoSyncOff", autoSyncOffCheckbox.isChecked()).apply();
            }
        });
    }

    /**
     * Same two-path toggle as auto sync, stored under "wiFiOff".
     */
    void setupWiFiOffListeners() {
        final SharedPreferences settings = Preferences.getSharedPreferences(getApplicationContext());

        LinearLayout wiFiOff = (LinearLayout)findViewById(R.id.wifi_off);
        final CheckBox wiFiOffCheckbox = (CheckBox)findViewById(R.id.wifi_off_checkbox);

        wiFiOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the box, then saves its new state, so the stored flag matches what is
                // shown.
                wiFiOffCheckbox.setChecked(!wiFiOffCheckbox.isChecked());
                settings.edit().putBoolean("wiFiOff", wiFiOffCheckbox.isChecked()).apply();
            }
        });

        wiFiOffCheckbox.setCheckedImmediately(settings.getBoolean("wiFiOff", false));
        wiFiOffCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.edit().putBoolean("wiFiOff", wiFiOffCheckbox.isChecked()).apply();
            }
        });
    }

    /**
     * Same two-path toggle, stored under "mobileDataOff". Each tap also starts an "su" process
     * before the flag is stored.
     */
    void setupMobileDataOffListeners() {
        final SharedPreferences settings = Preferences.getSharedPreferences(getApplicationContext());

        LinearLayout mobileDataOff = (LinearLayout)findViewById(R.id.mobile_data_off);
        final CheckBox mobileDataOffCheckbox = (CheckBox)findViewById(R.id.mobile_data_off_checkbox);

        mobileDataOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request root access
                try {
                    // The returned Process is neither kept nor waited on, and an IOException is
                    // ignored. The toggle and the save below run whatever happens here.
                    Runtime.getRuntime().exec("su");
                }
                catch (IOException e) {
                }

                // Flipped after the su attempt, then saved.
                mobileDataOffCheckbox.setChecked(!mobileDataOffCheckbox.isChecked());
                settings.edit().putBoolean("mobileDataOff", mobileDataOffCheckbox.isChecked()).apply();
            }
        });

        mobileDataOffCheckbox.setCheckedImmediately(settings.getBoolean("mobileDataOff", false));
        mobileDataOffCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request root access
                try {
                    // Same su call as the row path, so tapping the checkbox directly behaves like
                    // tapping the row.
                    Runtime.getRuntime().exec("su");
                }
                catch (IOException e) {
                }

                settings.edit().putBoolean("mobileDataOff", mobileDataOffCheckbox.isChecked()).apply();
            }
        });
    }

    /**
     * Same two-path toggle, stored under "gpsOff".
     */
    void setupGPSOffListeners() {
        final SharedPreferences settings = Preferences.getSharedPreferences(getApplicationContext());

        LinearLayout gpsOff = (LinearLayout)findViewById(R.id.gps_off);
        final CheckBox gpsOffCheckbox = (CheckBox)findViewById(R.id.gps_off_checkbox);

        gpsOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gpsOffCheckbox.setChecked(!gpsOffCheckbox.isChecked());
                settings.edit().putBoolean("gpsOff", gpsOffCheckbox.isChecked()).apply();
            }
        });

        gpsOffCheckbox.setCheckedImmediately(settings.getBoolean("gpsOff", false));
        gpsOffCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.edit().putBoolean("gpsOff", gpsOffCheckbox.isChecked()).apply();
            }
        });
    }

    /**
     * Same two-path toggle, stored under "bluetoothOff".
     */
    void setupBluetoothOffListeners() {
        final SharedPreferences settings = Preferences.getSharedPreferences(getApplicationContext());

        LinearLayout bluetoothOff = (LinearLayout)findViewById(R.id.bluetooth_off);
        final CheckBox bluetoothOffCheckbox = (CheckBox)findViewById(R.id.bluetooth_off_checkbox);

        bluetoothOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothOffCheckbox.setChecked(!bluetoothOffCheckbox.isChecked());
                settings.edit().putBoolean("bluetoothOff", bluetoothOffCheckbox.isChecked()).apply();
            }
        });

        bluetoothOffCheckbox.setCheckedImmediately(settings.getBoolean("bluetoothOff", false));
        bluetoothOffCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.edit().putBoolean("bluetoothOff", bluetoothOffCheckbox.isChecked()).apply();
            }
        });
    }

    /**
     * Same two-path toggle, stored under "vibrateOnTouchOff".
     */
    void setupVibrateOnTouchOffListeners() {
        final SharedPreferences settings = Preferences.getSharedPreferences(getApplicationContext());

        LinearLayout vibrateOnTouchOff = (LinearLayout)findViewById(R.id.vibrate_on_touch_off);
        final CheckBox vibrateOnTouchOffCheckbox = (CheckBox)findViewById(R.id.vibrate_on_touch_off_checkbox);

        vibrateOnTouchOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateOnTouchOffCheckbox.setChecked(!vibrateOnTouchOffCheckbox.isChecked());
                settings.edit().putBoolean("vibrateOnTouchOff", vibrateOnTouchOffCheckbox.isChecked()).apply();
            }
        });

        vibrateOnTouchOffCheckbox.setCheckedImmediately(settings.getBoolean("vibrateOnTouchOff", false));
        vibrateOnTouchOffCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.edit().putBoolean("vibrateOnTouchOff", vibrateOnTouchOffCheckbox.isChecked()).apply();
            }
        });
    }

    /**
     * Expects a level from 0 to 255, the same scale as the system brightness read above. It turns
     * the level into the 0.0 to 1.0 fraction the window takes. Only this window's attributes
     * change; the system setting is not written here.
     */
    void setScreenBrightness(int level) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The float divisor matters: 128 becomes about 0.502, whereas integer division would give
        // 0 for any level below 255.
        lp.screenBrightness = level / 255f;
        // Changing the attributes object alone has no effect until it is passed back to the
        // window.
        getWindow().setAttributes(lp);
    }

    /**
     * Maps a timeout in milliseconds to a radio index. The options 15 s, 30 s, 1 min, 2 min, 5
     * min, 10 min and 30 min map to 0 through 6. Because the one-minute case shares a branch with
     * default, any unlisted value, such as 45000, selects index 2.
     */
    int screenTimeoutToSelection(int timeout) {
        switch (timeout) {
        case 15 * 1000:
            return 0;

        case 30 * 1000:
            return 1;

        case 2 * 60 * 1000:
            return 3;

        case 5 * 60 * 1000:
            return 4;

        case 10 * 60 * 1000:
            return 5;

        case 30 * 60 * 1000:
            return 6;

        case 60 * 1000:
        default:
            return 2;
        }
    }

    /**
     * The inverse of screenTimeoutToSelection. Each of the seven listed values survives a round
     * trip; for example, 3 gives 120000, which maps back to 3. Any selection outside 0 to 6 falls
     * to the default and gives 60000, one minute.
     */
    int screenSelectionToTimeout(int selection) {
        switch (selection) {
        case 0:
            return 15 * 1000;

        case 1:
            return 30 * 1000;

        case 3:
            return 2 * 60 * 1000;

        case 4:
            return 5 * 60 * 1000;

        case 5:
            return 10 * 60 * 1000;

        case 6:
            return 30 * 60 * 1000;

        case 2:
        default:
            return 60 * 1000;
        }
    }
}
