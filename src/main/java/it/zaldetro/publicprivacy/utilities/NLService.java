package it.zaldetro.publicprivacy.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

import it.zaldetro.publicprivacy.MainActivity;
import it.zaldetro.publicprivacy.R;
import it.zaldetro.publicprivacy.db.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Servizio collegato al sistema per intercettare le notifiche
 * Man mano che arrivano le notifiche, il servizio intercetta,
 * manipola e cancella la notifica sostituendola con una standard.
 */
@SuppressWarnings("ConstantConditions")
public class NLService extends NotificationListenerService {
    // Tag per il Log
    private String TAG = this.getClass().getSimpleName();

    // Costanti per la configurazione "programmatica" del notification channel e della notifica
    private static final String CHANNEL_ID = "publicprivacy";
    /**
     * Every replacement is posted with this same id and no tag, so each notify replaces the
     * previous replacement and at most one is visible at a time.
     */
    private static final int NOTIFICATION_ID = 127453;

    // Istanze per le librerie usate

    // Rappresenta il database
    private DBHelper dbHelper;

    // Rappresenta le preferences dalle quali vengono prese le informazioni fondamentali
    private SharedPreferences sharedPreferences, settingsPreferences;

    // ArrayList di String in cui vengono messe le applicazioni di cui viene fatto
    // il filtraggio. Il campo nelle shared preferences è una stringa, e quello
    // che si fa è fare lo split della stringa rispetto al carattere ";" e poi
    // si armacenano nell'ArrayList
    private ArrayList<String> filterApp;

