/*
 * Shows Applicazione items as rows of icon, name and switch, and writes each switch change
 * straight into the matching item, so the caller reads the choices back from the public
 * applicazioneList.
 */
package it.zaldetro.publicprivacy.uiutilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.zaldetro.publicprivacy.R;
import it.zaldetro.publicprivacy.utilities.Applicazione;

import java.util.ArrayList;

public class AdapterDialogApplication extends RecyclerView.Adapter<AdapterDialogApplication.CViewHolder> {

    /**
     * Shared with the caller; the adapter changes the items' active flag but never adds or removes
     * items.
     */
    public ArrayList<Applicazione> applicazioneList;
    private Context context;

    public AdapterDialogApplication(Context c, ArrayList<Applicazione> a){
        this.applicazioneList = a;
        context = c;
    }

    class CViewHolder extends RecyclerView.ViewHolder{

        ImageView imgApp;
        TextView textNomeApp;
        Switch switchButton;

        /**
         * Looks up the row views once, so binding doesn't search the layout again.
         */
        CViewHolder(View itemView) {
            super(itemView);
            imgApp = itemView.findViewById(R.id.dialog_application_image);
            textNomeApp = itemView.findViewById(R.id.application_name);
            switchButton = itemView.findViewById(R.id.application_switch);
        }
    }
    @Override
    public int getItemCount() {
        return applicazioneList.size();
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.applicazione_row,parent,false);
        return new CViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterDialogApplication.CViewHolder holder, final int position) {

        holder.textNomeApp.setText(applicazioneList.get(position).getName());
        holder.imgApp.setImageDrawable(applicazioneList.get(position).getImage());
        // il listener della riga riciclata non deve modificare l'elemento precedente
        holder.switchButton.setOnCheckedChangeListener(null);
        // The switch is set from the item's stored state on every bind, so a recycled row never
        // shows the previous item's setting.
        holder.switchButton.setChecked(applicazioneList.get(position).getActive());
        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the position captured at bind time to find the item to update.
                applicazioneList.get(position).setActive(isChecked);
            }
        });

    }
}
