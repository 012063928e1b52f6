/*
 * Fills a ListView with programme guide entries, each row showing the time and programme name of
 * one EpgEntry. Rows are inflated from epg_item only when the list offers no view to reuse. The
 * time text is tinted with the app-wide accent colour held in MainActivity.accentColor.
 */
package live.playerlts.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import live.playerlts.MainActivity;
import live.playerlts.R;
import live.playerlts.model.EpgEntry;

public final class EpgAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<EpgEntry> items;

    public EpgAdapter(Context context, List<EpgEntry> items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final int getCount() {
        // items must be non-null here; unlike the RecyclerView adapters, there is no null check.
        return this.items.size();
    }

    public final long getItemId(int position) {
        return position;
    }

    public final Object getItem(int position) {
        // Returns the position boxed as an Integer, not the EpgEntry.
        return Integer.valueOf(position);
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.epg_item, null);
        }
        EpgEntry entry = this.items.get(position);
        // A null entry leaves a reused view showing whatever text and colour it last had.
        if (entry != null) {
            TextView hora = (TextView) convertView.findViewById(R.id.hora);
            TextView programa = (TextView) convertView.findViewById(R.id.programa);

            hora.setText(entry.time);
            programa.setText(entry.program);

            // MainActivity.accentColor must be a string Color.parseColor accepts, such as "#RRGGBB".
            // Otherwise it throws IllegalArgumentException.
            hora.setTextColor(Color.parseColor(MainActivity.accentColor));
        }
        return convertView;
    }
}
