package com.belvaren.map.zone;

import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;

import com.belvaren.CLSAApplication;
import com.belvaren.map.zone2.GeoUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

/**
 * Zone represents a zone that is drawn on the map as a set of filled polygons.
 */
public class Zone extends BaseZone {

  /**
   * This is an ARGB colour whose alpha byte 0x12 (18 of 255) leaves the fill nearly transparent.
   */
  private final static int DEFAULT_FILL_COLOR = 0x12121212;

  protected int fillColor;
  protected String key;
  protected String label;
  protected List<ZonePolygon> zonePolygons;

  public Zone(String id, String name, String description, String family, String type, String region, String contact,
      Calendar startDate, Calendar endDate, int priority, String url, boolean active, String key, String label) {
          super(id, name, description, family, type, region, contact, startDate, endDate,
              priority, url, active);
    // The field is assigned directly instead of calling setFillColor(). That method builds the
    // polygons, which would parse the JSON during construction.
    this.fillColor = DEFAULT_FILL_COLOR;
    this.setKey(key);
    this.setLabel(label);
  }

  public String getKey() { return (this.key); }
  public String getLabel() { return (this.label); }

  protected void setKey(String key) { this.key = key; }
  protected void setLabel(String label) { this.label = label; }

  /**
   * Build the polygons on the first call and keep the collection for the
   * lifecycle of the zone itself.
   */
  public List<ZonePolygon> buildPolygons() {
    if (zonePolygons == null) {
      zonePolygons = new ArrayList<ZonePolygon>();
      for (List<GeoPoint> polygon : loadPolygons()) {
        ZonePolygon fp = new ZonePolygon(CLSAApplication.getAppContext(), this);
        fp.setPoints(polygon);
        fp.setFillColor(this.fillColor);
        fp.setStrokeColor(Color.RED);
        fp.setStrokeWidth(2f);
        zonePolygons.add(fp);
      }
    }
    return zonePolygons;
  }

  /**
   * Return a description of this zone, one line per non-empty attribute.
   */
  public String describe() {
    StringBuilder description = new StringBuilder();
    if (!TextUtils.isEmpty(this.getZoneName())) {
      description.append("Zone Name ").append(this.getZoneName()).append("\n");
    }
    if (!TextUtils.isEmpty(this.getDescription())) {
      description.append("Description ").append(this.getDescription()).append("\n");
    }
    if (!TextUtils.isEmpty(this.getFamily())) {
      description.append("Family ").append(this.getFamily()).append("\n");
    }
    if (!TextUtils.isEmpty(this.getType())) {
      description.append("Type ").append(this.getType()).append("\n");
    }
    if (!TextUtils.isEmpty(this.getRegion())) {
      description.append("Relevant Region ").append(this.getRegion()).append("\n");
    }
    if (!TextUtils.isEmpty(this.getContact())) {
      description.append("Point Of Contact ").append(this.getContact()).append("\n");
    }
    return description.toString();
  }

  /**
   * Return true if the indicated location falls within any of the polygons
   * that make up this zone.
   */
  public boolean containsLocation(Location location) {
    // A location inside any one polygon counts. A zone with no polygons contains nothing.
    for (List<GeoPoint> polygon : loadPolygons()) {
      if (GeoUtils.isInsidePolygon(location, polygon)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Set the fill color for the set of polygonal objects that comprise this zone.
   */
  public void setFillColor(int fillColor) {
    // The field is stored first so polygons built later also get this colour. Calling this method
    // forces the polygons to be built.
    this.fillColor = fillColor;
    for (Overlay o : this.buildPolygons()) {
      ZonePolygon polygon = (ZonePolygon) o;
      polygon.setFillColor(this.fillColor);
    }
  }

  /**
   * Reset the fillColor for this object.
   */
  public void resetFillColor() {
    setFillColor(DEFAULT_FILL_COLOR);
  }

  /**
   * Force the polygons to be built - wrapper around buildPolygons. The
   * result is cached for a subsequent getter.
   */
  @Override
  public void refresh() {
    buildPolygons();
  }

}
