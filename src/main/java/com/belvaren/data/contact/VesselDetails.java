package com.belvaren.data.contact;

/**
 * Data object for vessel details
 */
public class VesselDetails {

    /**
     * Coordinates are doubles here, while VesselLocation keeps them as strings, so converting
     * between the two needs explicit parsing.
     */
    private String vesselName;
    private int vesselType;
    private double latitude;
    private double longitude;
    private int heading;
    private String port;
    private int crewCount;
    private String flag;
    private String remarks;

    /**
     * Leaves ints at 0, coordinates at 0.0 and strings null. Since 0.0, 0.0 is a real position, an
     * unset location cannot be told apart from a set one.
     */
    public VesselDetails() {
        // Blank Constructor for calling set methods
    }

    /**
     * Argument order differs from the getter order; latitude and longitude are adjacent doubles,
     * so swapping them still compiles.
     */
    public VesselDetails(String vesselName, int vesselType, double latitude,
                         double longitude, int heading, String port, int crewCount, String flag,
                         String remarks) {
        super();
        this.vesselName = vesselName;
        this.vesselType = vesselType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.heading = heading;
        this.port = port;
        this.crewCount = crewCount;
        this.flag = flag;
        this.remarks = remarks;
    }

    /**
     * Vessel Name
     *
     * @return String name
     */
    public String getVesselName() {
        return vesselName;
    }

    public void setVesselName(String vesselName) {
        this.vesselName = vesselName;
    }

    /**
     * Vessel type
     *
     * @return Int type of vessel
     */
    public int getVesselType() {
        return vesselType;
    }

    public void setVesselType(int vesselType) {
        this.vesselType = vesselType;
    }

    /**
     * Vessel Heading
     *
     * @return heading as int
     */
    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    /**
     * Crew Count
     *
     * @return Int crew count
     */
    public int getCrewCount() {
        return crewCount;
    }

    public void setCrewCount(int crewCount) {
        this.crewCount = crewCount;
    }

    /**
     * Latitude
     *
     * @return double latitude
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * No range checks are made on latitude, longitude or heading. Any value is stored as given.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Vessel Port
     *
     * @return String port
     */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Vessel Flag
     *
     * @return flag as String
     */
    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Remarks, can be null
     */

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

}
