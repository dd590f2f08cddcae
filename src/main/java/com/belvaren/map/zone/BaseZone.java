package com.belvaren.map.zone;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * BaseZone defines a base zone and provides implementations for the common
 * routines.
 */
public abstract class BaseZone implements ZoneInfo {

  /**
   * Not read by any code shown here.
   */
  private static String TAG = BaseZone.class.getSimpleName();

  protected String id;
  protected String zoneName;
  protected String description;
  protected String family;
  protected String type;
  protected String region;
  protected String contact;
  protected Calendar startDate;
  protected Calendar endDate;
  protected int priority;
  protected String url;
  protected boolean active;

  /**
   * Lazily filled by loadPolygons(); null means not parsed yet. Each inner list is one polygon's
   * vertices, in file order.
   */
  protected List<List<GeoPoint>> polygons;

  /*==================================================================================================================
  C O N S T R U C T O R
  ==================================================================================================================*/

  public BaseZone(String id, String zoneName, String description, String family, String type, String region, String contact,
      Calendar startDate, Calendar endDate, int priority, String url, boolean active) {
    setId(id);
    setZoneName(zoneName);
    setDescription(description);
    setFamily(family);
    setType(type);
    setRegion(region);
    setContact(contact);
    setStartDate(startDate);
    setEndDate(endDate);
    setPriority(priority);
    setUrl(url);
    setActive(active);
  }

  /*
  ======================================================================================================================
  O V E R R I D E D   M E T H O D S
  ======================================================================================================================
  */

  @Override
  public String getId() { return id; }
  protected void setId(String id) {
    this.id = id;
  }

  @Override
  public String getZoneName() { return zoneName; }
  protected void setZoneName(String zoneName) {
    this.zoneName = zoneName;
  }

  @Override
  public String getDescription() { return description; }
  protected void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getFamily() { return family; }
  protected void setFamily(String family) {
    this.family = family;
  }

  @Override
  public String getType() { return type; }
  protected void setType(String type) {
    this.type = type;
  }

  @Override
  public String getRegion() { return region; }
  protected void setRegion(String region) {
    this.region = region;
  }

  @Override
  public String getContact() { return contact; }
  protected void setContact(String contact) {
    this.contact = contact;
  }

  @Override
  public Calendar getStartDate() { return startDate; }
  protected void setStartDate(Calendar startDate) {
    this.startDate = startDate;
  }

  @Override
  public Calendar getEndDate() { return endDate; }
  protected void setEndDate(Calendar endDate) {
    this.endDate = endDate;
  }

  @Override
  public int getPriority() { return priority; }
  protected void setPriority(int priority) {
    this.priority = priority;
  }

  @Override
  public String getUrl() { return url; }
  protected void setUrl(String url) {
    this.url = url;
  }

  @Override
  public boolean isActive() { return active; }
  @Override
  public void setActive(boolean active) {
    this.active = active;
  }

  @Override
  public String toString() {
    return "Id : " + getId() + " R : "
        + getRegion() + " F : " + getFamily() + " T : " + getType() + " N : " + getZoneName();
  }

  /**
   * Parse the polygons from the JSON text returned by getUrl(), using a
   * specialized GSON deserializer, and cache the result. The returned
   * structure represents a list of polygons where each polygon is a list
   * of GeoPoints.
   */
  protected List<List<GeoPoint>> loadPolygons() {
    // The parse runs once per zone. If the text is null or empty it parses to null; the cache
    // stays null, the next call parses again, and callers get an empty list.
    if (polygons == null) {
      GsonBuilder gson = new GsonBuilder();
      // The anonymous subclass captures the full generic type. The adapter is keyed to this exact
      // type, so a plain List.class would not select it.
      Type geoPointCollectionType = new TypeToken<List<List<GeoPoint>>>() {
      }.getType();
      gson.registerTypeAdapter(geoPointCollectionType, new BaseZone.PolygonDeserializer());
      // getUrl() must hold the JSON text itself, not a location to fetch it from.
      polygons = gson.create().fromJson(getUrl(), geoPointCollectionType);
    }
    return polygons != null ? polygons : new ArrayList<List<GeoPoint>>();
  }


  /*
  ======================================================================================================================
  N E S T E D   C L A S S E S
  ======================================================================================================================
  */
  /**
   * PolygonDeserializer implements the GSON deserializer interface. It reads an
   * array of arrays of objects holding "lat" and "lon" values.
   */
  private class PolygonDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
        throws JsonParseException {
      return parse(jsonElement, type, context);
    }

    /**
     * The input must be an array of arrays of objects, because the casts accept nothing else. An
     * empty outer array yields an empty list, and an empty inner array yields an empty polygon.
     */
    public List<List<GeoPoint>> parse(JsonElement jsonElement, Type type,
        JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
      List<List<GeoPoint>> polylines = new ArrayList<>();
      for (JsonElement e : (JsonArray) jsonElement) {
        List<GeoPoint> polyline = new ArrayList<>();
        for (JsonElement inner : (JsonArray) e) {
          // Every point object must carry both fields. A missing field fails the whole parse
          // rather than skipping the point.
          double lat = ((JsonObject) inner).get("lat").getAsDouble();
          double lon = ((JsonObject) inner).get("lon").getAsDouble();
          GeoPoint point = new GeoPoint(lat, lon);
          polyline.add(point);
        }
        polylines.add(polyline);
      }
      return polylines;
    }
  }
}
