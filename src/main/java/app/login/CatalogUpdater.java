/*
 * Replaces the fragment's catalog adapter contents with the given list, using clear then addAll,
 * and refreshes the list. Because it touches the adapter, it must run on the UI thread after
 * onResume has created the adapter.
 */
package app.login;

import java.util.ArrayList;

public class CatalogUpdater implements Runnable {

    public final StoreFragment fragment;
    public final ArrayList items;

    public CatalogUpdater( final StoreFragment fragment, final ArrayList items ) {

        this.fragment   = fragment;
        this.items      = items;
    }


    @Override
    public void run() {

        fragment.catalogAdapter.clear();
        fragment.catalogAdapter.addAll( items );
        fragment.catalogAdapter.notifyDataSetChanged();
    }
}
