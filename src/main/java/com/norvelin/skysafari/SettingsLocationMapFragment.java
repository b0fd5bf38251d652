/*
 * Keeps one picked point in gridView's latitude and longitude, in degrees, and mirrors it into the
 * two text fields. onCreateView seeds the point from the chart's current location. Touches on the
 * grid rewrite both the point and the fields, while typed values stay only in the fields. onClick
 * parses the fields, not the grid, so the text is what counts. It rejects values out of range,
 * builds a UserLocation, hands it to the listener or applies it to the chart, and closes the
 * screen.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * Picks a location by latitude and longitude in degrees (north and east positive), either typed
 * or tapped on a plain latitude/longitude grid. With a locationPickedListener the location is
 * handed to it; otherwise it becomes the chart's location. Elevation and time zone stay as the
 * chart has them.
 */
public class SettingsLocationMapFragment extends CustomTitleFragment implements View.OnClickListener
{
    /**
     * Set by the caller when the pick should only be reported; left null, onClick changes the
     * chart.
     */
    LocationPickedListener locationPickedListener;

    private EditText latitudeText;
    private EditText longitudeText;
    private Button useLocationBtn;
    private GridView gridView;

    /**
     * An equirectangular grid, 30 degrees between lines, with a cross at the picked point. A tap
     * or drag moves the point.
     */
    private class GridView extends View
    {
        double latitude, longitude;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GridView(Context context)
        {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            float w = getWidth(), h = getHeight();
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(1);
            // Longitudes -180, -150 … 180 give 13 meridians, the first and last on the view's left
            // and right edges.
            for (int lon = -180; lon <= 180; lon += 30)
                canvas.drawLine(xFor(lon), 0, xFor(lon), h, paint);
            // Seven parallels from -90 to 90; yFor puts +90 at the top.
            for (int lat = -90; lat <= 90; lat += 30)
                canvas.drawLine(0, yFor(lat), w, yFor(lat), paint);

            paint.setColor(Color.RED);
            paint.setStrokeWidth(3);
            float x = xFor(longitude), y = yFor(latitude);
            // A 40-pixel cross centred on the picked point.
            canvas.drawLine(x - 20, y, x + 20, y, paint);
            canvas.drawLine(x, y - 20, x, y + 20, paint);
        }

        private float xFor(double lon)
        {
            // Maps -180..180 linearly onto 0..width; for example longitude 0 on a 720-pixel view
            // gives x 360.
            return (float) ((lon + 180.0) / 360.0 * getWidth());
        }

        private float yFor(double lat)
        {
            // Flipped so north is up: latitude 45 on a 360-pixel view gives (90 - 45) / 180 * 360
            // = 90.
            return (float) ((90.0 - lat) / 180.0 * getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Before layout the size is zero and the divisions below would give infinities or NaN,
            // so the touch is refused.
            if (getWidth() == 0 || getHeight() == 0)
                return false;
            // Inverse of xFor and yFor, clamped because a drag can leave the view; for example x
            // beyond the width would give more than 180.
            longitude = Math.max(-180.0, Math.min(180.0, event.getX() / getWidth() * 360.0 - 180.0));
            latitude = Math.max(-90.0, Math.min(90.0, 90.0 - event.getY() / getHeight() * 180.0));
            showFields();
            invalidate();
            // Returning true keeps the later move events of a drag coming to this view.
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.settings_location_map, container, false);
        installCustomTitle(getString(R.string.locationMap_title));

        latitudeText = (EditText) mainView.findViewById(R.id.locationMap_latitudeText);
        longitudeText = (EditText) mainView.findViewById(R.id.locationMap_longitudeText);
        useLocationBtn = (Button) mainView.findViewById(R.id.locationMap_useLocationBtn);
        useLocationBtn.setOnClickListener(this);

        gridView = new GridView(getActivity());
        // The chart holds its location in radians; the grid works in degrees.
        gridView.latitude = AstroLib.RAD_TO_DEG(SkyChart.getLatitude());
        gridView.longitude = AstroLib.RAD_TO_DEG(SkyChart.getLongitude());
        ((FrameLayout) mainView.findViewById(R.id.locationMap_gridHolder)).addView(gridView);
        showFields();

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    private void showFields()
    {
        // Locale.US keeps a dot as the decimal point, so Double.parseDouble in onClick reads the
        // text back whatever the device locale.
        latitudeText.setText(String.format(Locale.US, "%.4f", gridView.latitude));
        longitudeText.setText(String.format(Locale.US, "%.4f", gridView.longitude));
    }

    @Override
    public void onClick(View v)
    {
        if (v != useLocationBtn)
            return;

        double latitude, longitude;
        try
        {
            latitude = Double.parseDouble(latitudeText.getText().toString().trim());
            longitude = Double.parseDouble(longitudeText.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            // If either field fails to parse, both become NaN, which the range test below rejects.
            latitude = longitude = Double.NaN;
        }
        // The negated form also rejects NaN, since every comparison with NaN is false; values such
        // as 90.5 or -181 fail as well.
        if (!(Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0))
        {
            Utility.showAlert(getActivity(), getString(R.string.locationMap_invalidMsg), null);
            return;
        }

        UserLocation location = new UserLocation();
        // The name is formatted from the parsed numbers, so it shows the values actually used.
        location.locationName = String.format(getString(R.string.locationMap_locationName), latitude, longitude);
        location.latitude = latitude;
        location.longitude = longitude;
        location.altitude = SkyChart.getElevation();
        // The chart keeps its zone in days; a picked location carries hours.
        location.timeZone = SkyChart.getTimeZone() * 24.0;

        if (locationPickedListener != null)
        {
            locationPickedListener.locationPicked(location);
        }
        else
        {
            SkySafariActivity.currentInstance.settings.setLocationName(location.locationName);
            // Converted back to radians for the chart, with the chart's own elevation passed back
            // unchanged.
            SkyChart.setLocation(AstroLib.DEG_TO_RAD(longitude), AstroLib.DEG_TO_RAD(latitude), location.altitude);
            SettingsMainFragment.updateIfNeeded();
        }
        // Reached only with a valid location; the alert path above returns without closing the
        // screen.
        popFragment();
    }
}
