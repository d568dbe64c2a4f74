/*
 * Lists custom words with a delete button per row; pressing it removes the word from the database
 * through DBHelper and from wordList, then redraws the list.
 */
package it.zaldetro.publicprivacy.uiutilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.zaldetro.publicprivacy.R;
import it.zaldetro.publicprivacy.db.DBHelper;

import java.util.ArrayList;

public class AdapterDialogCustomword extends RecyclerView.Adapter<AdapterDialogCustomword.CViewHolder> {

    /**
     * Shared with the caller and shrunk in place when a word is deleted.
     */
    public ArrayList<String> wordList;
    private Context context;

    public AdapterDialogCustomword(Context c, ArrayList<String> a){
        this.wordList = a;
        context = c;
    }

    class CViewHolder extends RecyclerView.ViewHolder{

        TextView customwordText;
        ImageButton customwordImageButton;

        CViewHolder(View itemView) {
            super(itemView);
            customwordText = itemView.findViewById(R.id.dialog_customword_text);
            customwordImageButton = itemView.findViewById(R.id.dialog_customword_button);
        }
    }
    @Override
    public int getItemCount() {
        return wordList.size();
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.customword_row,parent,false);
        return new CViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterDialogCustomword.CViewHolder holder, final int position) {

        holder.customwordText.setText(wordList.get(position));
        holder.customwordImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new DBHelper is made on each click, using the stored context.
                DBHelper dbHelper = new DBHelper(context);
                dbHelper.removeCustomWord(wordList.get(position));
                // remove(Object) drops the first equal string, so with duplicate words the
                // earliest copy leaves the list.
                wordList.remove(wordList.get(position));
                // Redrawing every row rebinds the click listeners, so the positions they capture
                // match the shortened list.
                notifyDataSetChanged();
            }
        });

    }
}
