/*
 * Shows saved lists in a RecyclerView and lets the user pick one, make it the default, or delete
 * it. A tap puts the chosen Lista on the activity's intent, sets result code 100 and finishes the
 * activity. A long press opens a dialog to set the default or delete, and the radio button sets
 * the default directly. Setting the default writes to DatabaseHelper, then marks every entry whose
 * id matches as default, clears the rest and redraws. The in-memory lists and the database are
 * kept in step by hand.
 */
package live.playerlts.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import live.playerlts.R;
import live.playerlts.db.DatabaseHelper;
import live.playerlts.model.Lista;

public final class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private List<Lista> lists;

    final class ListViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        /**
         * Set in onBindViewHolder; every listener built in the constructor reads this field at
         * click time, so it must be bound before the row can be tapped.
         */
        public Lista list;
        public RadioButton radio;
        public TextView subtitle;
        public TextView title;

        public ListViewHolder(View v) {
            super(v);
            this.title = (TextView) v.findViewById(R.id.textView1);
            this.subtitle = (TextView) v.findViewById(R.id.textView2);
            this.icon = (ImageView) v.findViewById(R.id.imageView1);
            this.radio = (RadioButton) v.findViewById(R.id.radioButton);

            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Whether or not the id is "0", the result carries "guardar" set to false and
                    // the tapped list under "lista", with result code 100.
                    if(list.id.equals("0")){
                        Intent intent = activity.getIntent();
                        intent.putExtra("guardar", false);
                        intent.putExtra("lista", list);
                        activity.setResult(100, intent);
                        activity.finish();
                    }else{
                        Intent intent = activity.getIntent();
                        intent.putExtra("guardar", false);
                        intent.putExtra("lista", list);
                        activity.setResult(100, intent);
                        activity.finish();
                    }

                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {

                    AlertDialog d = new AlertDialog.Builder(activity).setPositiveButton("Usar por defecto", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            DatabaseHelper.getInstance(activity).setPrimaryList(list.id);
                            list.isDefault = true;
                            for(Lista i : lists){
                                // Reassigns the flag on every entry so only the chosen id stays
                                // default; for example, choosing "3" among ids "0", "3" and "5"
                                // leaves only "3" checked after the redraw.
                                i.isDefault = i.id.equals(list.id);
                            }
                            notifyDataSetChanged();
                            if (list.id.equals("0")){
                                // The "0" list also records listaPrincipal as true in the "pref"
                                // shared preferences; choosing another list leaves that flag
                                // unchanged.
                                activity.getSharedPreferences("pref", Activity.MODE_PRIVATE).edit().putBoolean("listaPrincipal",true).apply();
                            }
                            Toast.makeText(activity,"Ahora : "+list.name+" es la lista predeterminada.",Toast.LENGTH_LONG).show();

                        }
                    }).setNegativeButton("Eliminar", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            SQLiteDatabase db = DatabaseHelper.getInstance(activity).database;
                            String where = "lista_id=?";
                            // The database row is deleted first; then the object is removed from
                            // lists and the whole list is redrawn.
                            db.delete("listas", where, new String[]{list.id});
                            lists.remove(list);
                            notifyDataSetChanged();
                        }
                    }).setTitle("Que deseas hacer con esta lista?").create();

                    d.show();
                    // getButton works only after show(); a protected list keeps its delete button
                    // disabled.
                    d.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!list.isProtected());
                    return true;
                }

            });


            this.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same steps as the dialog's default button.
                    DatabaseHelper.getInstance(activity).setPrimaryList(list.id);
                    list.isDefault = true;
                    for(Lista i :lists){
                        i.isDefault = i.id.equals(list.id);
                    }
                    notifyDataSetChanged();
                    if (list.id.equals("0")){
                        activity.getSharedPreferences("pref", Activity.MODE_PRIVATE).edit().putBoolean("listaPrincipal",true).apply();
                    }
                    Toast.makeText(activity,"Ahora : "+list.name+" es la lista predeterminada.",Toast.LENGTH_LONG).show();
                }
            });





        }
    }

    public ListAdapter(List<Lista> listas,Activity activity) {
        this.lists = listas;
        this.activity = activity;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lista, parent, false));
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Lista item = this.lists.get(position);
        ListViewHolder viewHolder = (ListViewHolder) holder;
        viewHolder.list = item;
        viewHolder.title.setText(item.name);
        viewHolder.subtitle.setText(item.description);
        viewHolder.icon.setImageResource(R.drawable.m3u_icon);
        // The radio state comes from isDefault on each bind, so after notifyDataSetChanged it
        // reflects the flags reset by the default handlers.
        viewHolder.radio.setChecked(item.isDefault);

    }

    public int getItemCount() {
        return this.lists.size();
    }
}
