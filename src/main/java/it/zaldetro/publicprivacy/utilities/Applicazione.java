package it.zaldetro.publicprivacy.utilities;

import android.graphics.drawable.Drawable;

/**
 * Classe modello dell'oggetto App presente nel database
 */
@SuppressWarnings("unused")
public class Applicazione {
    // variabile contenente il nome dell'applicazione
    private String appName;

    // variabile contenente l'immagine associata all'applicazione
    private Drawable imageDrawable;

    // variabile che indica se il controllo deve essere attivato o meno
    private Boolean active;

    // Package name
    private String packageName;

    /**
     * Costruttore
     * @param appName nome dell'applicazione
     * @param imageDrawable immagine dell'applicazione
     * @param active stato attivo dell'applicazione
     * @param packageName package name dell'app
     */
    public Applicazione(String appName, Drawable imageDrawable, Boolean active, String packageName) {
        // The constructor stores each argument as given, with no null checks, so any getter can
        // return null.
        this.appName = appName;
        this.imageDrawable = imageDrawable;
        this.active = active;
        this.packageName = packageName;
    }

    /**
     * Metodo per ritornare il nome dell'app
     * @return il nome dell'applicazione
     */
    public String getName() {
        return appName;
    }

    /**
     * Metodo per ritornare l'immmagine dell'app
     * @return l'immagine collegata all'app
     */
    public Drawable getImage() {
        return imageDrawable;
    }

    /**
     * "getter" per lo stato attivo dell'app
     * @return true se lo stato è attivo, falso altrimenti
     */
    public Boolean getActive() {
        // Returns the Boolean wrapper, which is null if the constructor got null; unboxing that
        // into a boolean throws NullPointerException.
        return active;
    }

    /**
     * "setter" per lo stato attivo dell'app
     * @param active nuovo stato attivo dell'app
     */
    public void setActive(boolean active) {
        // Takes a primitive, so after any call to setActive the stored state can no longer be
        // null.
        this.active = active;
    }

    /**
     * Getter per il pakage name dell'app
     * @return il package name
     */
    public String getPackageName() {
        return packageName;
    }
}
