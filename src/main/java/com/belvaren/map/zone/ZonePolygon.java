package com.belvaren.map.zone;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.belvaren.map.overlay.PolygonOverlay;

import org.osmdroid.views.MapView;

/**
 * ZonePolygon represents a specialized variant of the base PolygonOverlay
 * in support of the zones. It keeps the zone it belongs to and passes single
 * taps on to a registered listener.
 */
public class ZonePolygon extends PolygonOverlay {

  private Zone zone;
  private TapListener tapListener;

  /**
   * TapListener provides the interface through which external components can
   * register to be notified whenever this polygon receives a single tap.
   */
  public interface TapListener {
    /**
     * Invoked on a single tap; tapped is true when the tap fell within the
     * confines of the target polygon.
     */
    boolean onTap(MotionEvent event, MapView view, boolean tapped);
  }

  /*==================================================================================================================
  C O N S T R U C T O R
  ==================================================================================================================*/

  public ZonePolygon(Context context, Zone zone) {
    super(context);
    this.zone = zone;
    this.tapListener = null;
  }

  public Zone getZone() { return zone; }
  /**
   * This returns the zone's id, not its name, or null when there is no zone.
   */
  public String getZoneName() { return this.zone != null ? this.zone.getId() : null; }

  /**
   * TapListener provides the interface through which external components can
   * register to receive taps.
   */
  public void setTapListener(TapListener tapListener) { this.tapListener = tapListener; }

  /**
   * Return true if the object whose equality we wish to test is a ZonePolygon
   * whose zone id matches our own.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (o != this) {
      if (o instanceof ZonePolygon) {
        ZonePolygon fz = (ZonePolygon) o;
        if (fz.getZoneName() != null) {
          return (fz.getZoneName().equals(this.getZoneName()));
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public void draw(Canvas canvas, MapView mapView,
      boolean shadow) {
    super.draw(canvas, mapView, shadow);
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
    // With no listener the tap is not consumed. The inside test uses the path from the last draw,
    // so it reflects where the polygon was last drawn.
    return this.tapListener != null && this.tapListener.onTap(event, mapView, this.containsTouch(event));
  }
}
