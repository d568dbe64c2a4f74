package it.zaldetro.publicprivacy.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.provider.Telephony;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import it.zaldetro.publicprivacy.R;
import it.zaldetro.publicprivacy.utilities.Applicazione;
import it.zaldetro.publicprivacy.utilities.FilteringClass;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds user settings in the "settings" SharedPreferences, the class names from a string resource,
 * and the app list from Firestore.
 */
public class ShareData {

    //Lista delle applicazioni predefinite scaricate inizialmente dal DB.
    public ArrayList<String> predefinedApps;
    //Lista delle classi rilevabili dall'applicazione.
    public ArrayList<String> predefinedClasses;
    //ID univoco utilizzato per riconoscere l'applicazione.
    public String androidId;
    private Context context;
    private SharedPreferences settingsPreferences;
    private String settingsShared = "settings";
    private String[] predefinedClassesString;
    private FirebaseFirestore firebaseFirestore;

    public ShareData(Context context) {
        this.context = context;
        predefinedClassesString = this.context.getString(R.string.list_context).split(",");
        firebaseFirestore = FirebaseFirestore.getInstance();
        // The returned list holds only the default SMS package at first. Firestore fills it later,
        // and checkFirstLaunch runs in that callback, where it reads settingsPreferences assigned
        // below.
        predefinedApps = loadAppsFirebase();
        predefinedClasses = new ArrayList<>(Arrays.asList(predefinedClassesString));
        settingsPreferences = this.context.getSharedPreferences(settingsShared, Context.MODE_PRIVATE);
    }

    /**
     * Permette di recuperare il valore settato dall'utente contenuto come sessione.
     *
     * @return tipo del filtro
     */
    public int getFilterLevel() {
        // Default 1 is the same value checkFirstLaunch writes.
        return context.getSharedPreferences(settingsShared, Context.MODE_PRIVATE).getInt("filter", 1);
    }

    /**
     * Permette di scrivere nelle SharedPreferences
     *
     * @param settingsName nome dell'impostazione
     * @param settings     valore impostato
     */
    public void writeNewSettings(String settingsName, String settings) {

        SharedPreferences.Editor editor = settingsPreferences.edit();
        editor.putString(settingsName, settings);
        editor.apply();
    }

    /**
     * Funzione che controlla se il servizio è abilitato o meno
     *
     * @return stato del servizio
     */
    public boolean checkActiveService() {
        return settingsPreferences.getBoolean("activeService", true);
    }

    /**
     * Permette di cambiare lo stato del servizio
     *
     * @param status stato da settare per il servizio
     */
    public void changeStatusService(boolean status) {
        SharedPreferences.Editor editor = settingsPreferences.edit();
        editor.putBoolean("activeService", status);
        editor.apply();
    }

    /**
     * Permette di cambiare il livello di filtraggio
     *
     * @param val valore di tipo di filtraggio
     */
    public void changeFilterValue(int val) {
        SharedPreferences.Editor editor = settingsPreferences.edit();
        editor.putInt("filter", val);
        editor.apply();
    }

    /**
     * Permette di scaricare il valore delle applicazioni da firebase.
     *
     * @return lista delle applicazioni
     */
    private ArrayList<String> loadAppsFirebase() {

        final ArrayList<String> temp = new ArrayList<>();
        // getDefaultSmsPackage returns null when no default SMS app is set.
        temp.add(Telephony.Sms.getDefaultSmsPackage(context));

        // Document IDs in the "settings" collection are package names. On failure only the SMS
        // package stays in the list, and defaults are still written.
        firebaseFirestore.collection(settingsShared).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {

                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                        temp.add(queryDocumentSnapshot.getId());
                    }
                }
                checkFirstLaunch();
            }
        });

        return temp;
    }

    /**
     * Permette di recuperare il valore delle classi impostate dall'utente.
     *
     * @return lista della classi impostate dall'utente
     */
    public ArrayList<FilteringClass> loadClasses() {

        boolean flag = false;
        ArrayList<FilteringClass> temp = new ArrayList<>();
        // chosenClass holds indexes into predefinedClasses separated by ";", e.g. "2;1;0;". Empty
        // entries are skipped. A non-numeric or out-of-range entry throws.
        String s = settingsPreferences.getString("chosenClass", "");
        String[] chosenClasses = s.split(";");

        for (String c : predefinedClasses) {
            flag = false;
            for (String chosen : chosenClasses) {
                if (!chosen.equals("")) {
                    if (c.equals(predefinedClasses.get(Integer.parseInt(chosen))))
                        flag = true;
                }
            }
            temp.add(new FilteringClass(c, flag));
        }

        return temp;
    }

    /**
     * Permette di recuperare le applicazioni impostate dall'utente attraverso il riconoscimento dei pacchetti.
     *
     * @return lista delle applicazioni impostate dall'utente
     */
    public ArrayList<Applicazione> loadSavedApplications() {

        String applicationName;
        Drawable applicationIcon;
        boolean flag = false;
        ArrayList<Applicazione> temp = new ArrayList<>();

        final PackageManager pm = context.getPackageManager();
        ApplicationInfo info;

        String s = settingsPreferences.getString("chosenApp", "");
        String[] chosenApp = s.split(";");

        for (String app : predefinedApps) {
            flag = false;
            try {
                // Packages that are not installed are skipped.
                info = pm.getApplicationInfo(app, 0);
                applicationName = pm.getApplicationLabel(info).toString();
                applicationIcon = pm.getApplicationIcon(info);
                for (String chosen : chosenApp) {
                    if (app.equals(chosen))
                        flag = true;

                }

                temp.add(new Applicazione(applicationName, applicationIcon, flag, app));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * Permette di controllare se è il primo accesso dell'utente all'interno dell'app.
     */
    public void checkFirstLaunch() {

        /*
          Permette di settare alcuni valori di default se è la prima volta che l'utente tenta
          di avviare l'applicazione.
         */

        SharedPreferences.Editor editor = settingsPreferences.edit();

        if (!settingsPreferences.contains("filter")) {
            editor.putInt("filter", 1);
        }

        if (!settingsPreferences.contains("chosenClass")) {
            String temp = "";
            for (String p : predefinedClasses) {
                // Prepending builds the indexes in reverse with a trailing ";": three classes give
                // "2;1;0;". split drops the trailing empty entry.
                temp = predefinedClasses.indexOf(p) + ";" + temp;
            }
            editor.putString("chosenClass", temp);
        }

        if (!settingsPreferences.contains("chosenApp")) {
            String temp = "";
            // Apps ["a","b"] give "b;a" once the trailing ";" is cut. This only sees apps loaded
            // before the callback fired.
            for (String s : predefinedApps) {
                temp = s + ";" + temp;
            }
            if (!temp.equals(""))
                temp = temp.substring(0, temp.length() - 1);

            editor.putString("chosenApp", temp);
        }

        editor.apply();
    }

    /**
     * Permette di recuperare o, in caso non fosse presente, impostare il valore utilizzato
     * come ID univoco per riconoscere l'utente.
     */
    public void manageAndroidId() {

        // The ID is read from the system once and reused on every later call.
        if (settingsPreferences.getString("androidId", null) == null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPreferences.Editor editor = settingsPreferences.edit();
            editor.putString("androidId", androidId);
            editor.apply();
        } else {
            androidId = settingsPreferences.getString("androidId", null);
        }

    }

}
