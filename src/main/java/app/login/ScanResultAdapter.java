/*
 * ArrayAdapter of scanned devices. Each ScanEntry supplies a name shown as text and an RSSI that
 * sets the image level of a signal icon. Row views are recycled through a holder stored as the
 * view's tag.
 */
package app.login;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocelot.ocelotapidemo.R;

public class ScanResultAdapter extends ArrayAdapter<ScanResultAdapter.ScanEntry> {
    public LayoutInflater inflater;
    public int layoutResId;

    /**
     * name is final while rssi is mutable, so an existing entry's signal can be changed in place.
     */
    public static final class ScanEntry {
        public final String name;
        public int rssi;

        public ScanEntry(String name, int rssi) {
            this.name = name;
            this.rssi = rssi;
        }
    }

    public ScanResultAdapter(Context context, int textViewResId) {
        super(context, textViewResId);
        // The id passed to the constructor doubles as the row layout inflated in getView.
        layoutResId = textViewResId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ScanResultViewHolder scanViewHolder;
        if (convertView == null) {
            view = inflater.inflate(layoutResId, null);
            scanViewHolder = new ScanResultViewHolder();
            scanViewHolder.nameView = view.findViewById(R.id.scanname);
            scanViewHolder.rssiIcon = view.findViewById(R.id.rssiindicator);
            view.setTag(scanViewHolder);
        } else {
            view = convertView;
            scanViewHolder = (ScanResultViewHolder) view.getTag();
        }

        // Set data on views and return constructed view to be used in list
        ScanEntry itemInfo = getItem(position);
        // A null item is logged, and the row keeps its previous name and icon.
        if (itemInfo != null && scanViewHolder != null) {
            scanViewHolder.nameView.setText(itemInfo.name);
            int rssi = itemInfo.rssi;
            // The icon level is the RSSI magnitude: -67 gives level 67, so a weaker signal yields
            // a higher level.
            scanViewHolder.rssiIcon.setImageLevel(Math.abs(rssi));
        } else {
            Log.d(ScanResultAdapter.class.getSimpleName(), "itemInfo is null");
        }

        return view;
    }

    public static class ScanResultViewHolder {
        //vars
        public ImageView rssiIcon = null;
        public TextView nameView = null;
    }
}
