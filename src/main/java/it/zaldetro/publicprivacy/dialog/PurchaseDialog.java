/*
 * Offers five purchase options. Each shows a price text built from a string resource and
 * BillingManager.getPrezzo for its product key, and each button passes that key to
 * BillingManager.purchaseSub. A result of 0 closes the dialog; other results leave it open. The
 * lifetime button also handles result 7 by recording the purchase in preferences and updating the
 * settings screen. That path casts the context to SettingsActivity, so the dialog must be created
 * from a SettingsActivity for it to work.
 */
package it.zaldetro.publicprivacy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import it.zaldetro.publicprivacy.R;
import it.zaldetro.publicprivacy.SettingsActivity;
import it.zaldetro.publicprivacy.money.BillingManager;

public class PurchaseDialog extends Dialog {

    private ImageButton closeButton;
    private Button onemonthButton, threemonthsButton, sixmonthsButton, twelvemonthsButton, lifetimeButton;
    private Context context;
    private BillingManager billingManager;
    private TextView textOneMonth, textThreeMonth, textSixMonth, textTwelveMonth, textLifetime;

    public PurchaseDialog(Context context, BillingManager billingManager) {
        super(context);

        this.context = context;
        // A tap outside does not close the dialog; it closes only through a button, a completed
        // purchase or the back key.
        setCanceledOnTouchOutside(false);
        this.billingManager = billingManager;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_purchase);

        closeButton = findViewById(R.id.dialog_close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        onemonthButton = findViewById(R.id.dialog_purchase_onemonth);
        threemonthsButton = findViewById(R.id.dialog_purchase_threemonths);
        sixmonthsButton = findViewById(R.id.dialog_purchase_sixmonths);
        twelvemonthsButton = findViewById(R.id.dialog_purchase_twelvemonths);
        lifetimeButton = findViewById(R.id.dialog_purchase_lifetime);

//prezzi
        textOneMonth = findViewById(R.id.text_one_month);
        // Each price text fills a format string resource with what getPrezzo returns for the same
        // key that the matching button buys, so the key strings in the texts and the buttons must
        // stay in step.
        textOneMonth.setText(String.format(this.getContext().getString(R.string.dialog_purchase_one_month), (billingManager.getPrezzo("one_month"))));
        textThreeMonth = findViewById(R.id.text_three_month);
        textThreeMonth.setText(String.format(this.getContext().getString(R.string.dialog_purchase_three_months), (billingManager.getPrezzo("three_months"))));
        textSixMonth = findViewById(R.id.text_six_month);
        textSixMonth.setText(String.format(this.getContext().getString(R.string.dialog_purchase_six_months), (billingManager.getPrezzo("six_months"))));
        textTwelveMonth = findViewById(R.id.text_twelve_month);
        textTwelveMonth.setText(String.format(this.getContext().getString(R.string.dialog_purchase_twelve_months), (billingManager.getPrezzo("twelve_months"))));
        textLifetime = findViewById(R.id.text_lifetime);
        textLifetime.setText(String.format(this.getContext().getString(R.string.dialog_purchase_lifetime), (billingManager.getPrezzo("lifetime"))));

        onemonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sottoscrizione ad un mese
                int result = billingManager.purchaseSub("one_month");
                // Only a result of 0 closes the dialog; any other result leaves it open so the
                // user can pick again.
                if (result == 0) {
                    dismiss();
                }
            }
        });

        threemonthsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sottoscrizione a tre mesi
                int result = billingManager.purchaseSub("three_months");
                if (result == 0) {
                    dismiss();
                }
            }
        });

        sixmonthsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int result = billingManager.purchaseSub("six_months");
                if (result == 0) {
                    dismiss();
                }
            }
        });

        twelvemonthsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int result = billingManager.purchaseSub("twelve_months");
                if (result == 0) {
                    dismiss();
                }
            }
        });

        // Lifetime is the only option whose result 7 is handled here; for the subscriptions, a 7
        // simply leaves the dialog open.
        lifetimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // acquisto lifetime mai scadente
                int result = billingManager.purchaseSub("lifetime");
                if (result == 0) {
                    dismiss();
                }
                // l'utente possiede già la modalità lifetime: lo salva in memoria
                // e nasconde il pulsante
                else if (result == 7){
                    Toast.makeText(getContext(), getContext().getString(R.string.alreadyowned), Toast.LENGTH_SHORT).show();
                    SharedPreferences settingsPreferences;
                    // The flag goes to the "check_timestamp" preferences file, not to the
                    // "settings" file used by ShareData, so code reading "abbonato" must open this
                    // file.
                    settingsPreferences = getContext().getSharedPreferences("check_timestamp", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settingsPreferences.edit();
                    editor.putBoolean("abbonato", true);
                    editor.apply();
                    ((SettingsActivity)context).hidePurchaseButton();
                    ((SettingsActivity)context).updateDaysLeft();
                    // Dismisses only after the activity has hidden its purchase button and
                    // refreshed its remaining days.
                    dismiss();

                }
            }
        });

    }
}
