/*
 * Covers SettingsActivity, reached through MainActivity by settings(): the remaining-days text,
 * the service switch and level slider, the applications, classes, custom-words, help and purchase
 * dialogs, and BillingManager's handling of finished purchases. user() writes the Firestore user
 * document that the next start copies into the check_timestamp preferences, and
 * BillingClient.answerForTest sets the answer the purchase buttons get.
 */
package it.zaldetro.publicprivacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import it.zaldetro.publicprivacy.db.DBHelper;
import it.zaldetro.publicprivacy.money.BillingManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivityTest extends Phone {

    /**
     * Restores BILLING_UNAVAILABLE so an OK or owned answer set in one test doesn't reach the
     * next.
     */
    @After
    public void unpaid() {
        BillingClient.answerForTest(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /**
     * Must run before settings(), whose start copies the document into the preferences; scadenza
     * is left out when null.
     */
    private void user(long firstTimestamp, boolean abbonato, Long scadenza) {
        Map<String, Object> user = new HashMap<>();
        user.put("first_timestamp", firstTimestamp);
        user.put("abbonato", abbonato);
        if (scadenza != null) user.put("scadenza", scadenza);
        firestore.collection("users").document(androidId).set(user);
    }

    /**
     * Takes an Activity or a Dialog; a View argument goes to the text(View, int) overload below,
     * the more specific match.
     */
    private static String text(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static Dialog open(Activity settings, int button) {
        settings.findViewById(button).performClick();
        idle();
        // The dialog that click opened, as the latest one shown.
        return ShadowDialog.getLatestDialog();
    }

    private static View row(Dialog dialog, int list, int index) {
        return ((RecyclerView) dialog.findViewById(list)).getChildAt(index);
    }

    @Test
    public void theDaysLeftOfTheTrialOrOfTheSubscriptionShow() {
        SettingsActivity settings = settings();
        // A fresh device shows 30 days left; the back button finishes the screen.
        assertEquals(settings.getString(R.string.days_remained, 30), text(settings, R.id.text_remaining_days));
        settings.findViewById(R.id.back_button).performClick();
        assertTrue(settings.isFinishing());

        // 40 days after the first start with no subscription: the trial has run out and the switch
        // is off.
        user(System.currentTimeMillis() - 40 * DAY, false, null);
        settings = settings();
        assertEquals(settings.getString(R.string.settings_expired_trial), text(settings, R.id.text_remaining_days));
        assertFalse(((Switch) settings.findViewById(R.id.service_switch)).isChecked());
        assertEquals(settings.getString(R.string.settings_text_switch_notenabled), text(settings, R.id.textSwitchSettings));

        // Half a day over 10 keeps the value off a boundary, so the milliseconds spent before the
        // screen reads it still leave 10 whole days; the subscribe button is hidden.
        user(System.currentTimeMillis() - 40 * DAY, true, System.currentTimeMillis() + 10 * DAY + DAY / 2);
        settings = settings();
        assertEquals(settings.getString(R.string.days_remained, 10), text(settings, R.id.text_remaining_days));
        assertEquals(View.GONE, settings.findViewById(R.id.subs_btn).getVisibility());

        // 500 days out, the count is hidden and the subscribe button shows again.
        user(System.currentTimeMillis() - 40 * DAY, true, System.currentTimeMillis() + 500 * DAY);
        settings = settings();
        assertEquals(View.GONE, settings.findViewById(R.id.text_remaining_days).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.subs_btn).getVisibility());
    }

    @Test
    public void theSwitchAndTheLevelAreSaved() {
        SettingsActivity settings = settings();
        Switch service = settings.findViewById(R.id.service_switch);
        assertTrue(service.isChecked());
        service.performClick();
        assertFalse(preferences("settings").getBoolean("activeService", true));
        assertEquals(settings.getString(R.string.settings_text_switch_notenabled), text(settings, R.id.textSwitchSettings));

        ((SeekBar) settings.findViewById(R.id.slider)).setProgress(2);
        assertEquals(2, preferences("settings").getInt("filter", 0));
        assertEquals(settings.getString(R.string.slide_title) + ": 3", text(settings, R.id.textSeekBar));
        assertEquals(2, ((SeekBar) settings().findViewById(R.id.slider)).getProgress());
    }

    @Test
    public void aSubscriberWithMoreThanThirtyDaysLeftTurnsTheServiceOffAndOn() {
        // A subscription 150 days out; each click flips both the switch and activeService.
        user(System.currentTimeMillis() - 40 * DAY, true, System.currentTimeMillis() + 150 * DAY);
        SettingsActivity settings = settings();
        Switch service = settings.findViewById(R.id.service_switch);
        assertTrue(service.isChecked());
        service.performClick();
        assertFalse(service.isChecked());
        assertFalse(preferences("settings").getBoolean("activeService", true));
        assertEquals(settings.getString(R.string.settings_text_switch_notenabled), text(settings, R.id.textSwitchSettings));
        service.performClick();
        assertTrue(preferences("settings").getBoolean("activeService", false));
        assertEquals(settings.getString(R.string.settings_text_switch_enabled), text(settings, R.id.textSwitchSettings));
    }

    @Test
    public void theApplicationsDialogListsTheInstalledAppsAndCheckSavesTheChosenOnes() {
        // com.absent is never installed, so the dialog lists two rows: Chat and the default SMS
        // app.
        firestore.collection("settings").document("com.chat").set(new HashMap<String, Object>());
        firestore.collection("settings").document("com.absent").set(new HashMap<String, Object>());
        install("com.chat", "Chat");
        install("com.sms", "SMS");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms");
        SettingsActivity settings = settings();
        // The first start's choice, against which a close without check is compared.
        String chosen = preferences("settings").getString("chosenApp", null);

        Dialog dialog = open(settings, R.id.ApplicationButton);
        assertEquals(2, ((RecyclerView) dialog.findViewById(R.id.rv_applications)).getChildCount());
        View chat = chat(dialog);
        assertTrue(((Switch) chat.findViewById(R.id.application_switch)).isChecked());
        // Switching Chat off and closing leaves chosenApp unchanged; only the check button saves.
        chat.findViewById(R.id.application_switch).performClick();
        dialog.findViewById(R.id.dialog_close_button).performClick();
        assertEquals(chosen, preferences("settings").getString("chosenApp", null));

        dialog = open(settings, R.id.ApplicationButton);
        chat = chat(dialog);
        // This click switches Chat off, so check saves com.sms alone and dismisses the dialog.
        chat.findViewById(R.id.application_switch).performClick();
        dialog.findViewById(R.id.dialog_check_button).performClick();
        assertEquals("com.sms", preferences("settings").getString("chosenApp", null));
        assertFalse(dialog.isShowing());
    }

    /**
     * Picks the Chat row by name out of the first two rows, whatever their order.
     */
    private static View chat(Dialog applications) {
        View first = row(applications, R.id.rv_applications, 0);
        return text(first, R.id.application_name).equals("Chat") ? first : row(applications, R.id.rv_applications, 1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theClassesDialogSavesTheSwitchedOnClasses() {
        Dialog dialog = open(settings(), R.id.ClassButton);
        // Six classes; row 0 carries the first name in list_context, and switching it off saves
        // the other five from 5 down to 1.
        assertEquals(6, ((RecyclerView) dialog.findViewById(R.id.rv_class)).getChildCount());
        assertEquals(app.getString(R.string.list_context).split(",")[0], text(row(dialog, R.id.rv_class, 0), R.id.filteringclass_name));
        row(dialog, R.id.rv_class, 0).findViewById(R.id.filteringclass_switch).performClick();
        dialog.findViewById(R.id.dialog_check_button).performClick();
        assertEquals("5;4;3;2;1", preferences("settings").getString("chosenClass", null));
    }

    @Test
    public void theCustomWordsDialogAddsNormalisedWordsAndDeletesThem() {
        Dialog dialog = open(settings(), R.id.CustomButton);
        EditText edit = dialog.findViewById(R.id.edit_dialog_custom);
        RecyclerView list = dialog.findViewById(R.id.rv_custom);
        int before = list.getAdapter().getItemCount();
        DBHelper db = new DBHelper(app);
        // Of the five inputs only telephone ends up stored: the list grows by exactly one, "a"
        // from "a." is absent, and the empty last input leaves an error on the field.
        for (String word : new String[]{"Tele/Phone!", "telephone", "a.", "?!", ""}) {
            edit.setText(word);
            dialog.findViewById(R.id.dialog_custom_addword).performClick();
            idle();
        }
        assertNotNull(edit.getError());
        assertEquals(before + 1, list.getAdapter().getItemCount());
        assertTrue(db.getCustomWords().contains("telephone"));
        assertFalse(db.getCustomWords().contains("a"));
        // A custom word is stored in Firestore with class 7 as a Long and counts in slot 6 of
        // getTextClass.
        assertEquals(7L, document("custom_words", "telephone").get("class"));
        assertEquals(1, db.getTextClass("Your telephone")[6]);

        // The RecyclerView lays out only visible rows, so it scrolls to position before, the last
        // one after the add, before the children are searched for telephone.
        list.scrollToPosition(before);
        idle();
        int row = 0;
        while (!text(list.getChildAt(row), R.id.dialog_customword_text).equals("telephone")) row++;
        // Deleting removes the word from the database and its row from the adapter.
        list.getChildAt(row).findViewById(R.id.dialog_customword_button).performClick();
        assertFalse(db.getCustomWords().contains("telephone"));
        assertEquals(before, list.getAdapter().getItemCount());
    }

    @Test
    public void theHelpDialogShowsTheHelpAndCloses() {
        Dialog dialog = open(settings(), R.id.help_button);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.dialog_help_close));
        dialog.findViewById(R.id.dialog_help_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thePurchaseDialogAsksBillingAndClosesOnOkOrAnOwnedLifetime() {
        SettingsActivity settings = settings();
        Dialog dialog = open(settings, R.id.subs_btn);
        assertTrue(text(dialog, R.id.text_lifetime).startsWith("Lifetime"));
        // Under the unavailable answer the one-month click leaves the dialog open; with OK the
        // twelve-month click closes it.
        dialog.findViewById(R.id.dialog_purchase_onemonth).performClick();
        assertTrue(dialog.isShowing());
        BillingClient.answerForTest(BillingClient.BillingResponseCode.OK);
        dialog.findViewById(R.id.dialog_purchase_twelvemonths).performClick();
        assertFalse(dialog.isShowing());

        dialog = open(settings, R.id.subs_btn);
        // An owned item closes the dialog with the alreadyowned toast and marks the device
        // subscribed in the preferences.
        BillingClient.answerForTest(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        dialog.findViewById(R.id.dialog_purchase_lifetime).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(settings.getString(R.string.alreadyowned), ShadowToast.getTextOfLatestToast());
        assertTrue(preferences("check_timestamp").getBoolean("abbonato", false));
    }

    @Test
    public void aCompletedPurchaseStoresItsEndDateHereAndInFirestore() {
        SettingsActivity settings = settings();
        // Calls onPurchasesUpdated directly with response code 0, OK in the billing library, once
        // per product.
        BillingManager billing = new BillingManager(settings);
        String[] skus = {"one_month", "three_months", "six_months", "twelve_months", "lifetime"};
        // Months added per product; lifetime is 1200 months, that is 100 years.
        int[] months = {1, 3, 6, 12, 1200};
        for (int i = 0; i < skus.length; i++) {
            billing.onPurchasesUpdated(new BillingResult(0), Arrays.asList(new Purchase(skus[i], "token", Purchase.PurchaseState.PURCHASED)));
            idle();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.MONTH, months[i]);
            long scadenza = preferences("check_timestamp").getLong("scadenza", 0);
            // The stored end date must fall within 60 s of now plus those months, as Calendar adds
            // them.
            assertTrue(skus[i], Math.abs(end.getTimeInMillis() - scadenza) < 60000);
            assertEquals(skus[i], preferences("check_timestamp").getString("purchase", null));
            assertEquals(scadenza, document("users", androidId).get("scadenza"));
            assertEquals(true, document("users", androidId).get("abbonato"));
        }
        // After the lifetime purchase the subscribe button is visible.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.subs_btn).getVisibility());

        // A purchase with a null token makes the device unsubscribed again, locally and in
        // Firestore.
        billing.onPurchasesUpdated(new BillingResult(0), Arrays.asList(new Purchase("one_month", null, Purchase.PurchaseState.PURCHASED)));
        idle();
        assertFalse(preferences("check_timestamp").getBoolean("abbonato", true));
        assertEquals(false, document("users", androidId).get("abbonato"));

        billing.onPurchasesUpdated(new BillingResult(0), Arrays.asList(new Purchase("three_months", "token", Purchase.PurchaseState.PURCHASED)));
        assertEquals(View.GONE, settings.findViewById(R.id.subs_btn).getVisibility());
        // Whole days left, truncated: a three-month end about 90 days out shows that count.
        long days = (preferences("check_timestamp").getLong("scadenza", 0) - System.currentTimeMillis()) / DAY;
        assertEquals(settings.getString(R.string.days_remained, (int) days), text(settings, R.id.text_remaining_days));
    }
}
