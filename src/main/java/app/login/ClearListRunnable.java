package app.login;

/**
 * Closes the "connecting" dialog, empties the catalog adapter and redraws it; notifyDataSetChanged
 * must run on the UI thread.
 */
public class ClearListRunnable implements Runnable {
    public final StoreFragment owner;

    public ClearListRunnable(StoreFragment fragment) {
        owner = fragment;
    }

    @Override
    public void run() {
        owner.dismissProgressDialog();
        owner.catalogAdapter.clear();
        owner.catalogAdapter.notifyDataSetChanged();
    }
}
