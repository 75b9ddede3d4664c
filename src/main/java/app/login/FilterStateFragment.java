/*
 * Retained fragment holding scan-related state: a FilterSettings plus a serial number, a product
 * id and several flags. Its getters and setters read and write the held FilterSettings in place.
 */
package app.login;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class FilterStateFragment extends Fragment {
    public boolean restored = false;
    public String serialNumber = null;
    public String productId = null;
    public boolean featuresChanged = false;
    public boolean demoMode = true;
    public FilterSettings filterSettings = new FilterSettings();

    //lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the retain flag directly and registers with the fragment manager when attached.
        // When not attached, it records that the retain flag changed.
        this.mRetainInstance = true;

        if (null != this.mFragmentManager) {
            this.mFragmentManager.addRetainedFragment(this);
        } else {
            this.mRetainInstanceChangedWhileDetached = true;
        }
    }

    public String getName() {
        return this.filterSettings.name;
    }

    public int getRssi() {
        return this.filterSettings.rssi;
    }

    public void setName(String name) {
        this.filterSettings.name = name;
    }

    public void setService(String service) {
        this.filterSettings.serviceUuid = service;
    }

    public void setRssi(int rssi) {
        this.filterSettings.rssi = rssi;
    }
}
