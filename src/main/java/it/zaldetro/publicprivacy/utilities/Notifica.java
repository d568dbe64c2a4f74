package it.zaldetro.publicprivacy.utilities;

/**
 * Classe modello dell'oggetto Notifica
 */
@SuppressWarnings("unused")
public class Notifica {
    // ID della notifica
    private String id;

    // numero di notifiche simili
    private int counter;

    // Packagename dellla notifica
    private String packageName;

    /**
     * Costruttore
     * @param id identificativo
     * @param packageName packagename
     */
    public Notifica(String id, String packageName)
    {
        this.id = id;
        this.packageName = packageName;
        // The counter starts at zero, so it counts only the similar notifications recorded through
        // increaseCounter(), not the first one.
        this.counter = 0;
    }

    /**
     * Getter per il pakage name della notifica
     * @return il package name
     */
    public String getPackageName() {return this.packageName;}

    /**
     * Getter per l'id della notifica
     * @return l'id della notifica
     */
    public String getId() {
        return this.id;
    }

    /**
     * Metodo per incrementare il counter dicendo che la notifica
     * decodificata e assegnata a questo oggetto è analoga ad una precendente
     */
    public void increaseCounter() {
        // A plain int increment: past Integer.MAX_VALUE it wraps to a negative value.
        this.counter++;
    }

    /**
     * Metodo per ritornare il counter
     * @return il valore del counter
     */
    public int getCounter() {
        return this.counter;
    }
}
