/*
 * While updates are running, each new location is written as text to four decimals into every grid
 * cell of type 3, and the table view is asked to lay out again. start registers for updates from
 * every provider enabled at that moment; stop removes them only if start has run and set the
 * manager.
 */
package board;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.Util;

/**
 * Writes the current location as "latitude, longitude" into the GPS cells of the board.
 */
public class BoardTracker extends Tracker implements LocationListener {
    public final Context context;
    public final BoardActivity activity;
    public LocationManager manager = null;

    public BoardTracker(Context context, BoardActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void start() {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                // Updates come at most every 5000 ms with no minimum distance. Providers enabled
                // after start are not added.
                manager.requestLocationUpdates(provider, 5000, 0, this);
            }
        } catch (SecurityException ex) {
            // 위치 권한이 없으면 GPS 셀을 갱신하지 않음
        }
    }

    @Override
    public void stop() {
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Util.TableLayout table = activity.tableView.grid;
        // There is nothing to fill in until the table view has a grid.
        if (table == null) {
            return;
        }
        // For example, latitude 37.56651 and longitude 126.97801 become "37.5665, 126.9780",
        // written the same way into each GPS cell.
        String gpsText = String.format("%.4f, %.4f", location.getLatitude(), location.getLongitude());
        for (Util.LayoutCell cell : table.cells) {
            if (cell.value.type == 3) {
                cell.value.text = gpsText;
            }
        }
        activity.tableView.requestLayout();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
