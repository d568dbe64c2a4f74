/*
 * Checks MainActivity's start-up on the shared Phone fixture: syncing the device's Firestore user
 * document with the check_timestamp preferences, the notification-access, language and rating
 * dialogs, loading the word dictionary from the csv files, and the per-app list of saved
 * notifications. Most tests chain several start() calls and read preferences, documents, dialogs
 * and views between them, so the order of starts and writes inside a test matters.
 */
package it.zaldetro.publicprivacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.zaldetro.publicprivacy.db.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivityTest extends Phone {

    /**
     * Resets locale and the firebase.storage property so neither carries into the next test of
     * this process.
     */
    @After
    public void english() {
        Locale.setDefault(Locale.US);
        System.clearProperty("firebase.storage");
    }

    @Test
    public void firstStartRegistersTheDeviceAndLaterStartsCopyItsDocument() {
        // A first start on a fresh ANDROID_ID writes a user document with abbonato false and the
        // first_timestamp it also keeps locally.
        start();
        Map<String, Object> user = document("users", androidId);
        assertEquals(false, user.get("abbonato"));
        assertEquals(user.get("first_timestamp"), preferences("check_timestamp").getLong("first_timestamp", 0));

        Map<String, Object> paid = new HashMap<>();
        paid.put("first_timestamp", 5L);
        paid.put("abbonato", true);
        paid.put("scadenza", System.currentTimeMillis() + 100 * DAY);
        // A later start must copy first_timestamp, abbonato and scadenza from this document into
        // the preferences.
        firestore.collection("users").document(androidId).set(paid);
        start();
        assertEquals(5L, preferences("check_timestamp").getLong("first_timestamp", 0));
        assertTrue(preferences("check_timestamp").getBoolean("abbonato", false));
        assertEquals(paid.get("scadenza"), preferences("check_timestamp").getLong("scadenza", 0));
    }

    @Test
    public void anExpiredSubscriptionWithNoPurchaseIsCleared() {
        Map<String, Object> expired = new HashMap<>();
        expired.put("first_timestamp", 5L);
        expired.put("abbonato", true);
        // One day in the past; with no purchase stored, the start must drop scadenza and set
        // abbonato false in Firestore and in the preferences.
        expired.put("scadenza", System.currentTimeMillis() - DAY);
        firestore.collection("users").document(androidId).set(expired);
        start();
        assertEquals(false, document("users", androidId).get("abbonato"));
        assertFalse(document("users", androidId).containsKey("scadenza"));
        assertFalse(preferences("check_timestamp").getBoolean("abbonato", true));
        assertFalse(preferences("check_timestamp").contains("scadenza"));
    }

    @Test
    public void withoutNotificationAccessOkOpensTheListenerSettings() {
        MainActivity activity = start();
        // Nothing enables the listener here, so the access dialog shows and its neutral button
        // opens the listener settings.
        tap(R.string.notifaccess_desc, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withNotificationAccessNoDialogShows() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/.utilities.NLService");
        start();
        assertNull(showing(R.string.notifaccess_desc));
    }

    @Test
    public void aLanguageOtherThanEnglishOrItalianGetsTheDisclaimerOnce() {
        // Italian gets no disclaimer; French gets it until its positive button stores
        // disclaimer_language.
        Locale.setDefault(Locale.ITALIAN);
        start();
        assertNull(showing(R.string.disclaimer_language));
        Locale.setDefault(Locale.FRENCH);
        start();
        tap(R.string.disclaimer_language, DialogInterface.BUTTON_POSITIVE);
        assertTrue(preferences("settings").getBoolean("disclaimer_language", false));
        start();
        assertNull(showing(R.string.disclaimer_language));
    }

    @Test
    public void theRatePromptComesAtTheFifteenthLaunchUntilAnswered() {
        // Launches 1 to 14 show no prompt and launch 15 does; the neutral answer brings it back on
        // launch 16, and the negative answer there keeps it away on launch 17.
        for (int launch = 1; launch < 15; launch++) start();
        assertNull(showing(R.string.rate_message));
        start();
        tap(R.string.rate_message, DialogInterface.BUTTON_NEUTRAL);
        start();
        tap(R.string.rate_message, DialogInterface.BUTTON_NEGATIVE);
        start();
        assertNull(showing(R.string.rate_message));
    }

    @Test
    public void aNewerDictionaryFileReplacesTheTableAndAnOlderOneLeavesIt() {
        start();
        DBHelper db = new DBHelper(app);
        // Seven slots, slot n−1 for class n; the sentence hits slots 0, 1 and 6 despite its
        // capitals and punctuation.
        assertArrayEquals(new int[]{1, 1, 0, 0, 0, 0, 1}, db.getTextClass("Doctor bank, password!"));
        // The start stores en.csv's modification time under csv/updated; the next start sees the
        // same file time, and the custom word added in between must survive it.
        assertEquals(new File("stubs/storage/en.csv").lastModified(), preferences("csv").getLong("updated", 0));
        db.addCustomWord("mine");
        start();
        assertTrue(db.getCustomWords().contains("mine"));
    }

    @Test
    public void whenTheLanguagesFileFailsToDownloadOrIsMissingEnglishIsLoaded() throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        // 1,048,577 zero bytes, one more than 1 MiB; with this fr.csv the French start must still
        // end with the English classes.
        Files.write(new File(storage, "fr.csv").toPath(), new byte[1024 * 1024 + 1]);
        // Each line is a quoted word and its class: secret in class 7 (slot 6), salary in class 2
        // (slot 1).
        Files.write(new File(storage, "en.csv").toPath(), "\"secret\",7\n\"salary\",2\n".getBytes());
        // The start must read its csv files from this directory instead of stubs/storage.
        System.setProperty("firebase.storage", storage.getPath());
        Locale.setDefault(Locale.FRENCH);
        start();
        assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0, 1}, new DBHelper(app).getTextClass("secret salary"));

        // Repopulates with an empty map and forgets the stored file time, so the classes asserted
        // after the German start can only come from that start.
        new DBHelper(app).populateDB(new HashMap<>());
        preferences("csv").edit().clear().commit();
        Locale.setDefault(Locale.GERMAN); // no de.csv at all
        start();
        assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0, 1}, new DBHelper(app).getTextClass("secret salary"));
    }

    @Test
    public void theListShowsOneRowPerAppAndATapOpensTheAppAndClearsItsRows() {
        install("com.chat", "Chat");
        install("com.mail", "Mail");
        MainActivity empty = start();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.textview_nonotification).getVisibility());
        DBHelper db = new DBHelper(app);
        db.salvaNotifica("1", "com.chat", "first");
        db.salvaNotifica("2", "com.mail", "second");
        // Two chat notifications and one mail: one row per package, Chat first with counter 2,
        // Mail with 1.
        db.salvaNotifica("3", "com.chat", "third");
        MainActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.textview_nonotification).getVisibility());
        RecyclerView list = activity.findViewById(R.id.rv_notifiche);
        assertEquals(2, list.getChildCount());
        assertEquals("Chat", ((TextView) list.getChildAt(0).findViewById(R.id.text_app_name)).getText().toString());
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.text_num_notifiche)).getText().toString());
        assertEquals("1", ((TextView) list.getChildAt(1).findViewById(R.id.text_num_notifiche)).getText().toString());
        // The tap opens com.chat through the launcher activity install() gave it, and deletes
        // Chat's rows from the adapter and the database.
        list.getChildAt(0).performClick();
        assertEquals("com.chat", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("com.mail", db.getNotifiche().get(0).getPackageName());
        assertEquals(1, db.getNotifiche().size());
    }

    @Test
    public void theFirstStartChoosesEveryClassAndLoadedAppAndKeepsWhatIsSet() {
        // A Firestore settings document for com.chat and the default SMS app com.sms are what the
        // first start must choose; the preset filter 2 must survive it.
        firestore.collection("settings").document("com.chat").set(new HashMap<String, Object>());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms");
        preferences("settings").edit().putInt("filter", 2).apply();
        start();
        assertEquals(2, preferences("settings").getInt("filter", 0));
        // All six classes, 5 down to 0, each with a trailing semicolon.
        assertEquals("5;4;3;2;1;0;", preferences("settings").getString("chosenClass", null));
        String[] apps = preferences("settings").getString("chosenApp", "").split(";");
        assertTrue(Arrays.asList(apps).containsAll(Arrays.asList("com.chat", "com.sms")));
    }
}
