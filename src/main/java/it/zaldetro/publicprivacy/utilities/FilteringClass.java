package it.zaldetro.publicprivacy.utilities;

/**
 * Classe modello dell'oggetto Category presente nel database
 */
@SuppressWarnings("unused")
public class FilteringClass {
    // stringa rappresentate la classe
    private String className;

    // variabile che indica se il controllo deve essere attivato o meno
    private Boolean active;

    /**
     * Costruttore
     * @param className nome della classe
     * @param active stato attivo della classe
     */
    public FilteringClass(String className, Boolean active) {
        // Both values are stored as passed; active is a Boolean, so it may be null.
        this.className = className;
        this.active = active;
    }

    /**
     * Getter per il nome della classe
     * @return il nome della classe
     */
    public String getClassName() {
        return className;
    }

    /**
     * "getter" per lo stato attivo della categoria
     * @return true se lo stato è attivo, falso altrimenti
     */
    public Boolean getActive() {
        return active;
    }

    /**
     * "setter" per lo stato attivo della categoria
     * @param active nuovo stato attivo della categoria
     */
    public void setActive(Boolean active) {
        // Unlike Applicazione.setActive, this takes a Boolean wrapper, so null can be stored here
        // and unboxing getActive() would then throw.
        this.active = active;
    }
}
