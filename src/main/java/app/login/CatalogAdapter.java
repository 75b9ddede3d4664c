/*
 * Binds CatalogItem objects to list rows inflated from the given layout. A ViewHolder is stored as
 * each row's tag, so recycled rows skip the findViewById lookups. Row ids are the items' own id
 * values and hasStableIds reports true, which lets a ListView's getCheckedItemIds return catalog
 * ids.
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

import app.checkout.CatalogContract.CatalogItem;

import com.ocelot.ocelotapidemo.R;

import java.util.Locale;

public class CatalogAdapter extends ArrayAdapter<CatalogItem> {

    public static class ViewHolder {

        public ImageView thumb          = null;
        public TextView nameView        = null;
        public TextView descriptionView = null;
        public TextView priceView       = null;
    }

    public LayoutInflater inflater=null;
    public int layoutRes           =0;

    public CatalogAdapter(final Context context, final int layoutRes ) {
        super( context, layoutRes );

        this.layoutRes  = layoutRes;
        this.inflater   = LayoutInflater.from( context );
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent ) {

        View rowView    = convertView;
        Object holder   = null;

        if ( null == rowView ) {

            // Inflating with a null parent means the root layout parameters of the row layout are
            // not resolved against the list.
            rowView     =
                    inflater.inflate( layoutRes, null );

            holder = new ViewHolder();
            ((ViewHolder)holder).nameView = (TextView) rowView.findViewById(R.id.itemname);
            ((ViewHolder)holder).descriptionView    = (TextView) rowView.findViewById(R.id.itemdescr);
            ((ViewHolder)holder).priceView  = (TextView) rowView.findViewById(R.id.itemprice);
            ((ViewHolder)holder).thumb  = (ImageView) rowView.findViewById(R.id.itemthumb);

            rowView.setTag( holder );
        }
        else {
            // A recycled row's holder is read back from its tag, which assumes every row came from
            // this branch of the adapter.
            holder = rowView.getTag();
        }

        CatalogItem item  = getItem( position );
        if ( null != item  && null != holder ) {

            ((ViewHolder)holder).nameView.setText( item.name );
            ((ViewHolder)holder).descriptionView.setText( item.description );
            ((ViewHolder)holder).priceView.setText( String.format(Locale.getDefault(), "%1.2f\n",item.price) );

            // The thumbnail loads only when the URL is non-empty and not the literal text "null".
            // Otherwise it is made INVISIBLE, which keeps its space so the row layout does not
            // shift.
            if ( null != item.thumbnailUrl && 0 < item.thumbnailUrl.length() &&
                    !"null".equals( item.thumbnailUrl ) ) {
                ((ViewHolder)holder).thumb.setVisibility( View.VISIBLE );
                app.imageloader.ImageLoader.get().load( item.thumbnailUrl ).into( ((ViewHolder)holder).thumb, null );
            }
            else {
                ((ViewHolder)holder).thumb.setVisibility( View.INVISIBLE );
            }
        }
        else {
            Log.d( CatalogAdapter.class.getSimpleName(), "itemInfo is null" );
        }

        return rowView;
    }


    @Override
    public long getItemId( int position ) {

        CatalogItem item  = getItem( position );
        if ( null != item ) {

            return item.id;
        }

        // Without an item, ArrayAdapter's default id is the position itself.
        return super.getItemId( position );
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }
}
