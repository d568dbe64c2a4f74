/*
 * Main screen of the app that lists stored notifications and keeps local data in step with
 * Firebase at startup. On creation it shows the rating, language and notification-access prompts,
 * then reads or creates this device's Firestore user record and caches its trial and subscription
 * fields in the "check_timestamp" preferences that SettingsActivity reads. It also compares the
 * update time of a per-language CSV in Firebase Storage with the last imported one, and on change
 * downloads it and loads its word/number pairs into the SQLite database through DBHelper. onResume
 * then rebuilds the notification list from that database on each return to the screen.
 */
package it.zaldetro.publicprivacy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.kobakei.ratethisapp.RateThisApp;

import it.zaldetro.publicprivacy.db.DBHelper;
import it.zaldetro.publicprivacy.db.ShareData;
import it.zaldetro.publicprivacy.money.BillingManager;
import it.zaldetro.publicprivacy.uiutilities.AdapterListaNotifiche;
import it.zaldetro.publicprivacy.utilities.Notifica;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private DBHelper db;
    private ArrayList<Notifica> notifiche;
    private RecyclerView rvNotifiche;
    private AdapterListaNotifiche adapter;
    private ShareData shareData;
    private FirebaseFirestore firebase;
    private Context context;

    private ImageButton settingsButton;
    private TextView textNoNotification;


    private FirebaseStorage storage;
    /**
     * csvRef is a field, not a local, because the metadata failure handler repoints it to en.csv
     * and the shared metadata listener reads it again when it runs.
     */
    private StorageReference storageRef, csvRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both thresholds and the dialog texts must be set and passed to init before onCreate and
        // showRateDialogIfNeeded, which decide from them whether to show the prompt.
        final RateThisApp.Config config = new RateThisApp.Config(7, 15);
        config.setTitle(R.string.rate_title);
        config.setMessage(R.string.rate_message);
        config.setYesButtonText(R.string.rate_yes);
        config.setNoButtonText(R.string.rate_no);
        config.setCancelButtonText(R.string.rate_cancel);
        RateThisApp.init(config);

        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);

        // Runs before anything else reads the locale, and only shows a dialog, so the rest of
        // onCreate continues while it is open.
        popupDisclaimerLanguage();

        shareData = new ShareData(this);

        context = this;
        firebase = FirebaseFirestore.getInstance();

        try {
            // a missing setting throws here and is handled in the catch block
            if (!Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners").contains(getApplicationContext().getPackageName())) {

                final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(getString(R.string.notifaccess_title));
                alert.setMessage(getString(R.string.notifaccess_desc));

                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        dialog.dismiss();
                    }
                });
                alert.show();
            }

        } catch (Exception e) {

            // The "notifaccess" flag only limits this fallback path to a single prompt; once set,
            // the dialog never appears again from here, even if access is still off.
            SharedPreferences preferenze = getSharedPreferences("impostazioni", MODE_PRIVATE);
            boolean attiva = preferenze.getBoolean("notifaccess", false);

            if (!attiva) {

                final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(getString(R.string.notifaccess_title));
                alert.setMessage(getString(R.string.notifaccess_desc));

                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        dialog.dismiss();
                    }
                });
                alert.show();


                // The flag is written right after show(), not on the button, so the prompt counts
                // as shown even if the user never opens the settings screen.
                SharedPreferences.Editor editor = preferenze.edit();
                editor.putBoolean("notifaccess", true);
                editor.apply();
            }
        }

        db = new DBHelper(this);
        // Opening a writable database here makes DBHelper create or upgrade its tables before
        // populateDB or getNotifiche use them.
        db.getWritableDatabase();

        // findViewbyIds
        rvNotifiche = findViewById(R.id.rv_notifiche);
        textNoNotification = findViewById(R.id.textview_nonotification);
        settingsButton = findViewById(R.id.settings_button);

        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(context, SettingsActivity.class));
            }
        });

        // Must run before the Firestore lookup and registerApp, which both use shareData.androidId
        // as the document key.
        shareData.manageAndroidId();

        Log.e("androidId", shareData.androidId);

        // A failed task does nothing, so the cached values from an earlier start stay in use; only
        // a successful read of a missing document leads to registerApp.
        firebase.collection("users").document(shareData.androidId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    SharedPreferences preferences = getSharedPreferences("check_timestamp", MODE_PRIVATE);
                    if (document != null && document.exists()) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // getLong and getBoolean return boxed values that are unboxed here, so
                        // these two fields must be present in the document.
                        editor.putLong("first_timestamp", document.getLong("first_timestamp"));
                        editor.putBoolean("abbonato", document.getBoolean("abbonato"));
                        // "scadenza" is optional in the document; when it is absent, the
                        // previously cached value is kept.
                        try {
                            editor.putLong("scadenza", document.getLong("scadenza"));
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        editor.apply();

                        // apply() updates the in-memory preferences at once, so the reads below
                        // already see the values just copied from the document.
                        Log.e("SCADENZA", "" + preferences.getLong("scadenza", 0));

                        BillingManager billingManager = new BillingManager(MainActivity.this);
                        if (preferences.getBoolean("abbonato", false)) {
                            long scadenza = preferences.getLong("scadenza", Calendar.getInstance().getTimeInMillis());
                            long difference = scadenza - Calendar.getInstance().getTimeInMillis();
                            // A negative difference means the stored expiry is in the past; for
                            // example, an expiry three days ago gives about -259,200,000 ms, and
                            // only then is BillingManager asked to recheck purchases.
                            if (difference < 0) {
                                Log.e("scadenza", "" + (scadenza - Calendar.getInstance().getTimeInMillis()) / (1000 * 60 * 60 * 24));
                                billingManager.checkPurchases();

                            }
                        }
                    } else registerApp();
                }
            }
        });


        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        // The file name is the two-letter device language, e.g. "it.csv"; when it has no metadata,
        // the failure handler below switches to en.csv.
        csvRef = storageRef.child(Locale.getDefault().getLanguage() + ".csv"); //language

        final OnSuccessListener<StorageMetadata> metadataListener = new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                final long updatedTimestampCloud = storageMetadata.getUpdatedTimeMillis();
                SharedPreferences preferences = getSharedPreferences("csv", MODE_PRIVATE);
                long updatedTimestampLocal = preferences.getLong("updated", 0);
                // Download happens only when the cloud copy is newer than the timestamp saved by
                // populateDB; the default 0 makes the first run always import.
                if (updatedTimestampCloud > updatedTimestampLocal) {
                    // At most 1024 * 1024 = 1,048,576 bytes are accepted.
                    csvRef.getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            populateDB(bytes, updatedTimestampCloud);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // On a failed download en.csv is used instead, but the language file's
                            // update time is still stored, so the language file is not retried
                            // until it changes again.
                            storageRef.child("en.csv").getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                                @Override
                                public void onSuccess(byte[] bytes) {
                                    populateDB(bytes, updatedTimestampCloud);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    });
                }
            }
        };
        // A language with no file of its own takes en.csv
        csvRef.getMetadata().addOnSuccessListener(metadataListener).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Repointing the field before reusing the same listener makes that listener
                // compare and then download en.csv rather than the missing language file.
                csvRef = storageRef.child("en.csv");
                csvRef.getMetadata().addOnSuccessListener(metadataListener);
            }
        });

    }

    // insert csv on sqlite database
    private void populateDB(byte[] csv, long updatedTimestamp) {
        // Each line is expected as word,number, with optional double quotes and spaces; e.g.
        // "\"password\", 3" becomes key password with value 3, and a word repeated later
        // overwrites the earlier value.
        String csvString = new String(csv);
        final String[] lines = csvString.split("\n");
        Map<String, Integer> words = new HashMap<>();
        for (String s : lines) {
            int value = Integer.parseInt(s.split(",")[1].replaceAll("\"", "").trim());
            // The line is split a second time here for the key; any columns after the second are
            // ignored.
            words.put(s.split(",")[0].replaceAll("\"", "").trim(), value);
        }
        db.populateDB(words);

        // The timestamp is saved only after db.populateDB returns, so if parsing or the insert
        // throws, the old value remains and the next start tries the import again.
        SharedPreferences preferences = getSharedPreferences("csv", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("updated", updatedTimestamp);
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is read again on every resume, so notifications stored while the screen was
        // hidden appear without a restart.
        notifiche = db.getNotifiche();
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvNotifiche.setLayoutManager(llm);  // set recycleView to notifications list
        adapter = new AdapterListaNotifiche(notifiche, this); //set adapter to notifications list
        rvNotifiche.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The empty-state text is shown only when the database returned no notifications.
        if (adapter.notificheList.size() == 0) textNoNotification.setVisibility(View.VISIBLE);
        else textNoNotification.setVisibility(View.GONE);
    }

    private void registerApp() {
        // The same timestamp goes to both Firestore and the local cache, so SettingsActivity
        // counts trial days from the moment of registration.
        final long timestamp = Calendar.getInstance().getTimeInMillis();
        final Map<String, Object> data = new HashMap<>();
        data.put("first_timestamp", timestamp);
        data.put("abbonato", false);

        // If the write fails, nothing is cached and the document is still missing, so the next
        // start calls registerApp again.
        firebase.collection("users").document(shareData.androidId).set(data).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                SharedPreferences preferences = getSharedPreferences("check_timestamp", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("first_timestamp", timestamp);
                editor.apply();

            }
        });
    }


    /*
     * Metodo di popup
     * - entra in funzione quando l'utente avvia l'applicativo e la lingua
     *   dello smartphone risulta essere diversa da inglese o italiano
     * */
    private void popupDisclaimerLanguage() {
        ArrayList<String> list_language = new ArrayList<>();
        list_language.add(Locale.ENGLISH.getLanguage());
        list_language.add(Locale.ITALIAN.getLanguage());

        // For example, "de" gets the dialog, while "en" or "it" skip it.
        String language = Locale.getDefault().getLanguage();

        final SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);

        // The flag is set only from the confirm button; because the dialog cannot be cancelled,
        // that button is the only way to close it and stop it showing on later starts.
        if (!preferences.getBoolean("disclaimer_language", false)) {
            if (!list_language.contains(language.toLowerCase())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.disclaimer_language))
                        .setCancelable(false) // se viene settato a true si può chiudere con il tasto indietro del dispositivo
                        .setPositiveButton(R.string.dialog_custom_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("disclaimer_language", true);
                                editor.apply();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
