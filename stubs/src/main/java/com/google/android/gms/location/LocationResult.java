// Stand-in for the GMS location library: the locations read from the extras of the intent that delivers them.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationResult {

    private static final String EXTRA_LOCATIONS = "gms.location.locations";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    @SuppressWarnings("deprecation")
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return new LocationResult(locations != null ? locations : new ArrayList<Location>());
    }

    /** Writes locations (oldest first) into an intent, as the location service would deliver them. */
    public static Intent putLocations(Intent intent, Location... locations) {
        intent.putParcelableArrayListExtra(EXTRA_LOCATIONS, new ArrayList<>(List.of(locations)));
        return intent;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
