/*
 * Lists Enlace links in a ListView, each row showing the link quality and a language image loaded
 * by Picasso. Both the super constructor's context and row inflation come from
 * PeliculaActivity.currentActivity, so that static field must hold a live activity whenever this
 * adapter is built or drawn. Found views are cached in a LinkViewHolder stored as the row's tag,
 * so reused rows skip findViewById.
 */
package live.playerlts.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import live.playerlts.PeliculaActivity;
import live.playerlts.R;
import live.playerlts.model.Enlace;

public final class LinkAdapter extends ArrayAdapter<Enlace> {
    private List<Enlace> links= new ArrayList();

    static final class LinkViewHolder {
        Enlace link;
        TextView quality;
        ImageView language;
    }

    public LinkAdapter(List<Enlace> enlaces) {
        super(PeliculaActivity.currentActivity, R.layout.enlace, enlaces);
        this.links = enlaces;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        LinkViewHolder viewHolder;
        if (convertView == null) {
            convertView = PeliculaActivity.currentActivity.getLayoutInflater().inflate(R.layout.enlace, null);
            viewHolder = new LinkViewHolder();
            viewHolder.quality = (TextView) convertView.findViewById(R.id.calidad);
            viewHolder.language = (ImageView) convertView.findViewById(R.id.lenguaje);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LinkViewHolder) convertView.getTag();
        }
        viewHolder.link = this.links.get(position);
        viewHolder.quality.setText(viewHolder.link.quality);
        // The image depends on an exact, case-sensitive match of "Latino" or "Español". Any other
        // value, including a different spelling, gets the third image, and a null language throws.
        if (viewHolder.link.language.equals("Latino")) {
            Picasso.get().load("http://puu.sh/qlf8z/d12e34aa74.png").into(viewHolder.language, null);
        } else if (viewHolder.link.language.equals("Español")) {
            Picasso.get().load("http://puu.sh/qljfQ/53fe53d544.png").into(viewHolder.language, null);
        } else {
            Picasso.get().load("http://puu.sh/qljf6/c85d0d8cf4.png").into(viewHolder.language, null);
        }
        return convertView;
    }

}
