/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView: a simple vertical list that makes and
 * binds one view holder per item. notifyDataSetChanged may come from any thread: the rebind is
 * posted to the main looper.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    public Adapter mAdapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        rebind();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Every item gets a fresh holder, created and bound on each rebind with nothing recycled and
     * no LayoutManager, unlike RecyclerView, which binds only visible items and reuses holders.
     */
    @SuppressWarnings("unchecked")
    public void rebind() {
        removeAllViews();
        for (int n = 0; mAdapter != null && n < mAdapter.getItemCount(); n++) {
            ViewHolder holder = mAdapter.onCreateViewHolder(this, mAdapter.getItemViewType(n));
            holder.mPosition = n;
            mAdapter.onBindViewHolder(holder, n);
            addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public RecyclerView mRecyclerView;
        public boolean mRebindPosted;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return -1;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public void notifyDataSetChanged() {
            if (mRebindPosted) {
                return;
            }
            mRebindPosted = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                mRebindPosted = false;
                if (mRecyclerView != null) {
                    mRecyclerView.rebind();
                }
            });
        }
    }

    public abstract static class ViewHolder {
        public View itemView;
        public int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public int getAdapterPosition() {
            return mPosition;
        }
    }
}
