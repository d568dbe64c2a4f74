/*
 * Lists apps that have stored notifications, showing each package's label, icon and counter;
 * tapping a row opens that app, deletes its notifications from the database and removes the row.
 * Package details are looked up through the PackageManager on every bind.
 */
package it.zaldetro.publicprivacy.uiutilities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.zaldetro.publicprivacy.R;
import it.zaldetro.publicprivacy.db.DBHelper;
import it.zaldetro.publicprivacy.utilities.Notifica;

import java.util.ArrayList;

public class AdapterListaNotifiche extends RecyclerView.Adapter<AdapterListaNotifiche.CViewHolder>{

    /**
     * Shared with the caller and shortened in place when a row is opened.
     */
    public ArrayList<Notifica> notificheList;
    private Activity context;
    private PackageManager pm;

    public AdapterListaNotifiche(ArrayList<Notifica> s, Activity c){
        this.notificheList = s;
        context = c;
    }

    @Override
    public int getItemCount() {
        return notificheList.size();
    }

    class CViewHolder extends RecyclerView.ViewHolder{

        TextView textNomeApp;
        TextView textNumNotifiche;
        ImageView imgApp;

        CViewHolder(View itemView) {
            super(itemView);
            textNomeApp = itemView.findViewById(R.id.text_app_name);
            textNumNotifiche = itemView.findViewById(R.id.text_num_notifiche);
            imgApp = itemView.findViewById(R.id.img_package);
        }
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifiche_row,parent,false);
        return new CViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final CViewHolder holder, final int position) {
        pm = context.getPackageManager();
        try {
            // A package that can't be found throws NameNotFoundException, and that row then gets
            // no text, icon or click listener from this bind.
            ApplicationInfo ai = pm.getApplicationInfo(notificheList.get(position).getPackageName(),0);
            holder.textNomeApp.setText(pm.getApplicationLabel(ai));
            holder.imgApp.setImageDrawable(pm.getApplicationIcon(ai));
            // The counter is turned into text first, since setText with an int would be read as a
            // resource id.
            holder.textNumNotifiche.setText(notificheList.get(position).getCounter()+"");


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent r = pm.getLaunchIntentForPackage(notificheList.get(position).getPackageName());
                    // If starting the activity throws a NullPointerException, the stored
                    // notifications and the row are kept.
                    try{
                        context.startActivity(r);
                        DBHelper dbHelper = new DBHelper(context);
                        dbHelper.removeNotifiche(notificheList.get(position).getPackageName());
                        // Removal is by index, and notifyDataSetChanged rebinds all rows so later
                        // rows pick up their new positions.
                        notificheList.remove(position);
                        notifyDataSetChanged();
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }



    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position ) {
        return position;
    }
}
