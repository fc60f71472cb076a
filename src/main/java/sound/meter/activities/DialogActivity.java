/*
 * Shows a rating prompt that scales in over half a second and counts each creation in
 * "ratingDialogs". Yes opens the app's store page and records "ratingComplete". When the user
 * comes back, onResume sees the flag, swaps in a thanks message, scales the panel out and closes.
 * No closes the prompt at once.
 */
package sound.meter.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import sound.meter.R;

public class DialogActivity extends Activity {

    SharedPreferences prefs;

    LinearLayout dialogLayout;
    CheckBox rateYesBox;
    CheckBox rateNoBox;
    TextView titleText;
    TextView messageText;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        // Set animation for activity
        overridePendingTransition(R.anim.stay_still, R.anim.stay_still);

        // Init shared preferences
        prefs = getSharedPreferences("soundMeter", Context.MODE_PRIVATE);

        // Increment dialog count
        prefs.edit().putInt("ratingDialogs", prefs.getInt("ratingDialogs", 0) + 1).apply();

        // Init layout
        dialogLayout = findViewById(R.id.llvContent);

        // Init checkboxes and texts
        rateYesBox = findViewById(R.id.cbRateYes);
        rateNoBox = findViewById(R.id.cbRateNo);
        titleText = findViewById(R.id.tvTitle);
        messageText = findViewById(R.id.tvText);

        // Animate
        dialogLayout.setScaleX(0);
        dialogLayout.setScaleY(0);
        // Both calls reach the same view animator, so width and height grow together over 500 ms.
        dialogLayout.animate().scaleX(1).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
        dialogLayout.animate().scaleY(1).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);

        // Personalise
        messageText.setText(messageText.getText().toString().replace("This app", getResources().getString(R.string.app_name)));
        handler = new Handler();

        rateYesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rateYesBox.isChecked()) {
                    // Open Google Play
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    prefs.edit().putBoolean("ratingComplete", true).apply();
                }
            }
        });


        rateNoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rateNoBox.isChecked()) {
                    finish();
                }
            }
        });

        String title = getResources().getString(R.string.rating_title);
        // The guard keeps a null separator out of replace, which would throw. A backslash-n pair
        // in the title resource becomes a real line break.
        if (System.getProperty("line.separator") != null) {
            title = title.replace("\\n", System.getProperty("line.separator"));
        }
        titleText.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first start, so once a rating has been recorded, any later showing
        // of this dialog thanks the user and closes by itself.
        if (prefs.getBoolean("ratingComplete", false)) {
            messageText.setText(getResources().getString(R.string.thanks));
            titleText.setText("");
            rateNoBox.setVisibility(View.INVISIBLE);
            // The scale-out starts at 1000 ms and lasts 500 ms, ending as the finish posted for
            // 1500 ms runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Animate out
                    dialogLayout.animate().scaleX(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                    dialogLayout.animate().scaleY(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                }
            }, 1000);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1500);
        }
    }
}
