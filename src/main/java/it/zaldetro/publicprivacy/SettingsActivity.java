/*
 * Settings screen that reads and writes the filter level and the service on/off state through
 * ShareData, and opens the applications, class, custom-word, help and purchase dialogs. It also
 * shows the trial or subscription days using the "check_timestamp" preferences that MainActivity
 * caches from Firestore. updateDaysLeft must run before setServiceSwitch, because the switch can
 * be forced off from the daysLeft field it sets. Listeners are attached only after the saved
 * values are loaded into the widgets, so the initial setup does not write them back.
 */
package it.zaldetro.publicprivacy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.zaldetro.publicprivacy.db.ShareData;
import it.zaldetro.publicprivacy.dialog.CustomDialog;
import it.zaldetro.publicprivacy.dialog.PurchaseDialog;
import it.zaldetro.publicprivacy.money.BillingManager;

import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity {

    private Button applicationButton;
    private Button classButton;
    private Button customButton;


    private TextView textServiceSwitch;
    private TextView textSeekBar;

    private ImageButton backButton;
    private ImageButton helpButton;
    private Switch serviceSwitch;
    private SeekBar seekBar;
    private TextView textRemainingDays;

    private LinearLayout layoutPurchase;
    private Button btnPurchaseSubs;
    private ShareData shareData;

    /**
     * Holds days elapsed since first use for non-subscribers, and days until expiry for
     * subscribers; only the first meaning is tested in setServiceSwitch.
     */
    private long daysLeft;

    private BillingManager billingManager;

    private ImageButton checkButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Initialize elements and variables
        shareData = new ShareData(this);

        seekBar = findViewById(R.id.slider); //seekbars
        textSeekBar = findViewById(R.id.textSeekBar);
        applicationButton = findViewById(R.id.ApplicationButton); //button pop-up
        classButton = findViewById(R.id.ClassButton);
        customButton = findViewById(R.id.CustomButton);
        textServiceSwitch = findViewById(R.id.textSwitchSettings); //text service active
        serviceSwitch = findViewById(R.id.service_switch);
        backButton = findViewById(R.id.back_button); //arrow before
        backButton.setVisibility(View.VISIBLE);
        helpButton = findViewById(R.id.help_button); //help button
        helpButton.setVisibility(View.VISIBLE);

        checkButton = findViewById(R.id.check_button);
        checkButton.setVisibility(View.INVISIBLE);


        layoutPurchase = findViewById(R.id.layout_purchase);
        textRemainingDays = findViewById(R.id.text_remaining_days);
        btnPurchaseSubs = findViewById(R.id.subs_btn);

        // days used in the trial, or days left in the subscription
        daysLeft = updateDaysLeft();

        // setProgress runs before the change listener is attached, so loading the saved level does
        // not trigger changeFilterValue.
        int filterLevel = shareData.getFilterLevel();
        setSeekBarText(filterLevel);  //Set seekbar text
        seekBar.setProgress(filterLevel); //set value to seekbar

        boolean checkService = shareData.checkActiveService(); // if the service is active or no
        // The listener below is not attached yet, so this call only updates the widgets and saves
        // nothing.
        setServiceSwitch(checkService);

        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            // see if switch button is active or no
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // If setServiceSwitch then forces the switch off, setChecked(false) fires this
                // listener again with false, so the saved state ends as off after first being
                // written as on.
                shareData.changeStatusService(b);
                setServiceSwitch(b);
            }
        });

        // click button go back (close SettingsActivity)
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // seekbar changed --> update text and filter level
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            // rinomina la seekbar (lvl1/lvl2/lvl3)
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Called for user drags and for programmatic changes alike, so every progress
                // change is saved at once.
                setSeekBarText(i);
                shareData.changeFilterValue(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // open applications poppup (dialog_applications)
        applicationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDialog(R.layout.dialog_applications);
            }
        });

        // open class poppup (dialog_class)
        classButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDialog(R.layout.dialog_class);
            }
        });

        // open custom word poppup (dialog_customword)
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDialog(R.layout.dialog_customword);
            }
        });

        // open help poppup (dialog_help)
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDialog(R.layout.dialog_help);
            }
        });


        billingManager = new BillingManager(this);
        btnPurchaseSubs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPurchaseDialog();
            }
        });


    }

    // function that opens Dialog
    private void createPurchaseDialog() {

        PurchaseDialog purchaseDialog = new PurchaseDialog(this, billingManager);
        purchaseDialog.show();
        // The size is applied after show(), making the dialog full width and as tall as its
        // content.
        Window window = purchaseDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // function that set text on/off
    public void setServiceSwitch(boolean value) {
        // forced off only when the trial is over without a subscription
        if (daysLeft > 30 && !getSharedPreferences("check_timestamp", MODE_PRIVATE).getBoolean("abbonato", false)) {
            // For example, a non-subscriber 31 days after first use gets daysLeft 31, so any
            // attempt to turn the service on is reverted here.
            serviceSwitch.setChecked(false);
            textServiceSwitch.setText(getString(R.string.settings_text_switch_notenabled));
        } else {
            // Within the trial or with a subscription, the switch and its text simply follow the
            // requested value.
            serviceSwitch.setChecked(value);
            if (value) {
                textServiceSwitch.setText(getString(R.string.settings_text_switch_enabled));
            } else {
                textServiceSwitch.setText(getString(R.string.settings_text_switch_notenabled));
            }
        }
    }

    // function that opens Dialog
    private void createDialog(int layoutId) {

        CustomDialog myDialog = new CustomDialog(this, layoutId, shareData);
        myDialog.show();

        Window window = myDialog.getWindow();

        // Same full-width, content-height sizing as the purchase dialog.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // function that set text on seekbar
    private void setSeekBarText(int i) {
        // Progress starts at 0, so progress 0 is displayed as level 1.
        String text = getString(R.string.slide_title) + ": " + (i + 1);
        textSeekBar.setText(text);
    }

    public void hidePurchaseButton() {
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used in
        // updateDaysLeft.
        btnPurchaseSubs.setVisibility(View.INVISIBLE);
    }

    public void showPurchaseButton() {
        btnPurchaseSubs.setVisibility(View.VISIBLE);
    }

    /**
     * Also writes the remaining-days text and may hide or show the purchase button as it goes, so
     * the views must already be found before calling it.
     */
    public long updateDaysLeft() {
        long daysLeft = 0;
        SharedPreferences sharedPreferences = getSharedPreferences("check_timestamp", MODE_PRIVATE);

        if (!sharedPreferences.getBoolean("abbonato", false)) {
            // With no stored first use, the current time is the default, giving 0 elapsed days and
            // 30 remaining.
            long firstTimestamp = sharedPreferences.getLong("first_timestamp", Calendar.getInstance().getTimeInMillis());
            long currentTimestamp = Calendar.getInstance().getTimeInMillis();
            long difference = currentTimestamp - firstTimestamp;

            // 1000 * 60 * 60 * 24 = 86,400,000 ms per day, and integer division truncates; e.g.
            // 10.9 days elapsed gives 10, shown as 20 days remaining.
            daysLeft = (difference / (1000 * 60 * 60 * 24));
            if (daysLeft <= 30) {
                textRemainingDays.setText(String.format(getString(R.string.days_remained), 30 - (int) daysLeft));
            } else {
                textRemainingDays.setText(R.string.settings_expired_trial);
            }
        } else {
            // Subscribers start with the purchase button removed, and it is shown again below only
            // when the subscription looks expired or out of range.
            btnPurchaseSubs.setVisibility(View.GONE);
            long scadenza = sharedPreferences.getLong("scadenza", Calendar.getInstance().getTimeInMillis());
            long difference = scadenza - Calendar.getInstance().getTimeInMillis();

            Log.e("difference", "" + difference);

            // Truncation toward zero turns an expiry half a day ago into 0 days, so the check
            // below tests the raw difference for sign, not daysLeft.
            daysLeft = (difference / (1000 * 60 * 60 * 24));
            // For example, an expiry 45 days ahead shows 45, while a past expiry or one 400 or
            // more days ahead hides the text and offers the purchase button.
            if (difference >= 0 && daysLeft < 400) {
                textRemainingDays.setText(String.format(getString(R.string.days_remained), (int) daysLeft));
            } else {
                textRemainingDays.setVisibility(View.GONE);
                showPurchaseButton();
            }

        }
        return daysLeft;
    }
}
