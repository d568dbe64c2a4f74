/*
 * Exercises NLService by posting notifications to a Robolectric-built instance and checking
 * whether it cancels them. The setup installs com.chat, loads a small dictionary of class 1, 2 and
 * 7 words, picks com.chat and class "0" at filter 1 and starts a fresh trial; tests then change
 * preferences before calling post(). A cancelled notification must be replaced by the app's own
 * one and saved, so the main screen lists it.
 */
package it.zaldetro.publicprivacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.zaldetro.publicprivacy.db.DBHelper;
import it.zaldetro.publicprivacy.utilities.NLService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NLServiceTest extends Phone {

    private NLService service;
    private DBHelper db;
    /**
     * Last id post() used; it is incremented before each post so every notification gets its own
     * key.
     */
    private int id;

    @Before
    public void listening() {
        install("com.chat", "Chat");
        Map<String, Integer> words = new HashMap<>();
        for (String word : new String[]{"doctor", "hospital", "medicine", "therapy"}) words.put(word, 1);
        for (String word : new String[]{"bank", "salary", "debt"}) words.put(word, 2);
        for (String word : new String[]{"password", "pin", "otp"}) words.put(word, 7);
        db = new DBHelper(app);
        db.populateDB(words);
        // chosenClass "0" selects the class holding the class-1 words here, and at filter 1 three
        // such words cancel a notification.
        preferences("settings").edit().putString("chosenApp", "com.chat").putString("chosenClass", "0").putInt("filter", 1).apply();
        // A trial starting now with no subscription, so the service stays active unless a test
        // changes this.
        trial(System.currentTimeMillis(), false, null);
        service = Robolectric.buildService(NLService.class).create().get();
        idle();
    }

    /**
     * A null scadenza writes nothing, so one stored by an earlier call stays in place.
     */
    private void trial(long firstTimestamp, boolean abbonato, Long scadenza) {
        preferences("check_timestamp").edit().putLong("first_timestamp", firstTimestamp).putBoolean("abbonato", abbonato).apply();
        if (scadenza != null) preferences("check_timestamp").edit().putLong("scadenza", scadenza).apply();
    }

    /** The host posts a notification of packageName to the service; true when the service cancelled it. */
    private boolean post(String packageName, String... messages) {
        Notification notification = new Notification();
        // One message goes in as big text; several go in as an EXTRA_MESSAGES array of bundles,
        // one "text" line each.
        if (messages.length == 1) {
            notification.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, messages[0]);
        } else {
            Parcelable[] bundles = new Parcelable[messages.length];
            for (int i = 0; i < messages.length; i++) {
                bundles[i] = new Bundle();
                ((Bundle) bundles[i]).putString("text", messages[i]);
            }
            notification.extras.putParcelableArray(Notification.EXTRA_MESSAGES, bundles);
        }
        String key = shadowOf(service).addActiveNotification(packageName, ++id, notification);
        // The shadow returns only the key, so the StatusBarNotification is found among the active
        // ones by that key and handed to the service.
        for (StatusBarNotification posted : service.getActiveNotifications()) {
            if (posted.getKey().equals(key)) service.onNotificationPosted(posted);
        }
        // Cancelled means the key is no longer among the active notifications.
        for (StatusBarNotification active : service.getActiveNotifications()) {
            if (active.getKey().equals(key)) return false;
        }
        return true;
    }

    @Test
    public void aSensitiveNotificationIsReplacedAndListedOnTheMainScreen() {
        assertTrue(post("com.chat", "The doctor at the hospital changed your medicine"));
        assertFalse(post("com.chat", "See you at the station"));
        // get(0) is the replacement for the first post: app name as title, channel
        // "publicprivacy".
        Notification replacement = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), replacement.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("publicprivacy", replacement.getChannelId());

        // Only the cancelled notification was saved, so the list has one Chat row with counter 1.
        RecyclerView list = start().findViewById(R.id.rv_notifiche);
        assertEquals(1, list.getChildCount());
        assertEquals("Chat", ((TextView) list.getChildAt(0).findViewById(R.id.text_app_name)).getText().toString());
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.text_num_notifiche)).getText().toString());
    }

    @Test
    public void theLevelSetsHowManyWordsOfAChosenClassOrOfClassSevenHide() {
        // At filter 0 three class-1 words pass and four cancel; at filter 2 two suffice, three
        // class-2 words pass as class 2 isn't chosen, and class-7 words cancel even with no class
        // chosen.
        preferences("settings").edit().putInt("filter", 0).apply();
        assertFalse(post("com.chat", "doctor hospital medicine"));
        assertTrue(post("com.chat", "doctor hospital medicine therapy"));
        preferences("settings").edit().putInt("filter", 2).apply();
        assertTrue(post("com.chat", "doctor hospital"));
        assertFalse(post("com.chat", "bank salary debt"));
        assertTrue(post("com.chat", "password pin"));
        preferences("settings").edit().putString("chosenClass", "").apply();
        assertTrue(post("com.chat", "your pin and otp"));
    }

    @Test
    public void otherAppsAndAStoppedServiceAreLeftAlone() {
        // com.other isn't in chosenApp, and activeService false stops the service even for
        // com.chat.
        install("com.other", "Other");
        assertFalse(post("com.other", "doctor hospital medicine"));
        preferences("settings").edit().putBoolean("activeService", false).apply();
        assertFalse(post("com.chat", "doctor hospital medicine"));
    }

    @Test
    public void theServiceRunsInTheTrialOrWhileASubscriptionRuns() {
        // 40 days back ends the trial; then a future scadenza keeps the service running whatever
        // abbonato says, and a past one stops it and resets abbonato to false.
        long trialOver = System.currentTimeMillis() - 40 * DAY;
        trial(trialOver, false, null);
        assertFalse(post("com.chat", "doctor hospital medicine"));
        trial(trialOver, false, System.currentTimeMillis() - 10 * DAY);
        assertFalse(post("com.chat", "doctor hospital medicine"));
        assertFalse(preferences("check_timestamp").getBoolean("abbonato", true));
        trial(trialOver, false, System.currentTimeMillis() + 10 * DAY);
        assertTrue(post("com.chat", "doctor hospital medicine"));
        trial(trialOver, true, System.currentTimeMillis() + 10 * DAY);
        assertTrue(post("com.chat", "doctor hospital medicine"));
        trial(trialOver, true, System.currentTimeMillis() - DAY);
        assertFalse(post("com.chat", "doctor hospital medicine"));
        assertFalse(preferences("check_timestamp").getBoolean("abbonato", true));
    }

    @Test
    public void eachMessageLineIsSplitIntoWordsAndALineAlreadySavedIsNotSavedAgain() {
        assertTrue(post("com.chat", "doctor hospital medicine"));
        // Capitals, a comma and a split over two lines still yield the three words; the Chat row's
        // counter becomes 2.
        assertTrue(post("com.chat", "Doctor, hospital", "medicine"));
        assertEquals(2, db.getNotifiche().get(0).getCounter());
        // This post repeats the first post's line, and the counter stays at 2.
        assertTrue(post("com.chat", "doctor hospital medicine", "therapy"));
        assertEquals(2, db.getNotifiche().get(0).getCounter());
    }

    @Test
    public void onlyThePostingAppsNotificationIsCancelled() {
        Notification other = new Notification();
        // Uses id + 1, the id post() takes next, so the two notifications differ only in their
        // package.
        shadowOf(service).addActiveNotification("com.other", id + 1, other);
        assertTrue(post("com.chat", "doctor hospital medicine"));
        assertEquals("com.other", service.getActiveNotifications()[0].getPackageName());
        assertEquals("com.chat", db.getNotifiche().get(0).getPackageName());
    }

    @Test
    public void aDictionaryDocumentOfTheLanguageReplacesTheDictionary() throws Exception {
        // With a German locale the new service takes its dictionary from the dictionary/de
        // document; until that exists the setup words stay.
        Locale.setDefault(Locale.GERMAN);
        try {
            Robolectric.buildService(NLService.class).create();
            idle();
            assertEquals(1, db.getTextClass("doctor")[0]);
            Map<String, Object> dictionary = new HashMap<>();
            dictionary.put("geheim", 7);
            firestore.collection("dictionary").document("de").set(dictionary);
            idle();
            // Polls up to 250 times 20 ms, 5 s in all, until geheim shows in slot 6.
            for (int wait = 0; wait < 250 && db.getTextClass("geheim")[6] == 0; wait++) Thread.sleep(20);
            assertEquals(1, db.getTextClass("geheim")[6]);
            // doctor is gone, so the document replaces the whole dictionary rather than adding to
            // it.
            assertEquals(0, db.getTextClass("doctor")[0]);
        } finally {
            // This class has no @After, so the locale is restored here.
            Locale.setDefault(Locale.US);
        }
    }
}
