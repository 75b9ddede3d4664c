/*
 * Serves as the catalog list's item click handler; it ignores the fragment passed in and does
 * nothing on a click.
 */
package app.login;

import android.view.View;
import android.widget.AdapterView;

public class CatalogItemClickListener implements AdapterView.OnItemClickListener {

    public CatalogItemClickListener( final StoreFragment fragment ) {}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {}
}
