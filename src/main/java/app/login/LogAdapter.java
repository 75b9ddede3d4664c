/*
 * ArrayAdapter of log strings that shows each one in a single TextView. It reuses recycled rows
 * through a holder stored as the view's tag.
 */
package app.login;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ocelot.ocelotapidemo.R;

public class LogAdapter extends ArrayAdapter<String> {
    public LayoutInflater inflater;
    public int layoutResId;

    public LogAdapter(Context context, int textViewResId) {
        super(context, textViewResId);
        // The id passed to the constructor doubles as the row layout inflated in getView.
        layoutResId = textViewResId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LogViewHolder logHolder;
        // A fresh row stores its holder as a tag, so a recycled convertView can skip findViewById.
        if (convertView == null) {
            view = inflater.inflate(layoutResId, null);
            logHolder = new LogViewHolder();
            logHolder.description = view.findViewById(R.id.logdescription);
            view.setTag(logHolder);
        } else {
            view = convertView;
            logHolder = (LogViewHolder) view.getTag();
        }

        // Set data on views and return constructed view to be used in list
        String itemInfo = getItem(position);
        // A null item is logged, and the row keeps its previous text.
        if (itemInfo != null && logHolder != null) {
            logHolder.description.setText(itemInfo);
        } else {
            Log.d(LogAdapter.class.getSimpleName(), "itemInfo is null");
        }

        return view;
    }

    public static class LogViewHolder {
        //vars
        public TextView description = null;
    }
}
