/*
 * Stand-in for androidx.preference.PreferenceFragmentCompat. setPreferencesFromResource reads the
 * preference XML (PreferenceScreen, PreferenceCategory and Preference tags; android:key, title,
 * summary, plain or @string) and shows the screen whose key is the root key in a ListView built in
 * code, one row per preference; a row click calls the preference's listener. onCreate calls
 * onCreatePreferences(Bundle, null).
 */
package androidx.preference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class PreferenceFragmentCompat extends Fragment {

    public static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public PreferenceManager mPreferenceManager = new PreferenceManager();
    public ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always passes a null root key, unlike androidx, which reads it from the fragment
        // arguments under ARG_PREFERENCE_ROOT.
        onCreatePreferences(savedInstanceState, null);
    }

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        PreferenceScreen root = inflate(preferencesResId);
        Preference chosen = rootKey == null ? root : root.findPreference(rootKey);
        if (!(chosen instanceof PreferenceScreen)) {
            throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
        }
        setPreferenceScreen((PreferenceScreen) chosen);
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        mPreferenceManager.mPreferenceScreen = screen;
        bind();
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager.findPreference(key);
    }

    public PreferenceScreen inflate(int preferencesResId) {
        PreferenceScreen root = new PreferenceScreen();
        ArrayDeque<Preference> open = new ArrayDeque<>();
        XmlResourceParser parser = getResources().getXml(preferencesResId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.END_TAG) {
                    open.pop();
                } else if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // The class is picked only from the tag's suffix, so custom preference types
                    // become a plain Preference, whereas androidx inflates the class the tag
                    // names.
                    Preference preference = open.isEmpty() ? root
                            : name.endsWith("PreferenceScreen") ? new PreferenceScreen()
                            : name.endsWith("PreferenceCategory") ? new PreferenceGroup()
                            : new Preference();
                    CharSequence key = text(parser, "key");
                    preference.mKey = key == null ? null : key.toString();
                    preference.mTitle = text(parser, "title");
                    preference.mSummary = text(parser, "summary");
                    if (!open.isEmpty() && open.peek() instanceof PreferenceGroup) {
                        ((PreferenceGroup) open.peek()).addPreference(preference);
                    }
                    open.push(preference);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read preferences", e);
        } finally {
            parser.close();
        }
        return root;
    }

    public CharSequence text(XmlResourceParser parser, String attribute) {
        int resId = parser.getAttributeResourceValue(ANDROID_NS, attribute, 0);
        return resId != 0 ? getResources().getText(resId) : parser.getAttributeValue(ANDROID_NS, attribute);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ListView stands where androidx builds a RecyclerView from its layout.
        mList = new ListView(getContext());
        bind();
        return mList;
    }

    /** Shows the current screen's preferences in the list, categories followed by their items. */
    public void bind() {
        if (mList == null || getContext() == null) {
            return;
        }
        final ArrayList<Preference> rows = new ArrayList<>();
        if (mPreferenceManager.mPreferenceScreen != null) {
            addRows(mPreferenceManager.mPreferenceScreen, rows);
        }
        mList.setAdapter(new ArrayAdapter<Preference>(getContext(), android.R.layout.simple_list_item_2,
                android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(rows.get(position).getTitle());
                ((TextView) row.findViewById(android.R.id.text2)).setText(rows.get(position).getSummary());
                return row;
            }
        });
        // Category and nested-screen rows get the same click handling as items, whereas androidx
        // makes categories non-selectable and opens a nested screen through onNavigateToScreen.
        mList.setOnItemClickListener((parent, view, position, id) -> rows.get(position).performClick());
    }

    public void addRows(PreferenceGroup group, ArrayList<Preference> rows) {
        for (int n = 0; n < group.getPreferenceCount(); n++) {
            Preference preference = group.getPreference(n);
            rows.add(preference);
            if (preference instanceof PreferenceGroup && !(preference instanceof PreferenceScreen)) {
                addRows((PreferenceGroup) preference, rows);
            }
        }
    }
}
