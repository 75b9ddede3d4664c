/*
 * Bottom sheet for editing the scan filter: a name, whether one fixed service UUID is required,
 * and an RSSI value, plus a switch for remembering them. onCreateView fills the views from
 * filterSettings when one was set, and wires the clear button, the RSSI slider and the confirm
 * button. Confirm reads the views back through rootView and writes or removes the remembered keys
 * in FilterStore's preferences. It then pushes the settings into the retained FilterStateFragment,
 * the ProvisionView's filterSettings and its filter chips. filterSettings and filterStore may be
 * set before creation; listener, if set, must be a ProvisionView.
 */
package app.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.ChipGroup;
import com.ocelot.ocelotapidemo.R;

public class FilterFragment extends BottomSheetDialogFragment {
    /**
     * Assigned only at the end of onCreateView. The slider and confirm listeners read views
     * through it, so they work only once creation has finished.
     */
    public View rootView = null;
    public FilterSettings filterSettings = null;
    public FilterListener listener = null;
    public FilterStore filterStore = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_obvious_filter, null);
        if (null == view) {
            return null;
        }

        // A store set on the fragment beforehand is kept. Otherwise the FilterStore singleton is
        // fetched through the application context of e(), when e() is non-null.
        if (this.filterStore == null && null != e()) {
            this.filterStore = FilterStore.getInstance(e().getApplicationContext());
        }

        // keep the keyboard from resizing the dialog
        e().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ImageButton deletebutton = view.findViewById(R.id.filternameclear);
        if (null != deletebutton) {
            deletebutton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // Empties the name field. On confirm, an empty field is saved as an empty
                    // name.
                    TextView textView = view.findViewById(R.id.filtername);
                    if (null != textView) {
                        textView.setText("");
                    }
                }
            });
        }

        // With no settings supplied, the views keep their layout defaults and the RSSI label is
        // not set here.
        if (null != this.filterSettings) {
            String name = this.filterSettings.name;
            EditText etNameFilter = view.findViewById(R.id.filtername);
            if (null != etNameFilter) {
                etNameFilter.setText(name);
            }

            Switch swService = view.findViewById(R.id.switchthingy);
            if (null != swService) {
                // The switch is on only when the stored service equals this one UUID; null or any
                // other value leaves it off.
                swService.setChecked("EF680100-9B35-4933-9B10-52FFA9740042".equals(this.filterSettings.serviceUuid));
            }

            Switch swRememberFilter = view.findViewById(R.id.switchrememberfilter);
            if (null != swRememberFilter) {
                if (null != this.filterStore) {
                    // Shows whether filters are currently remembered, since loadFilter returns
                    // non-null only when rememberFilters is true.
                    swRememberFilter.setChecked(null != this.filterStore.loadFilter());
                }
            }

            SeekBar sliderRSSI = view.findViewById(R.id.rssiseekbar);
            int rssi = this.filterSettings.rssi;
            if (null != sliderRSSI){
                // the slider runs from 0 to 100 for -100 dBm to 0 dBm
                sliderRSSI.setProgress(rssi + 100);
                // The listener is attached after setProgress, so only later moves reach it, and
                // the label is written directly below from rssi. Example: dragging to progress 45
                // shows -55 dBm.
                sliderRSSI.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        TextView dbmLabel = rootView.findViewById(R.id.dbmlabel);
                        if (null != dbmLabel) {
                            dbmLabel.setText(String.valueOf(progress - 100) + " dBm");
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
            
            TextView dbmLabel = view.findViewById(R.id.dbmlabel);
            if (null != dbmLabel) {
                dbmLabel.setText(String.valueOf(rssi) + " dBm");
            }

        }

        Button okButton = view.findViewById(R.id.confirmButton);
        if (null != okButton) {
            okButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // Views are looked up through rootView at click time, by which point it holds
                    // this sheet's view.
                    EditText etNameFilter = rootView.findViewById(R.id.filtername);
                    Switch swService = rootView.findViewById(R.id.switchthingy);
                    SeekBar sliderRSSI = rootView.findViewById(R.id.rssiseekbar);
                    Switch swRememberFilter = rootView.findViewById(R.id.switchrememberfilter);

                    // Without supplied settings a fresh FilterSettings is used, so any view
                    // missing from the layout leaves that field at its default.
                    if (null == filterSettings) {
                        filterSettings = new FilterSettings();
                    }
                    if (null != etNameFilter) {
                        // Saved trimmed and lowercased: "  Kitchen Sensor " becomes "kitchen
                        // sensor".
                        filterSettings.name = etNameFilter.getText().toString().trim().toLowerCase();
                        Log.d(FilterFragment.class.getSimpleName(), "----------- Name Filter set to " + etNameFilter.getText().toString().trim().toLowerCase() + " -----------");
                    }
                    if (null != swService) {
                        // Off stores null rather than the default UUID.
                        filterSettings.serviceUuid = swService.isChecked() ? "EF680100-9B35-4933-9B10-52FFA9740042" : null;
                    }
                    if (null != sliderRSSI) {
                        // Inverse of the mapping used at load: progress 30 becomes -70.
                        filterSettings.rssi = sliderRSSI.getProgress() - 100;
                    }
                    // Runs only when a store exists. These four keys are the ones
                    // FilterStore.loadFilter reads, and apply writes them asynchronously. Turning
                    // remember off deletes them, so the next loadFilter returns null.
                    if (null != swRememberFilter && null != filterStore) {
                        if (swRememberFilter.isChecked()) {
                            SharedPreferences prefs = filterStore.prefs;
                            if (null != prefs && null != filterSettings) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("rememberFilters", true);
                                editor.putString("nameFilter", filterSettings.name);
                                editor.putString("serviceFilter", filterSettings.serviceUuid);
                                editor.putInt("rssiFilter", filterSettings.rssi);
                                editor.apply();
                            }
                        }
                        else {
                            SharedPreferences prefs = filterStore.prefs;
                            if (null != prefs) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("rememberFilters");
                                editor.remove("nameFilter");
                                editor.remove("serviceFilter");
                                editor.remove("rssiFilter");
                                editor.apply();
                            }
                        }
                    }

                    // The listener is cast to ProvisionView. Its fragment manager is searched for
                    // the fragment tagged STATE_FRAG, which receives the same name, service and
                    // RSSI.
                    if (null != listener) {
                        FilterSettings settings = filterSettings;
                        ProvisionView provisionView = (ProvisionView) listener;
                        Fragment fragment = provisionView.mFragmentManager.findFragmentByTag("STATE_FRAG");
                        if (fragment != null && fragment instanceof FilterStateFragment && settings != null) {
                            FilterStateFragment stateFragment = (FilterStateFragment) fragment;
                            stateFragment.setName(settings.name);
                            stateFragment.setService(settings.serviceUuid);
                            stateFragment.setRssi(settings.rssi);
                        }
                        // ProvisionView now holds this same FilterSettings object, not a copy. Its
                        // chip group is emptied and rebuilt so no stale chips remain.
                        if (settings != null) {
                            provisionView.filterSettings = settings;
                        }
                        View provisionRoot = provisionView.rootView;
                        if (provisionRoot != null) {
                            ChipGroup chipGroup = provisionRoot.findViewById(R.id.filterChipGroup);
                            if (chipGroup != null) {
                                chipGroup.removeAllViews();
                                provisionView.addFilterChips(chipGroup);
                            }
                        }
                    }

                    dismissInternal(false, false);
                }
            });
        }

        rootView = view;

        return rootView;
    }
}
