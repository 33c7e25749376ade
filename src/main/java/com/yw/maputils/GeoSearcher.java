package com.yw.maputils;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import com.yw.model.YWLatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Place search through Geocoder: names that match what the user typed, and the positions of a
 * place. Lookups run on a background thread; the listeners are called on the UI thread.
 */
public class GeoSearcher {

    public interface SuggestionListener {
        /** The names of the matching places, or null when the lookup failed. */
        void onSuggestions(List<String> datas);
    }

    public interface PoiResultListener {
        /** The matching places, each labelled with its name; empty when none was found. */
        void onPoiResult(ArrayList<YWLatLng> list);
    }

    /**
     * Geocoder returns at most this many addresses per lookup, possibly fewer.
     */
    private static final int MAX_RESULTS = 10;

    private final Activity activity;
    private final Geocoder geocoder;

    public GeoSearcher(Activity activity) {
        this.activity = activity;
        // Made with the activity, so names come in the activity's default locale.
        this.geocoder = new Geocoder(activity);
    }

    public void requestSuggestions(String query, final SuggestionListener listener) {
        search(query, new Found() {
            @Override
            public void onFound(List<Address> found) {
                // names stays null on failure, so the listener can tell a failed lookup (null)
                // from no match (empty list).
                List<String> names = null;
                if (found != null) {
                    names = new ArrayList<String>();
                    for (Address address : found)
                        names.add(name(address));
                }
                listener.onSuggestions(names);
            }
        });
    }

    public void geocode(String query, final PoiResultListener listener) {
        search(query, new Found() {
            @Override
            public void onFound(List<Address> found) {
                // This listener never receives null: a failed lookup and no match both give an
                // empty list.
                ArrayList<YWLatLng> places = new ArrayList<YWLatLng>();
                if (found != null) {
                    for (Address address : found) {
                        // getLatitude and getLongitude throw IllegalStateException when the
                        // address has no coordinates, so such addresses are skipped.
                        if (!address.hasLatitude() || !address.hasLongitude())
                            continue;
                        YWLatLng place = new YWLatLng(address.getLatitude(), address.getLongitude());
                        place.label = name(address);
                        places.add(place);
                    }
                }
                listener.onPoiResult(places);
            }
        });
    }

    private interface Found {
        void onFound(List<Address> found);
    }

    /** Runs the lookup off the UI thread and hands its result (null on failure) back on it. */
    private void search(final String query, final Found then) {
        // One thread per lookup. Overlapping lookups may answer in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                try {
                    found = geocoder.getFromLocationName(query, MAX_RESULTS);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                deliver(found, then);
            }
        }).start();
    }

    private void deliver(final List<Address> found, final Found then) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                then.onFound(found);
            }
        });
    }

    private static String name(Address address) {
        // May still be null when the address has neither a first line nor a feature name.
        String line = address.getAddressLine(0);
        return line != null ? line : address.getFeatureName();
    }
}
