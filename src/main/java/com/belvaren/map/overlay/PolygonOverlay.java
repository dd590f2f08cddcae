package com.belvaren.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayWithIW;

/**
 * PolygonOverlay draws a filled polygon, optionally with inner rings, on the map
 * and opens its info window when tapped.
 */
public class PolygonOverlay extends OverlayWithIW {

  /**
   * Ring holds one ring's points both as E6 coordinates and as cached projected pixels.
   */
  class Ring {

    int[][] coords;
    ArrayList<Point> screenPoints;
    boolean projected;

    /**
     * This reads coords, not screenPoints, because screenPoints are overwritten by projection.
     */
    ArrayList<GeoPoint> toGeoPoints() {
      int size = coords.length;
      ArrayList<GeoPoint> pts = new ArrayList<>(size);
      for (int i = 0; i < size; i++) {
        pts.add(new GeoPoint(
            coords[i][0],
            coords[i][1]));
      }
      return pts;
    }

    void setPoints(List<GeoPoint> pts) {
      coords = new int[pts.size()][2];
      screenPoints = new ArrayList<Point>(coords.length);
      int i = 0;
      for (GeoPoint p : pts) {
        coords[i][0] = p.getLatitudeE6();
        coords[i][1] = p.getLongitudeE6();
        // Points start as raw E6 values. draw2() later replaces them in place with projected
        // pixels.
        screenPoints.add(new Point(p.getLatitudeE6(), p.getLongitudeE6()));
        i++;
      }
      // Resetting the flag makes the next draw reproject the new points.
      projected = false;
    }

    protected void draw2(Projection pj, MapView mapView) {
      final int n = screenPoints.size();
      // Rings with fewer than 2 points add nothing to the path.
      if (n < 2) {
        return;
      }

      // Projection runs once per point set. Only the conversion from projected to screen pixels is
      // repeated on each draw.
      if (!projected) {
        for (int i = 0; i < n; i++) {
          Point point = screenPoints.get(i);
          pj.toProjectedPixels(point.x, point.y, point);
        }
        projected = true;
      }

      final int mapSize = org.osmdroid.util.TileSystem.MapSize(mapView.getProjection().getZoomLevel());
      final int halfMapSize = mapSize / 2;
      final int wrapY = pj.toPixelsFromMercator(0, halfMapSize * 2, null).y;

      // startPoint is the last point kept on the path and moves forward as points are added.
      Point firstP = pj.toPixelsFromProjected(screenPoints.get(0), startPoint);
      path.moveTo(firstP.x, firstP.y);

      for (int i = 0; i < n; i++) {
        Point thisP = pj.toPixelsFromProjected(screenPoints.get(i), tempPoint);
        // Points within 1 pixel (Manhattan distance) of the last kept point are skipped. The first
        // point always matches itself and is skipped.
        if (Math.abs(thisP.x - firstP.x) + Math.abs(thisP.y - firstP.y) > 1) {
          int x = thisP.x;
          int y = thisP.y;

          // A horizontal jump over half the map width is redrawn on the adjacent world copy. This
          // avoids a line spanning the whole map.
          if (Math.abs(thisP.x - firstP.x) > halfMapSize) {
            if (thisP.x < mapView.getWidth() / 2) {
              //project 'x' to the map's right copy
              x += 2 * halfMapSize;
            } else {
              //project 'x' to the map's left copy
              x -= 2 * halfMapSize;
            }
          }
          boolean crossesWrap = (thisP.y >= wrapY) != (firstP.y >= wrapY);
          if (crossesWrap) {
            if (thisP.y >= wrapY) {
              y -= 2 * halfMapSize;
            } else {
              y += 2 * halfMapSize;
            }
          }
          // Storing the shifted point keeps later comparisons on the same world copy.
          path.lineTo(x, y);
          firstP.x = x;
          firstP.y = y;
        }
      }
      // Each ring closes its own subpath in the shared path. Even-odd fill then renders inner
      // rings as holes.
      path.close();
    }

    Ring() {
      coords = new int[0][2];
      screenPoints = new ArrayList<Point>(0);
      projected = false;
    }
  }

  protected Paint fillPaint;
  protected Paint strokePaint;

  private ArrayList<Ring> rings;
  private final Path path = new Path(); //for reuse
  private final Point startPoint = new Point(); //for reuse
  private final Point tempPoint = new Point(); //for reuse
  private Ring ring;

  public PolygonOverlay(Context ctx) {
    super(ctx);
    //default paint values:
    fillPaint = new Paint();
    // Colour 0 is fully transparent, so only the outline shows until a fill colour is set.
    fillPaint.setColor(0);
    fillPaint.setStyle(Paint.Style.FILL);

    strokePaint = new Paint();
    strokePaint.setColor(0xff000000);
    strokePaint.setStrokeWidth(10.0f);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setAntiAlias(true);

    ring = new Ring();
    rings = new ArrayList<>(0);

    // Even-odd filling is what turns inner rings into holes.
    path.setFillType(Path.FillType.EVEN_ODD);
  }

  public int getFillColor() {
    return fillPaint.getColor();
  }

  public int getStrokeColor() {
    return strokePaint.getColor();
  }

  public float getStrokeWidth() {
    return strokePaint.getStrokeWidth();
  }

  public Paint getStrokePaint() {
    return strokePaint;
  }

  public boolean isShown() {
    return isEnabled();
  }

  /**
   * The list is rebuilt from the stored coordinates on each call.
   */
  public List<GeoPoint> getPoints() {
    return ring.toGeoPoints();
  }

  public void setFillColor(int color) {
    fillPaint.setColor(color);
  }

  public void setStrokeColor(int color) {
    strokePaint.setColor(color);
  }

