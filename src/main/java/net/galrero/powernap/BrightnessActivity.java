package net.galrero.powernap;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen brightness cannot be changed directly from the background. Therefore, we make this
 * BrightnessActivity that only opens up for a moment to change the brightness, then finish
 * right away.
 */
public class BrightnessActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(0); // This disables the incoming animation
        setContentView(R.layout.activity_brightness);

        // Only intents carrying CHANGE_BRIGHTNESS_ACTION change anything; any other launch just
        // closes immediately.
        Intent intent = getIntent();

        // Make sure this activity was started for the right reason
        if ("net.galrero.powernap.CHANGE_BRIGHTNESS_ACTION".equals(intent.getAction())) {

            // Missing extras fall back to full brightness (255) in manual mode.
            int newLevel = intent.getIntExtra("brightnessLevel", 255);
            int newMode = intent.getIntExtra("brightnessMode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            setScreenBrightness(newLevel, newMode);

            // Wait for a bit before closing this activity
            final Timer timer = new Timer();
            // run() executes on the Timer's background thread, not the UI thread.
            TimerTask finishTask = new TimerTask() {
                @Override
                public void run() {
                    finish();
                    overridePendingTransition(0, 0); // This disables closing animation
                    // Cancelling the Timer ends its thread after this single run.
                    timer.cancel(); // will cancel task too
                }
            };
            // Keeps the activity open for 500 ms after the settings are written before closing it.
            timer.schedule(finishTask, 500);

        } else {
            // This doesn't happen unless user is trying to launch this activity from somewhere else
            finish();
            overridePendingTransition(0, 0); // This disables any closing animation
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_brightness, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the screen brightness level to the level specified. Mode = 0 for MANUAL, Mode = 1 for
     * AUTO
     */
    void setScreenBrightness(int newLevel, int newMode) {

        // Set the brightness mode
        Settings.System.putInt(
                getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                newMode);

        // Set its brightness level
        Settings.System.putInt(
                getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                newLevel);

        // After changing the system variable, apply the new level to this window right away
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // screenBrightness takes 0 to 1, so the 0-255 level is scaled. For example, 128 / 255 ≈
        // 0.502.
        lp.screenBrightness = newLevel / 255f;
        getWindow().setAttributes(lp);
    }
}
