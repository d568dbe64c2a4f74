/*
 * Shows one of four dialog layouts, chosen by the layout id passed to the constructor: an
 * application picker, a class picker, a custom word editor or a help page. The two pickers load
 * their lists from ShareData. When the check button is pressed, they write the selected items back
 * through ShareData as ';'-joined strings; the close button dismisses without saving. The custom
 * word editor saves each new word at once, both in the local DBHelper table with class 7 and in
 * the Firestore collection custom_words, so it hides the check button. Any other layout only gets
 * its buttons wired.
 */
package it.zaldetro.publicprivacy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import it.zaldetro.publicprivacy.R;
import it.zaldetro.publicprivacy.db.DBHelper;
import it.zaldetro.publicprivacy.db.ShareData;
import it.zaldetro.publicprivacy.uiutilities.AdapterDialogApplication;
import it.zaldetro.publicprivacy.uiutilities.AdapterDialogClass;
import it.zaldetro.publicprivacy.uiutilities.AdapterDialogCustomword;
import it.zaldetro.publicprivacy.utilities.Applicazione;
import it.zaldetro.publicprivacy.utilities.FilteringClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomDialog extends Dialog {

    private Context context;
    /**
     * Layout resource id that decides both the content view and which branch onCreate and
     * saveNewSettings take.
     */
    private int loadLayout;
    private AdapterDialogApplication adapterApplication;
    private AdapterDialogClass adapterClass; // adapter to load the list of the class(es)
    private RecyclerView recyclerView;
    private ArrayList<Applicazione> applications;
    private ArrayList<FilteringClass> classes;
    private ShareData shareData;
    private ArrayList<String> custom_words;
    //Elementi del popup
    private ImageButton checkButton, closeButton;
    private AdapterDialogCustomword adapterDialogCustomword; // adapter for the custom word
    private DBHelper dbHelper;

    /**
     * Funzione di costruzione del dialog personalizzato
     *
     * @param context    contesto dell'applicazione
     * @param layout     layout che va caricato nel dialog
     * @param shareData  shareData utilizzato per recuperare i dati
     */
    public CustomDialog(Context context, int layout, ShareData shareData) {
        super(context);
        // A tap outside the dialog does not close it, so a picker closes through its buttons or
        // the back key, not by a stray touch.
        setCanceledOnTouchOutside(false);
        this.context = context;
        this.loadLayout = layout;
        dbHelper = new DBHelper(this.context);
        this.shareData = shareData;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(loadLayout);
        checkButton = findViewById(R.id.dialog_check_button);
        closeButton = findViewById(R.id.dialog_close_button);
        // Layouts without a check button, such as the help one, skip this block. When the check
        // button exists, the close button is expected too, since closeButton is used without a
        // check.
        if (checkButton != null) {

            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Settings are written before dismiss, and only through this button.
                    saveNewSettings();
                    dismiss();
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        switch (loadLayout) {
            // Each picker case builds its adapter from a freshly loaded ShareData list, so the
            // items show the last saved choices.
            case R.layout.dialog_applications:
                applications = shareData.loadSavedApplications();
                recyclerView = findViewById(R.id.rv_applications);
                recyclerView.setLayoutManager(linearLayoutManager);
                adapterApplication = new AdapterDialogApplication(context, applications); //creates an adapter of the custom_dialog_adapter type
                recyclerView.setAdapter(adapterApplication); //set the adapter
                adapterApplication.notifyDataSetChanged();
                break;
            case R.layout.dialog_class:
                classes = shareData.loadClasses();
                recyclerView = findViewById(R.id.rv_class);
                recyclerView.setLayoutManager(linearLayoutManager);
                adapterClass = new AdapterDialogClass(context, classes); //creates an adapter of the custom_dialog_adapter type
                recyclerView.setAdapter(adapterClass); //set the adapter
                adapterClass.notifyDataSetChanged();
                break;
            case R.layout.dialog_customword:
                //Carica le parole salvate sul database locale
                custom_words = loadCustomWords();
                //Nasconde il pulsante di conferma
                checkButton.setVisibility(View.INVISIBLE);
                recyclerView = findViewById(R.id.rv_custom);
                recyclerView.setLayoutManager(linearLayoutManager);
                adapterDialogCustomword = new AdapterDialogCustomword(context, custom_words);
                recyclerView.setAdapter(adapterDialogCustomword);
                adapterDialogCustomword.notifyDataSetChanged();
                Button addWord = findViewById(R.id.dialog_custom_addword);
                final EditText edit_addWord = findViewById(R.id.edit_dialog_custom);

                addWord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Normalised as DBHelper.getTextClass normalises text, then checked.
                        String word = edit_addWord.getText().toString().replaceAll("[.,!?\\-_;#@:=\"/(){}&%$£€*']", "").toLowerCase();

                        // Rejects empty input and one-character words; for example "A!" becomes
                        // "a" and is refused with the error below.
                        if (!word.equals("") && word.length() > 1) {

                            // The word joins the visible list only if the local insert succeeded.
                            // A word already stored returns -1 and is not shown twice, yet
                            // saveCustomWords below still sends it to Firestore.
                            if (dbHelper.addCustomWord(word) != -1) {
                                adapterDialogCustomword.wordList.add(word);
                            }

                            adapterDialogCustomword.notifyDataSetChanged(); //update the list
                            edit_addWord.setText("");
                            saveCustomWords(word);

                        } else {
                            //No empty words inserted
                            edit_addWord.setError("Empty field or one character inserted");
                        }

                    }
                });

                break;
            case R.layout.dialog_help:
                Button button = findViewById(R.id.dialog_help_close);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
                break;
            default:

                break;
        }

    }

    /**
     * Permette il salvataggio del keyword personalizzato su firebase.
     *
     * @param word parola che l'utente vuole inserire
     */
    private void saveCustomWords(String word) {

        FirebaseFirestore database = FirebaseFirestore.getInstance();
        Map<String, Object> user = new HashMap<>();
        // Class 7 matches the class addCustomWord uses locally. The document id is the word
        // itself, so sending the same word again rewrites the same document.
        user.put("class", 7);
        database.collection("custom_words").document(word).set(user);

    }

    /**
     * Salva nelle impostazioni le applicazioni o le classi selezionate nel dialog.
     */
    private void saveNewSettings() {
        // Builds the string by prepending, so items come out in reverse order: active packages a
        // then b give "a;", then "b;a;", and after trimming "b;a".
        String savingString = "";
        switch (loadLayout) {

            case R.layout.dialog_applications:

                savingString = "";

                for (Applicazione p : adapterApplication.applicazioneList) {
                    if (p.getActive()) {
                        savingString = p.getPackageName() + ";" + savingString;
                    }
                }
                // Drops the trailing ';'. The guard keeps substring from running on an empty
                // string when nothing is selected, in which case the empty string is saved as is.
                if (!savingString.equals(""))
                    savingString = savingString.substring(0, savingString.length() - 1);
                shareData.writeNewSettings("chosenApp", savingString);


                break;
            case R.layout.dialog_class:
                savingString = "";

                for (FilteringClass f : adapterClass.classList) {

                    if (f.getActive()) {
                        // Stores the class's position in predefinedClasses, not its name, and
                        // ShareData.loadClasses parses these indices back. For example, active
                        // classes at positions 0 and 2 save "2;0".
                        savingString = shareData.predefinedClasses.indexOf(f.getClassName()) + ";" + savingString;
                    }
                }

                if (!savingString.equals(""))
                    savingString = savingString.substring(0, savingString.length() - 1);

                shareData.writeNewSettings("chosenClass", savingString);

                break;
            default:

                break;
        }

    }

    /**
     * Permette di recuperare dal database le parole personalizzate inserite dall'utente.
     *
     * @return arraylist contenente tutte le parole salvate dall'utente
     */
    private ArrayList<String> loadCustomWords() {
        return dbHelper.getCustomWords();
    }

}
