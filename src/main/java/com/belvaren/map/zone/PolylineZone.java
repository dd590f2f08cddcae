package com.belvaren.map.zone;

import com.belvaren.CLSAApplication;
import com.belvaren.demo.R;
import com.vividsolutions.jts.algorithm.LineIntersector;
import com.vividsolutions.jts.algorithm.RobustLineIntersector;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

/**
 * PolylineZone is a zone shown as outlines only. Its boundary can be tested for crossing by a line
 * segment.
 */
public class PolylineZone extends BaseZone {

  protected List<Polyline> polylines;
  protected String code;
  /**
   * Created on first use and reused for every segment test on this zone.
   */
  protected LineIntersector intersector;

  public PolylineZone(String id, String name, String description, String family, String type, String region, String contact,
      Calendar startDate, Calendar endDate, int priority, String url, boolean active, String code) {
    super(id, name, description, family, type, region, contact, startDate, endDate,
        priority, url, active);
    setCode(code);
  }

  protected void setCode(String code) {
    this.code = code;
  }

  public String getCode() {
    return (this.code);
  }

  /**
   * Force the polylines to be built - wrapper around buildPolylines. The
   * result is cached for a subsequent getter.
   */
  @Override
  public void refresh() {
    buildPolylines();
  }

  /**
   * Build the polylines on the first call and keep the collection for the
   * lifecycle of the zone itself.
   */
  public List<Polyline> buildPolylines() {
    // The cache is built once and never rebuilt. Polygons parsed later do not reach an already
    // built list.
    if (polylines == null) {
      polylines = new ArrayList<>();
      for (List<GeoPoint> polygon : loadPolygons()) {
        Polyline p = new Polyline(CLSAApplication.getAppContext());
        p.setPoints(polygon);
        p.setColor(CLSAApplication.getAppContext().getResources().getColor(R.color.color_zone_line));
        // There is one Polyline per polygon, each 3 pixels wide and in the resource colour.
        p.setWidth(3.0f);
        polylines.add(p);
      }
    }
    return polylines;
  }

  /**
   * Test the specified segment to see if it intersects with any of the paths that
   * define the boundaries of the polygons that make up this zone.
   */
  public boolean intersects(GeoPoint p1, GeoPoint p2) {
    Coordinate pp1 = new Coordinate(p1.getLatitudeE6(), p1.getLongitudeE6());
    Coordinate pp2 = new Coordinate(p2.getLatitudeE6(), p2.getLongitudeE6());
    // pp1 and pp2 must be built before this loop, because the loop reuses p1 and p2 for boundary
    // vertices.
    for (List<GeoPoint> polygon : loadPolygons()) {
      // Only consecutive vertex pairs are tested, so 3 points give 2 segments. The edge from the
      // last point back to the first is tested only if the list repeats the first point. Polygons
      // with fewer than 2 points are skipped.
      if (polygon.size() > 1) {
        for (int ii = 0; ii < polygon.size() - 1; ii++) {
          p1 = polygon.get(ii);
          p2 = polygon.get(ii + 1);
          Coordinate pp3 = new Coordinate(p1.getLatitudeE6(),
              p1.getLongitudeE6());
          Coordinate pp4 = new Coordinate(p2.getLatitudeE6(),
              p2.getLongitudeE6());
          if (segmentIntersects(pp1, pp2, pp3, pp4)) {
            return (true);
          }
        }
      }
    }
    return (false);
  }

  /**
   * Use the JTS line intersector to test the two segments for intersection.
   */
  private boolean segmentIntersects(Coordinate p1, Coordinate p2, Coordinate p3, Coordinate p4) {
    // The result is read from the shared intersector right after computing, so another test on
    // this zone must not run in between.
    getIntersector().computeIntersection(p1, p2, p3, p4);
    return (getIntersector().hasIntersection());
  }

  /**
   * Return our intersector instance - instantiate if not already there.
   */
  protected LineIntersector getIntersector() {
    if (this.intersector == null) {
      this.intersector = new RobustLineIntersector();
    }
    return this.intersector;
  }


}
