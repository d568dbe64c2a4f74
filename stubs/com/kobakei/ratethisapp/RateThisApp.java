// Stand-in for the RateThisApp library, which no registry here serves: it counts the app's launches
// and the days since its first start, and once either reaches the Config's number asks for a rating
// until the user answers yes (the store page opens) or no; cancel lets it ask again at a later start.
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public class RateThisApp {

    private static final String PREFS = "rate_this_app";
    private static final String FIRST_START = "first_start";
    private static final String LAUNCHES = "launches";
    private static final String ANSWERED = "answered";

    private static Config config = new Config(7, 15);

    public static class Config {
        private final int days;
        private final int launches;
        private int title, message, yes, no, cancel;

        public Config(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }

        public void setTitle(int title) {
            this.title = title;
        }

        public void setMessage(int message) {
            this.message = message;
        }

        public void setYesButtonText(int yes) {
            this.yes = yes;
        }

        public void setNoButtonText(int no) {
            this.no = no;
        }

        public void setCancelButtonText(int cancel) {
            this.cancel = cancel;
        }
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void onCreate(Context context) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(FIRST_START)) editor.putLong(FIRST_START, System.currentTimeMillis());
        editor.putInt(LAUNCHES, preferences.getInt(LAUNCHES, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences preferences = preferences(context);
        // Days count from the first onCreate here, not from the app's install time as in
        // RateThisApp.
        long days = (System.currentTimeMillis() - preferences.getLong(FIRST_START, System.currentTimeMillis())) / (1000L * 60 * 60 * 24);
        if (preferences.getBoolean(ANSWERED, false) || (days < config.days && preferences.getInt(LAUNCHES, 0) < config.launches)) {
            return;
        }
        // Texts left unset stay 0, which AlertDialog can't resolve, where RateThisApp uses its own
        // strings; cancel only closes the dialog, where RateThisApp's later button restarts the
        // count.
        new AlertDialog.Builder(context)
                .setTitle(config.title)
                .setMessage(config.message)
                .setPositiveButton(config.yes, (dialog, which) -> {
                    preferences.edit().putBoolean(ANSWERED, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNegativeButton(config.no, (dialog, which) -> preferences.edit().putBoolean(ANSWERED, true).apply())
                .setNeutralButton(config.cancel, null)
                .show();
    }
}
