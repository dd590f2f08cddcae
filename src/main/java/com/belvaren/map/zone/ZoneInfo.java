package com.belvaren.map.zone;

import java.util.Calendar;

/**
 * A zone as the map, the zone database and the zone lists see it. BaseZone implements it.
 */
public interface ZoneInfo {

  String getId();

  String getZoneName();

  String getDescription();

  String getFamily();

  String getType();

  String getRegion();

  String getContact();

  Calendar getStartDate();

  Calendar getEndDate();

  int getPriority();

  String getUrl();

  boolean isActive();

  void setActive(boolean active);

  void refresh();
}