    @Override
    public void onCreate() {
        // The channel must exist before any replacement is posted on API 26+. The database and
        // both preference files opened here are used by onNotificationPosted without null checks.
        super.onCreate();

        // Istanzio il canale di notifica
        createNotificationChannel();

        // Inizializzo il database
        dbHelper = new DBHelper(getApplicationContext());

        // Identificativo relativo all'handler della shared preferences con nome
        // check_timestamp e modalità di apertura privata
        sharedPreferences = getSharedPreferences("check_timestamp", MODE_PRIVATE);
        // Identificativo relativo all'handler della shared preferences con nome
        // settings e modalità di apertura privata
        settingsPreferences = getSharedPreferences("settings", MODE_PRIVATE);

        // Il dizionario della lingua del dispositivo si aggiorna dal documento dictionary/<lingua>
        FirebaseFirestore.getInstance().collection("dictionary").document(Locale.getDefault().getLanguage()).addSnapshotListener(new SnapshotListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        /*
         * CASO SMARTPHONE
         *  - con android N e successive:
         *     - con android O e successivi è presente il notificationChannel
         *     - la descrizione del testo della notifica sta nell'array di message
         *     - se nell'array di messages il testo è nullo, sta nel bigtext
         *  - con android minore di N:
         *     - il testo della notifica sta nel tickertext
         *
         */

        // Controllo se il servizio è attivo
        if (checkActive()) {
            // Splitto l'id di ogni app in ordine per controllare il packages della notifica
            String[] filter = settingsPreferences.getString("chosenApp", "").split(";");
            // Rebuilt on every notification so preference changes apply without restarting the
            // service. checkFilterApp reads this field, so it must be set first. An empty
            // "chosenApp" splits into a single empty entry, which matches no package.
            filterApp = new ArrayList<>(Arrays.asList(filter));

            // Controllo se l'app che ha fatto richiesta di notifica è stata filtrata o meno
            if (checkFilterApp(sbn.getPackageName())) {
                // Prendo le informazioni per modificare la notifica funzionale alla notifica
                Notification notification = sbn.getNotification();
                Bundle bundle = notification.extras;
                String textNotification;

                // Procedo a prendere il testo della notifica
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    textNotification = readTextNotificationPostNougat(bundle);
                }
                else {
                    textNotification = readTextNotificationPreNougat(sbn);
                }

                // A null result (pre-Nougat with no ticker text) or an empty one leaves the
                // original notification untouched.
                if (textNotification != null && !textNotification.isEmpty()) {
                    // Identifico le classi del testo e procedo a verificare se queste
                    // sono sensibili rispetto ai sensi impostati dall'utente.
                    int[] classes = dbHelper.getTextClass(textNotification);

                    // level = filtro + 1
                    int level = settingsPreferences.getInt("filter", 1) + 1;

                    // Recupero le classi di interesse
                    String chosenClass = settingsPreferences.getString("chosenClass", "");

                    // Confronto le classi del testo con quelle di interesse
                    boolean isSensibleData = checkSensibleData(classes, level, chosenClass);

                    if (isSensibleData) {
                        // Procedo ad impostare l'intent che sia in grado di aprire l'applicazione
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 0 with the same intent, so every replacement shares one
                        // PendingIntent.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

                        // Procedo ad impostare la notifica standard che sostituisce
                        // quella originale
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                getApplicationContext(), CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_stat_name)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.notification))
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);

                        // Procedo a fare il "servizio" non dovendo fare più il check di tutti e
                        // si va a prendere il servizio di sistema e si procede a verificare che nelle
                        // notifiche attive sia presente la nostra.
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                        StatusBarNotification[] barNotifications = getActiveNotifications();
                        for (StatusBarNotification sbn2: barNotifications) {
                            // The id and the package are compared, not the tag.
                            if (sbn2.getId() == sbn.getId() && sbn2.getPackageName().equals(sbn.getPackageName())) {
                                // Nel caso sia presente, si rimuove e si procede a cancellare
                                // la notifica e a sostituirla con quella realtiva al messaggio
                                // che abbiamo costruito noi.
                                notificationManager.cancel(sbn2.getTag(), sbn2.getId());
                                cancelNotification(sbn2.getKey());

                                // Runs once per match. The fixed NOTIFICATION_ID keeps this to a
                                // single visible replacement.
                                notificationManager.notify(NOTIFICATION_ID, builder.build());

                                // Salva la notifizia con i relativi testi delle notifiche
                                if ((sbn2.getTag() != null) && (sbn.getPackageName().equals("com.whatsapp") || sbn.getPackageName().equals("com.google.android.gm"))) {
                                    salvaNotifica(sbn2.getPackageName(), textNotification);
                                } else if (!sbn.getPackageName().equals("com.whatsapp") && !sbn.getPackageName().equals("com.google.android.gm")) {
                                    salvaNotifica(sbn2.getPackageName(), textNotification);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Metodo per salvare la notifica nel database locale
     * @param packageName nome del pakage dell'app collegata alla notifica
     * @param text testo della notifica
     */
    private void salvaNotifica(String packageName, String text) {
        // IDentificativo della notifica
        String id = Base64.encodeToString((text + System.currentTimeMillis()).getBytes(), Base64.URL_SAFE);    // In questo caso basta come identificativo random di ogni notifica

        // Multi-line text is not saved if any one of its lines is reported by
        // dbHelper.isTestoActive. Single-line text is always saved.
        boolean unico = false;
        if (text.contains("\n")){
            String testi[] = text.split("\n");

            for (String testoItem : testi){
                if (dbHelper.isTestoActive(testoItem))
                {
                    Log.e("NOTIFICA", "PRESENTE");
                    unico = true;
                }
            }

            if (!unico){
                Log.e("NOTIFICA", "NON PRESENTE");
                dbHelper.salvaNotifica(id, packageName, text);
            }
        }else{
            dbHelper.salvaNotifica(id, packageName, text);
        }
    }

    /**
     * Metodo per estrarre il testo della notifica per Android prima di Nougat
     * @param notification status bar notification nella quale è inserita la notifica
     */
    private String readTextNotificationPreNougat(StatusBarNotification notification) {
        CharSequence charSequence = notification.getNotification().tickerText;
        // A null return makes the caller skip this notification.
        if (charSequence == null) return null;
        return charSequence.toString();
    }

    /**
     * Metodo per estrarre il testo della notifica per Android dopo Nougat
     * @param bundle bundle contenente il testo
     */
    private String readTextNotificationPostNougat(Bundle bundle) {
        // EXTRA_MESSAGES takes precedence over EXTRA_BIG_TEXT, and no other extra is read. If
        // neither is present, "" is returned, which the caller treats as no text.
        Object objMessages = bundle.get(Notification.EXTRA_MESSAGES);
        String textNotification = "";
        if (objMessages != null) {
            textNotification = readParcelable((Parcelable[]) bundle.get(Notification.EXTRA_MESSAGES));
        }
        else if (bundle.get(Notification.EXTRA_BIG_TEXT) != null) {
            try {
                // Concatenating with "" converts the CharSequence through toString().
                textNotification = textNotification + bundle.get(Notification.EXTRA_BIG_TEXT);
            }
            catch (Exception e) {
                textNotification = readParcelable((Parcelable[]) bundle.get(Notification.EXTRA_BIG_TEXT));
            }
        }
        return textNotification;
    }

    /**
     * Metodo per ritornare il contenuto del Parcelable formattato
     * @param parcelables rappresenta l'array di Parcelable
     * @return il testo formattato
     */
    private String readParcelable(Parcelable[] parcelables) {
        // Each message's "text" may be a String or a SpannableString. Lines are joined with "\n"
        // and the final trim drops the last one. Example: messages "a" and "b" give "a\nb".
        // salvaNotifica splits on this same separator.
        String sequence = "";
        for (Parcelable parcelable: parcelables) {
            Bundle bundle = (Bundle) parcelable;
            try {
                sequence = sequence + (String) bundle.get("text") + "\n";
            }
            catch (ClassCastException e) {
                sequence = sequence + ((SpannableString) bundle.get("text")).toString() + "\n";
            }
        }
        return sequence.trim();
    }

    /**
     * Metodo per controllare se il pacchetto corrispondente all'app della notifica
     * deve essere filtrata o meno.
     * @param packageName nome del pacchetto
     * @return true se il pacchetto deve essere filtrato, false altrimenti
     */
    private boolean checkFilterApp(String packageName) {
        for (String filter: filterApp) {
            if (filter.equals("Messaging")) {
                // The "Messaging" entry matches whatever the default SMS app is when this runs. If
                // no default is set, the lookup gives null and equals returns false.
                String smsApp = Telephony.Sms.getDefaultSmsPackage(this);
                if (packageName.equals(smsApp)) return true;
            }
            else if (filter.equals(packageName)) return true;
        }
        return false;
    }

    /**
     * Metodo per controllare l'effettiva sensibilità del testo
     * @param classes array contenente il valore associato ad ogni classe di contenuto
     * @param level livello di filtraggio
     * @param chosenClass stringa contenente l'id delle categorie impostate per essere filtrate
     * @return true se il testo/notifica è sensibile e va sostituita, false altrimenti
     */
    private boolean checkSensibleData(int[] classes, int level, String chosenClass) {
        boolean isSensible = false;
        boolean isUrl = false;

        // Passo il filtro complessivo della notifica e splitto il chosenCategory
        String[] split = chosenClass.split(";");

        // Si procede a verificare se le classi di testo sono filtrate
        for (String s : split) {
            // Nessuna categoria scelta
            if (s.isEmpty()) continue;
            // Each stored id is used directly as an index into classes. A non-numeric entry throws
            // NumberFormatException, and an id outside the array throws
            // ArrayIndexOutOfBoundsException.
            int categoryId = Integer.parseInt(s);
            if (classes[categoryId] >= 5 - level) isSensible = true;
        }

        // Per l'url ha un suo campo
        if (classes[6] >= 5 - level) isUrl = true;

        // restituisco il livello di sensibilità del messaggio
        return isSensible || isUrl;
    }

    /**
     * Metodo per la creazione del notification channel
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Nome del notification channel
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must equal the CHANNEL_ID the builder uses. Creating a channel that already
            // exists is allowed on every onCreate; the system keeps its importance and updates
            // only name and description.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private class SnapshotListener implements EventListener<DocumentSnapshot> {

        @Override
        public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
            if (e != null) {
                Log.w(TAG, "Listen failed.", e);
                return;
            }

            // Listen errors are only logged. Each snapshot starts its own thread so populateDB
            // does not block the listener callback, and threads from successive snapshots may
            // overlap.
            if (snapshot != null && snapshot.exists()) {
                Map<String, Object> data = snapshot.getData();
                new Thread() {
                    public void run() {
                        dbHelper.populateDB((Map) data);
                    }
                }.start();
            } else {
                Log.d(TAG, "Current data: null");
            }
        }
    }

    /**
     * Funzione per controllare il periodo di attività dell'applicativo
     */
    private boolean checkActive() {
        boolean visible = false;
        if (settingsPreferences.getBoolean("activeService", true)) {
            if (!sharedPreferences.getBoolean("abbonato", false)) {
                // Without a stored first_timestamp the default is now, so the difference is 0 days
                // and the trial counts as active.
                long firstCheck = sharedPreferences.getLong("first_timestamp", Calendar.getInstance().getTimeInMillis());
                // Integer division truncates to whole days. Example: 29.9 days since the first
                // check gives 29, still under 30, so the service stays active.
                long dateDiffTrial = (Calendar.getInstance().getTimeInMillis() - firstCheck) / (1000L * 60 * 60 * 24);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (dateDiffTrial < 30) {
                    visible = true;
                    editor.putBoolean("free_trial", true);
                }
                else {
                    editor.putBoolean("free_trial", false);

                    long scadenza = sharedPreferences.getLong("scadenza", Calendar.getInstance().getTimeInMillis());
                    long dateDiffSub = (scadenza - Calendar.getInstance().getTimeInMillis()) / (1000L * 60 * 60 * 24);

                    if (dateDiffSub > 0) {
                        visible = true;
                        editor.putBoolean("abbonato", true);
                        editor.apply();
                    }
                    else {
                        editor.putBoolean("abbonato", false);
                        editor.apply();
                    }
                }
            }
            else {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                long scadenza = sharedPreferences.getLong("scadenza", Calendar.getInstance().getTimeInMillis());
                // Whole days left until scadenza, truncated. Example: 1.5 days left gives 1 and
                // the service is active; 0.9 days gives 0 and it is not. A missing scadenza
                // defaults to now, which gives 0.
                long dateDiffSub = (scadenza - Calendar.getInstance().getTimeInMillis()) / (1000L * 60 * 60 * 24);

                if (dateDiffSub > 0) {
                    visible = true;
                    editor.putBoolean("abbonato", true);
                    editor.apply();
                }
                else {
                    editor.putBoolean("abbonato", false);
                    editor.apply();
                }
            }
        }
        return visible;
    }

}
