/*
 * JUnit runs device() before a subclass's own @Before, so setups such as NLServiceTest's already
 * see the new ANDROID_ID. The helpers idle the main looper after each start, settings click or
 * dialog tap, so assertions read settled screens and preferences.
 */
package it.zaldetro.publicprivacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.UUID;

/** What the tests share: a phone with its own ANDROID_ID (Firestore lives as long as the process), installed apps, screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {

    /**
     * One day in milliseconds, 86,400,000.
     */
    static final long DAY = 1000L * 60 * 60 * 24;

    final Application app = RuntimeEnvironment.getApplication();
    final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    String androidId;

    @Before
    public void device() {
        // A new UUID per test keeps the users document apart from those earlier tests of this
        // process wrote.
        androidId = UUID.randomUUID().toString();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so work posted during a start is done before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    SettingsActivity settings() {
        MainActivity main = start();
        main.findViewById(R.id.settings_button).performClick();
        // Builds SettingsActivity from the intent MainActivity's settings button started, not a
        // bare one.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return settings;
    }

    SharedPreferences preferences(String name) {
        return app.getSharedPreferences(name, 0);
    }

    Map<String, Object> document(String collection, String id) {
        // Takes getResult() straight from the task, with no wait; getData() is null for a document
        // that doesn't exist.
        return firestore.collection(collection).document(id).get().getResult().getData();
    }

    /** Installs an app with a launcher activity, as the phone's package manager holds it. */
    void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The launcher filter gives the package a launch intent, which a tap on its row in the
        // main list opens.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is registered before its filter is attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Taps a button of the alert dialog showing now with this message. */
    void tap(int message, int button) {
        showing(message).getButton(button).performClick();
        idle();
    }

    /** The alert dialog showing now with this message, or null. */
    AlertDialog showing(int message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // getShownDialogs also holds dismissed dialogs, hence the isShowing check; dialogs
            // without a message view fail the null check.
            if (dialog.isShowing() && text != null && text.getText().toString().equals(app.getString(message))) return (AlertDialog) dialog;
        }
        return null;
    }
}
