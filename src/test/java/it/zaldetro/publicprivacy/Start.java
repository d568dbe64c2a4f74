/*
 * Launches the manifest's launcher activity twice in one Robolectric process and prints, per
 * start, the visible texts, those of the dialogs that start opened, and the check_timestamp
 * preferences. It asserts nothing; the output shows what a user sees on a first and a second
 * start.
 */
package it.zaldetro.publicprivacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): Robolectric plays the phone. The device gets an ANDROID_ID, the
 * launcher activity of the manifest starts twice in one process, and the texts on screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        // One id for both starts, so the second runs as the same device.
        Settings.Secure.putString(phone.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent launcher = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        for (int start = 1; start <= 2; start++) {
            // Dialogs shown before this start, so only the new ones get printed below.
            int shown = ShadowDialog.getShownDialogs().size();
            // The class comes from the launch intent's component, so the test follows whatever the
            // manifest declares.
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== start " + start + ": " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
                if (dialog.isShowing()) {
                    System.out.println("-- dialog");
                    print(dialog.getWindow().getDecorView());
                }
            }
            System.out.println("-- check_timestamp: " + activity.getSharedPreferences("check_timestamp", 0).getAll());
        }
    }

    private static void print(View view) {
        // A view that isn't VISIBLE ends the walk for its whole subtree; empty texts aren't
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