  public void setStrokeWidth(float width) {
    strokePaint.setStrokeWidth(width);
  }

  public void setShown(boolean value) {
    setEnabled(value);
  }

  public void setPoints(List<GeoPoint> pts) {
    ring.setPoints(pts);
  }

  /**
   * Inner: is a set of rings (in response to <Polygon><inner></inner><inner></inner></Polygon>)
   * Will be painted by creating one single hole path, containing the outer ring
   * and all contained rings.
   */
  public void setRings(List<? extends List<GeoPoint>> pts) {
    rings = new ArrayList<>(pts.size());
    for (List<GeoPoint> ringPts : pts) {
      Ring innerRing = new Ring();
      innerRing.setPoints(ringPts);
      rings.add(innerRing);
    }
  }

  public List<ArrayList<GeoPoint>> getRingPoints() {
    ArrayList<ArrayList<GeoPoint>> ringPoints = new ArrayList<>(rings.size());
    for (Ring inner : rings) {
      ringPoints.add(inner.toGeoPoints());
    }
    return ringPoints;
  }

  /**
   * Utility function to build a polygon GeoPoint list as a circle.
   *
   * @param center     center of the circle
   * @param radiusInKm radius of the circle
   * @return the circle as a list of GeoPoint
   */
  public static ArrayList<GeoPoint> circle(GeoPoint center, double radiusInKm) {
    ArrayList<GeoPoint> pts = new ArrayList<>(60);
    // This yields 60 points at 6 degree bearings, from 0 to 354. The closing edge is added when
    // the path is closed.
    for (int a = 0; a < 360; a += 6) {
      GeoPoint onCircle = center.destinationPoint(radiusInKm * 1000.0, a);
      pts.add(onCircle);
    }
    return pts;
  }

  /**
   * Utility function to build a 4-points polygon of the bounding box.
   *
   * @param boundingBoxE6 the BoundingBoxE6
   * @return the bounding box as a list of GeoPoint
   */
  public static ArrayList<GeoPoint> fromBoundingBox(BoundingBoxE6 boundingBoxE6) {
    ArrayList<GeoPoint> pts = new ArrayList<>(4);
    // The corner order is NW, NE, SE, SW.
    pts.add(new GeoPoint(boundingBoxE6.getLatNorthE6(), boundingBoxE6.getLonWestE6()));
    pts.add(new GeoPoint(boundingBoxE6.getLatNorthE6(), boundingBoxE6.getLonEastE6()));
    pts.add(new GeoPoint(boundingBoxE6.getLatSouthE6(), boundingBoxE6.getLonEastE6()));
    pts.add(new GeoPoint(boundingBoxE6.getLatSouthE6(), boundingBoxE6.getLonWestE6()));
    return pts;
  }

  /**
   * Utility function to build a 4-points polygon of the rectangle.
   *
   * @param center          center of the rectangle
   * @param widthInMeters   the rectangle width, in meters
   * @param heightInMeters  the rectangle height, in meters
   * @return the rectangle as a list of GeoPoint
   */
  public static ArrayList<GeoPoint> rectangle(GeoPoint center, double widthInMeters,
      double heightInMeters) {
    ArrayList<GeoPoint> pts = new ArrayList<>(4);
    double halfWidth = widthInMeters * 0.5;
    double halfHeight = heightInMeters * 0.5;
    GeoPoint east = center.destinationPoint(halfWidth, 90.0f);
    GeoPoint south = center.destinationPoint(halfHeight, 180.0f);
    // West and north mirror east and south about the center in E6 units. For example, center
    // 2000000 and east 2010000 give west 1990000.
    int west = 2 * center.getLongitudeE6() - east.getLongitudeE6();
    int north = 2 * center.getLatitudeE6() - south.getLatitudeE6();

    pts.add(new GeoPoint(south.getLatitudeE6(), east.getLongitudeE6()));
    pts.add(new GeoPoint(south.getLatitudeE6(), west));
    pts.add(new GeoPoint(north, west));
    pts.add(new GeoPoint(north, east.getLongitudeE6()));

    return pts;
  }

  /*==================================================================================================================
  O V E R R I D E S
  ==================================================================================================================*/

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    // Nothing is drawn on the shadow pass.
    if (shadow) {
      return;
    }

    Projection pj = mapView.getProjection();

    // The path is rebuilt every frame, outer ring first and then the holes. Fill comes before
    // stroke so the outline stays on top.
    path.rewind();
    ring.draw2(pj, mapView);
    for (Ring r : rings) {
      r.draw2(pj, mapView);
    }
    canvas.drawPath(path, fillPaint);
    canvas.drawPath(path, strokePaint);
  }

  /** Test whether an event falls inside the drawn polygon path. */
  public boolean containsTouch(MotionEvent events) {
    // The path is empty before the first draw, and also when every ring has fewer than 2 points.
    if (path.isEmpty()) {
      return false;
    }
    final RectF bounds = new RectF();
    path.computeBounds(bounds, true);
    final Region pathRegion = new Region();
    // The clip region covers the path bounds, so the region equals the path's filled area, holes
    // excluded.
    Region rgn = new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    pathRegion.setPath(path, rgn);
    return pathRegion.contains((int) events.getX(), (int) events.getY());
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent events, MapView mapView) {
    // With no info window the tap is left unconsumed for other overlays.
    if (mInfoWindow == null) {
      return false;
    }
    boolean touched = this.containsTouch(events);
    if (touched) {
      GeoPoint point = (GeoPoint) mapView.getProjection().fromPixels((int)events.getX(), (int)events.getY());
      // The window opens at the tapped map position with zero offset.
      mInfoWindow.open(this, point, 0, 0);
    }
    return touched;
  }
}
