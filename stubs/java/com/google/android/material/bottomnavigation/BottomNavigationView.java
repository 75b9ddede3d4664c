/*
 * Stand-in for com.google.android.material.bottomnavigation.BottomNavigationView: a row with one
 * clickable child per item of the menu named by app:menu (child id = item id). Selecting an item
 * (click or setSelectedItemId) asks the listener first, as material does even for the selected
 * item, and selects and checks it only if the listener returns true.
 */
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomNavigationView extends LinearLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    public final Menu mMenu;
    public OnNavigationItemSelectedListener mListener;
    public int mSelectedId;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mMenu = new PopupMenu(context, this).getMenu();
        for (int n = 0; attrs != null && n < attrs.getAttributeCount(); n++) {
            if ("menu".equals(attrs.getAttributeName(n))) {
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(n, 0), mMenu);
            }
        }
        mMenu.setGroupCheckable(0, true, true);
        // Item views are built only here; items added to getMenu() later get no child view,
        // whereas material's bar follows changes to its menu.
        for (int n = 0; n < mMenu.size(); n++) {
            final MenuItem item = mMenu.getItem(n);
            TextView child = new TextView(context);
            child.setId(item.getItemId());
            child.setText(item.getTitle());
            child.setGravity(Gravity.CENTER);
            child.setClickable(true);
            child.setOnClickListener(v -> setSelectedItemId(item.getItemId()));
            addView(child, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        if (mMenu.size() > 0) {
            select(mMenu.getItem(0));
        }
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }

    public Menu getMenu() {
        return mMenu;
    }

    public int getSelectedItemId() {
        return mSelectedId;
    }

    public void setSelectedItemId(int itemId) {
        MenuItem item = mMenu.findItem(itemId);
        if (item != null && (mListener == null || mListener.onNavigationItemSelected(item))) {
            select(item);
        }
    }

    public void select(MenuItem item) {
        mSelectedId = item.getItemId();
        item.setChecked(true);
        for (int n = 0; n < getChildCount(); n++) {
            getChildAt(n).setSelected(getChildAt(n).getId() == mSelectedId);
        }
    }
}
