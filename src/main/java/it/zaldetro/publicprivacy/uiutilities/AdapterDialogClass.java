/*
 * Lists FilteringClass items as rows of name and switch, and writes each switch change straight
 * into the matching item in the public classList for the caller to read back.
 */
package it.zaldetro.publicprivacy.uiutilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.zaldetro.publicprivacy.R;
import it.zaldetro.publicprivacy.utilities.FilteringClass;

import java.util.ArrayList;

public class AdapterDialogClass extends RecyclerView.Adapter<AdapterDialogClass.CViewHolder> {

    /**
     * Shared with the caller; only the items' active flags are changed here.
     */
    public ArrayList<FilteringClass> classList;
    private Context context;

    public AdapterDialogClass(Context c, ArrayList<FilteringClass> a){
        this.classList = a;
        context = c;
    }

    class CViewHolder extends RecyclerView.ViewHolder{

        TextView textClass;
        Switch switchButton;

        /**
         * Looks up the row views once, so binding doesn't search the layout again.
         */
        CViewHolder(View itemView) {
            super(itemView);
            textClass = itemView.findViewById(R.id.filteringclass_name);
            switchButton = itemView.findViewById(R.id.filteringclass_switch);
        }
    }
    @Override
    public int getItemCount() {
        return classList.size();
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filteringclass_row,parent,false);
        return new CViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterDialogClass.CViewHolder holder, final int position) {

        holder.textClass.setText(classList.get(position).getClassName());
        // il listener della riga riciclata non deve modificare l'elemento precedente
        holder.switchButton.setOnCheckedChangeListener(null);
        // The switch is set from the stored state before the new listener is attached, so this
        // call changes no item.
        holder.switchButton.setChecked(classList.get(position).getActive());
        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // position is the one captured when the row was bound.
                classList.get(position).setActive(isChecked);
            }
        });

    }
}
