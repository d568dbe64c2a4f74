/*
 * Stores a word dictionary and a log of notification messages in a local SQLite database. The
 * DIZIONARIO table maps each lowercase word to a class number, and getTextClass counts how many
 * words of a text fall in each of seven classes; words the user adds are stored with class 7. The
 * NOTIFICA table keeps messages per package with an ACTIVE flag. salvaNotifica stores them,
 * removeNotifiche deactivates a package's rows, and getNotifiche and isTestoActive read only
 * active rows. salvaNotifica and isTestoActive normalise text with the same steps, so a stored
 * message and a later query compare equal.
 */
package it.zaldetro.publicprivacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.zaldetro.publicprivacy.utilities.Notifica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "DIZIONARIO";
    /**
     * Changing this number makes onUpgrade drop and recreate both tables on existing installs, so
     * all stored words and notifications are lost.
     */
    private static final int DATABASE_VERSION = 4;
    private Context context;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // PAROLA is the primary key, so each word has one class and a second insert of the same
        // word fails; addCustomWord and populateDB depend on this.
        sqLiteDatabase.execSQL("CREATE TABLE " + DATABASE_NAME + " (PAROLA TEXT PRIMARY KEY" + ",CLASSE INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE NOTIFICA (ID TEXT PRIMARY KEY,MESSAGE TEXT,ACTIVE INTEGER,PACKAGE TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS NOTIFICA");
        onCreate(sqLiteDatabase);
    }

    /**
     * Counts, for every class, how many words of the text are found in the dictionary.
     *
     * @param text, is the string that would be analyzed
     */
    public int[] getTextClass(String text) {

        // Newlines separate words like spaces, so "ciao,\nmondo" gives "ciao" and "mondo".
        text = text.replaceAll("[.,!?\\-_;#@:=\"/(){}&%$£€*']", "");
        text = text.replaceAll("\n", " ");
        String[] words = text.toLowerCase().split(" ");

        Cursor dbCursor;
        // One counter per class: a word with CLASSE c adds to textClass[c - 1], so a user word of
        // class 7 counts in textClass[6].
        int[] textClass = new int[7];

        for (String parola : words) {
            SQLiteDatabase db = getReadableDatabase();
            dbCursor = db.rawQuery("SELECT CLASSE FROM " + DATABASE_NAME + " WHERE PAROLA=?", new String[]{parola});
            // Words not in the dictionary leave every counter unchanged. For example, "ciao mondo"
            // with only "mondo" stored as class 2 gives {0,1,0,0,0,0,0}.
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                int classe = dbCursor.getInt(dbCursor.getColumnIndex("CLASSE"));
                textClass[classe - 1] += 1; //sposto di 1 perchè da 0 a 6 texttClass
            }
            dbCursor.close();
        }

        return textClass;
    }

    /**
     * Strips the same punctuation as getTextClass, removes newlines outright (joining the lines
     * rather than spacing them) and lowercases before storing, with ACTIVE starting at 1.
     */
    public void salvaNotifica(String id, String packageName, String message) {

        SQLiteDatabase writeDb = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("ID", id);
        values.put("PACKAGE", packageName);
        values.put("ACTIVE", 1);
        message = message.replaceAll("[.,!?\\-_;#@:=\"/(){}&%$£€*']", "");
        message = message.replaceAll("\n", "");
        message = message.replaceAll("'", "");
        message = message.toLowerCase();

        values.put("MESSAGE", message);

        // insert returns -1 instead of throwing when the ID already exists, so a repeated ID keeps
        // the first row unchanged.
        writeDb.insert("NOTIFICA", null, values);
        writeDb.close();

    }

    /**
     * Marks every row of the package inactive instead of deleting it, so the rows stay but
     * getNotifiche and isTestoActive no longer see them.
     */
    public void removeNotifiche(String packageName) {

        SQLiteDatabase writeDb = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("ACTIVE", 0);

        writeDb.update("NOTIFICA", values, "PACKAGE=?", new String[]{packageName});
        writeDb.close();

    }

    /**
     * Groups active notifications by package. The first row of a package creates a Notifica with
     * that row's ID, and each later row only bumps its counter. The list keeps the order in which
     * packages first appear: rows A, B, A give [A with 2, B with 1].
     */
    public ArrayList<Notifica> getNotifiche() {

        ArrayList<Notifica> notificaArrayList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor mCursor = db.rawQuery("SELECT * FROM NOTIFICA WHERE ACTIVE = '1'", null);
        HashMap<String, Notifica> hashMap = new HashMap<>();
        Notifica n;

        if (mCursor.moveToFirst()) {
            do {
                String id = mCursor.getString(mCursor.getColumnIndex("ID"));
                String packageName = mCursor.getString(mCursor.getColumnIndex("PACKAGE"));

                // An unseen package makes hashMap.get return null, so increaseCounter throws
                // NullPointerException and the catch branch creates and registers the entry.
                try {
                    Notifica temp = hashMap.get(packageName);
                    temp.increaseCounter();
                } catch (NullPointerException ex) {
                    n = new Notifica(id, packageName);
                    n.increaseCounter();
                    hashMap.put(packageName, n);
                    notificaArrayList.add(n);
                }


            } while (mCursor.moveToNext());
        }

        mCursor.close();
        db.close();

        return notificaArrayList;
    }

    /**
     * Returns the words stored with class 7, which are the ones addCustomWord inserts.
     */
    public ArrayList<String> getCustomWords() {

        ArrayList<String> temp = new ArrayList<>();
        String message;

        SQLiteDatabase mDB = getReadableDatabase();
        Cursor mCursor = mDB.rawQuery("SELECT PAROLA" + " FROM " + DATABASE_NAME + " WHERE CLASSE = " + "'7'", null);

        if (mCursor.moveToFirst()) {
            do {
                message = mCursor.getString(mCursor.getColumnIndex("PAROLA"));
                temp.add(message);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return temp;
    }

    /**
     * Matches on PAROLA alone, whatever its class, and returns true when at least one row was
     * deleted.
     */
    public boolean removeCustomWord(String word) {
        SQLiteDatabase mDB = getWritableDatabase();
        int number = mDB.delete(DATABASE_NAME, "PAROLA=?", new String[]{word});
        return number > 0;
    }

    /**
     * Returns the new row id, or -1 when the word already exists because PAROLA is the primary
     * key; CustomDialog checks for -1 to avoid listing a word twice.
     */
    public long addCustomWord(String word) {

        SQLiteDatabase myDB = getWritableDatabase();
        ContentValues content = new ContentValues();

        content.put("PAROLA", word);
        content.put("CLASSE", "7");

        return myDB.insert(DATABASE_NAME, null, content);

    }

    /**
     * Replaces the whole dictionary with the map's entries inside one transaction, committed by
     * setTransactionSuccessful and endTransaction. The initial DELETE also removes class 7 words
     * unless the map contains them again.
     */
    public void populateDB(Map<String, Integer> mapForLearning) {

        Log.e("LANCIATO", "POPULATE DB");

        SQLiteDatabase mDb = getWritableDatabase();

        mDb.beginTransaction();
        try {
            mDb.execSQL("DELETE FROM " + DATABASE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (Map.Entry<String, Integer> m : mapForLearning.entrySet()) {

            try {
                mDb.execSQL("INSERT INTO " + DATABASE_NAME + "(PAROLA,CLASSE) " + "VALUES(?,?)", new Object[]{m.getKey(), String.valueOf(m.getValue())});
            } catch (SQLiteConstraintException ex) {
                Log.e(m.getKey(), "già presente");
            }
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();

    }

    /**
     * Normalises s with exactly the steps salvaNotifica uses, then returns true only if an active
     * row holds that exact message.
     */
    public boolean isTestoActive(String s) {

        s = s.replaceAll("[.,!?\\-_;#@:=\"/(){}&%$£€*']", "");
        s = s.replaceAll("\n", "");
        s = s.replaceAll("'", "");
        s = s.toLowerCase();

        SQLiteDatabase mDB = getReadableDatabase();
        String query = "SELECT * FROM NOTIFICA WHERE ACTIVE='1' AND MESSAGE = ?";
        Cursor mCursor = mDB.rawQuery(query, new String[]{s});
        boolean risultato = mCursor.moveToFirst();
        mCursor.close();

        return risultato;
    }

}
