package com.belvaren.map.overlay;

import android.content.Context;

import com.belvaren.demo.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * DistanceScaleBar is a ScaleBarOverlay whose length text is formatted with the
 * application's string resources.
 */
public class DistanceScaleBar extends ScaleBarOverlay {

  /**
   * Our hosting context.
   */
  private Context context;

  public DistanceScaleBar(MapView mapView, Context context) {
    super(mapView);
    this.context = context;
  }

  /*==================================================================================================================
  O V E R R I D E S
  ==================================================================================================================*/

  @Override
  protected String scaleBarLengthText(int pixelLength) {
    // The divisors show the argument is a length in meters. Each unit system switches to a smaller
    // unit below a threshold; between the two thresholds the larger unit gets one decimal.
    String scaleBarLengthText;
    switch (getUnitsOfMeasure()) {
      case imperial:
        // 8046.72 m is 5 miles. Above it whole miles are shown, so 10000 m gives 6.
        if (pixelLength >= 8046.72) {
          scaleBarLengthText = context.getResources()
              .getString(R.string.format_distance_miles,
                  Math.round(pixelLength / 1609.344));
        }
        else if (pixelLength >= 321.8688) {
          scaleBarLengthText = context.getResources()
              .getString(R.string.format_distance_miles, Math.round(pixelLength
                  / 160.9344)
                  / 10.0);
        }
        else {
          // Below 0.2 miles the length is shown in feet, so 300 m gives 984.
          scaleBarLengthText = context.getResources()
              .getString(R.string.format_distance_feet,
                  Math.round(pixelLength * 3.2808399));
        }
        break;
      case nautical:
        // 9260 m is 5 nautical miles and 370.4 m is 0.2. Below that the length is shown in feet,
        // as for imperial.
        if (pixelLength >= 9260) {
          scaleBarLengthText = context.getResources()
              .getString(R.string.format_distance_nautical_miles,
                  Math.round(pixelLength / 1852.0));
        }
        else if (pixelLength >= 370.4) {
          scaleBarLengthText = context.getResources()
              .getString(R.string.format_distance_nautical_miles, Math.round(pixelLength
                  / 185.2)
                  / 10.0);
        }
        else {
          scaleBarLengthText = context.getResources()
              .getString(R.string.format_distance_feet,
                  Math.round(pixelLength * 3.2808399));
        }
        break;
      default:
        // pixelLength / 1000 is integer division and truncates before rounding, so 5999 m shows 5.
        if (pixelLength >= 5000) {
          scaleBarLengthText = context.getResources()
              .getString(R.string.format_distance_kilometers,
                  Math.round(pixelLength / 1000));
        }
        else if (pixelLength >= 200) {
          // From 200 to 4999 m kilometers get one decimal, so 1500 m shows 1.5.
          scaleBarLengthText = context.getResources()
              .getString(R.string.format_distance_kilometers, Math.round(pixelLength / 100.0) / 10.0);
        }
        else {
          // Below 200 m the meter value is passed unchanged.
          scaleBarLengthText = context.getResources().getString(R.string.format_distance_meters, pixelLength);
        }
    }
    return (scaleBarLengthText);
  }

}
