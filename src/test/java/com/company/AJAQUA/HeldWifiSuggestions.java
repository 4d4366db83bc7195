package com.company.AJAQUA;

import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Host gap of Robolectric: the network suggestions the phone holds for the app. As Android does,
 * a removal that names one suggestion it does not hold removes none.
 */
@Implements(WifiManager.class)
public class HeldWifiSuggestions extends ShadowWifiManager {

    private final List<WifiNetworkSuggestion> held = new ArrayList<>();

    @Implementation
    protected int addNetworkSuggestions(List<WifiNetworkSuggestion> suggestions) {
        held.addAll(suggestions);
        return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
    }

    @Implementation
    protected List<WifiNetworkSuggestion> getNetworkSuggestions() {
        return new ArrayList<>(held);
    }

    @Implementation
    protected int removeNetworkSuggestions(List<WifiNetworkSuggestion> suggestions) {
        if (!held.containsAll(suggestions)) return WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID;
        held.removeAll(suggestions);
        return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
    }
}
