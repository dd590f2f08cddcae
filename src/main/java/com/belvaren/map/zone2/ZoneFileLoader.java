package com.belvaren.map.zone2;

import android.os.AsyncTask;
import android.util.Log;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.map.zone.BaseZone;
import com.belvaren.map.zone.PolylineZone;
import com.belvaren.map.zone.Zone;
import com.belvaren.map.zone.ZoneInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * AsyncTask to load zone files that have been added to the update folder into the zone database.
 */
public class ZoneFileLoader extends AsyncTask<Void,Integer,Void> {
	private final String TAG = ZoneFileLoader.class.getSimpleName();
    	private Gson gson;
        ZoneLoadListener listener;

        /**
         * Registering the deserializer for ZoneInfo makes fromJson(..., ZoneInfo.class) return a
         * Zone or a PolylineZone built by parseZone.
         */
        public ZoneFileLoader() {
            // Retrieve zones from json file
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(ZoneInfo.class, new ZoneJsonDeserializer());
            gson = gsonBuilder.create();
        }
    
    @Override
	protected Void doInBackground(Void... params) {
		
    	 // If the update directory is absent, nothing is loaded, but onPostExecute still calls
    	 // onFinished.
    	 File dir = new File(AppConstants.ODK_UPDATE_DIR);
         if(!dir.exists() || !dir.isDirectory()) {
         	return null;
         }

		long startTime = System.currentTimeMillis();
        // The count covers every entry in the directory, not just .zone files. With 2 zone files
        // among 4 entries, progress goes 25 then 50, not 100. The loop below lists the directory
        // again.
        int totalZoneFiles = dir.listFiles().length;
		// Get the zone files from the update directory
        try {
            int currentZoneFileIndex = 0;
            // A file that fails to parse or to be stored is handled on its own and the loop goes
            // on. A FileNotFoundException ends the whole loop.
            for (File file : dir.listFiles()) {
                if (file.isFile() && file.getName().endsWith(".zone")) {
                    ZoneInfo zone = null;
                    Log.d(TAG, "Zone Found " + file);
                    BufferedReader jsonReader = new BufferedReader(new FileReader(file));
                    try {
                        zone = gson.fromJson(jsonReader, ZoneInfo.class);
                        ZoneInfo existingZone = ZoneDbUtil.getZone(zone.getId());
                        // A stored zone with the same id is replaced only when the new priority is
                        // equal or higher. Every other case goes to insert by concrete type. A
                        // ZoneInfo of any other type is neither written nor skipped, and is still
                        // moved.
                        if (existingZone != null && zone.getPriority() >= existingZone.getPriority()) {
                            ZoneDbUtil.updateZone(zone);
                        } else {
                            if (zone instanceof Zone) {
                                ZoneDbUtil.insertPolygonZone((Zone) zone);
                            } else if (zone instanceof PolylineZone) {
                                ZoneDbUtil.insertLineZone((PolylineZone) zone);
                            }
                        }                        
                        // Move the zone file into the persistent directory
                        File persistenceDir = new File(MapConstants.ZONES_DIR);
                        if (!persistenceDir.exists()) {
                            persistenceDir.mkdir();
                        }
                        File destinationFile = new File(persistenceDir + File.separator + file.getName());
                        // The file leaves the update directory only after its database write
                        // succeeded, so a later run does not load it again.
                        file.renameTo(destinationFile);

                        // Update the zone file loader listener
                        currentZoneFileIndex++;
                        // The percentage uses integer division: (index * 100) / total.
                        if(listener != null)
                            listener.onProgress((currentZoneFileIndex*100)/(totalZoneFiles));
                    } catch (ZoneDbUtilException | JsonParseException | UnsupportedOperationException
                            | NullPointerException e) {
                        // A file that is empty, is not a zone, lacks a key or whose database
                        // write failed is deleted rather than moved, so it is not retried.
                        Logger.errorWithStackTrace(TAG, "Error while adding the zone file " + file.getAbsolutePath()
                                + "to the DB", e);
                        // This zone was not added so delete the file
                        file.delete();
                    }
                }
				else
				{
					Logger.debug(TAG, "Ignore " + file.getName());
				}
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException: " + e.getMessage());
        } catch (IllegalStateException e2) {
            Log.d(TAG, "IllegalStateException: " + e2.getMessage());
        } finally {
        	// The duration is logged even when the loop ends early on an exception.
        	Logger.debug(TAG, "Parsing duration: " + (System.currentTimeMillis() - startTime) + "ms");
        }

        return null;
	}

    @Override
	protected void onPreExecute() {
		// Nothing to do
	}

    @Override
	protected void onPostExecute(Void result) {
        finishLoading(result);
    }

    /**
     * The base handling runs first, then the listener gets this loader. It is the same call path
     * whether or not any zone was loaded.
     */
    protected void finishLoading(Void result) {
        super.onPostExecute(result);
        if(listener != null)
            listener.onFinished(this);
    }

    /**
     * Deserializer class to handle the custom logic for converting the zone json into zone objects
     * The parsedZone will be a subclass of ZoneInfo
     */
    private class ZoneJsonDeserializer implements JsonDeserializer {

        private String ID_KEY = "ID";
        private String NAME_KEY = "Name";
        private String DESCRIPTION_KEY = "Description";
        private String ZONE_FAMILY_KEY = "ZoneFamily";
        private String RELEVANT_REGION_KEY = "RelevantRegion";
        private String ZONE_TYPE_KEY = "ZoneType";
        private String POINT_OF_CONTACT_KEY = "PointOfContact";
        private String CREATED_DATE_KEY = "CreatedDate";
        private String EXPIRE_DATE_KEY = "ExpireDate";
        private String MESSAGE_INSIDE_KEY = "MessageInside";
        private String MESSAGE_OUTSIDE_KEY = "MessageOutside";
        private String VERSION_KEY = "Version";
        private String POLYGON_POINTS_KEY = "PolygonPoints";
        private String OBJECT_TYPE_KEY = "ObjectType";
        private String MESSAGE_CROSSING_KEY = "MessageCrossing";
        /**
         * The slashes are quoted literals, so dates must be in MM/dd/yyyy form. The formatter uses
         * the default locale.
         */
        private String DATE_PATTERN = "MM'/'dd'/'yyyy";

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            ZoneInfo parsedZone = parseZone(json, typeOfT, context);
            return parsedZone;
        }

        public ZoneInfo parseZone(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            BaseZone parsedZone = null;

            // Input that is not a JSON object returns null.
            if(json instanceof JsonObject) {
                // Handle extraction of fields here
                JsonObject zoneObj = (JsonObject) json;
                JsonElement zoneObjectType = zoneObj.get(OBJECT_TYPE_KEY);

                SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);

                // Attempt to parse dates from the zone
                Date createdDate = null;
                Date expireDate = null;
                // Only ParseException is caught. If the created date fails to parse, the expire
                // date is not attempted and both stay null. A missing date key throws out of the
                // deserializer.
                try {
                    createdDate = formatter.parse(zoneObj.get(CREATED_DATE_KEY).getAsString());
                    expireDate = formatter.parse(zoneObj.get(EXPIRE_DATE_KEY).getAsString());
                } catch (ParseException e) {
                    // Dates that cannot be parsed are left null
                }

                Calendar createdCalendar = null;
                if (createdDate != null) {
                    createdCalendar = GregorianCalendar.getInstance();
                    createdCalendar.setTime(createdDate);
                }
                Calendar expireCalendar = null;
                if (expireDate != null) {
                    expireCalendar = GregorianCalendar.getInstance();
                    expireCalendar.setTime(expireDate);
                }

                // Check to see if the parsed object we're making is a polyline zone
                if (zoneObjectType != null && "line".equals(zoneObjectType.getAsString())) {
                    // Here toString() returns the JSON text, so a string ID keeps its quotes,
                    // unlike getAsString() in the polygon branch. In both branches PolygonPoints
                    // is passed as raw JSON array text.
                    parsedZone = new PolylineZone(
                            zoneObj.get(ID_KEY).toString(),
                            zoneObj.get(NAME_KEY).getAsString(),
                            zoneObj.get(DESCRIPTION_KEY).getAsString(),
                            zoneObj.get(ZONE_FAMILY_KEY).getAsString(),
                            zoneObj.get(ZONE_TYPE_KEY).getAsString(),
                            zoneObj.get(RELEVANT_REGION_KEY).getAsString(),
                            zoneObj.get(POINT_OF_CONTACT_KEY).getAsString(),
                            createdCalendar,
                            expireCalendar,
                            1, // Default value
                            zoneObj.get(POLYGON_POINTS_KEY).toString(),
                            false, // Default value
                            zoneObj.get(MESSAGE_CROSSING_KEY).getAsString());
                } else {
                    // Default to regular polygon
                    parsedZone = new Zone(
                            zoneObj.get(ID_KEY).getAsString(),
                            zoneObj.get(NAME_KEY).getAsString(),
                            zoneObj.get(DESCRIPTION_KEY).getAsString(),
                            zoneObj.get(ZONE_FAMILY_KEY).getAsString(),
                            zoneObj.get(ZONE_TYPE_KEY).getAsString(),
                            zoneObj.get(RELEVANT_REGION_KEY).getAsString(),
                            zoneObj.get(POINT_OF_CONTACT_KEY).getAsString(),
                            createdCalendar,
                            expireCalendar,
                            1, // Default value
                            zoneObj.get(POLYGON_POINTS_KEY).toString(),
                            false, // Default value
                            zoneObj.get(MESSAGE_INSIDE_KEY).getAsString(),
                            zoneObj.get(MESSAGE_OUTSIDE_KEY).getAsString());
                }
            }
            return parsedZone;
        }
    }

    /**
     * Listener that is fired off when the ZoneFileLoader finishes loading.
     */
    public interface ZoneLoadListener {
        void onProgress(int progress);
        void onFinished(ZoneFileLoader zoneLoader);
    }

    /**
     * Method to set the Listener for the ZoneFileLoader
     */
    public void setListener(ZoneLoadListener listener) {
        this.listener = listener;
    }
}
