/*
 * Moves a coordinate a given number of metres along a bearing on a sphere of radius
 * EARTH_RADIUS_IN_METERS. It uses that to blur a location in a random direction and to build a
 * latitude/longitude box around a point. The two private helpers take radians and return degrees,
 * so each public caller converts its degree input first. The other static methods turn Location
 * objects and reference areas into org.json objects and back, and each toJSON/fromJSON pair uses
 * the same keys.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.location.Location;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {
    /**
     * Sphere radius in metres; a distance is divided by it to get the angle it spans at the
     * centre, e.g. 1000 m gives about 0.000157 rad.
     */
    public static final double EARTH_RADIUS_IN_METERS = 6372797.6;

    /**
     * Latitude reached by travelling angularDistance along bearingAngle (0 = north, π/2 = east)
     * from latitude, using the spherical asin formula; inputs are radians and the result is
     * degrees.
     */
    private static float getLatitude(float latitude, double angularDistance, float bearingAngle){
        float retVal = (float)Math.asin(Math.sin(latitude) * Math.cos(angularDistance) + Math.cos(latitude) * Math.sin(angularDistance) * Math.cos(bearingAngle));
        // 57.29578 is 180/π, turning the asin result from radians into degrees.
        retVal *= 57.29578F;
        return retVal;
    }

    private static float getLongitude(float latitude, float longitude, double angularDistance, float bearingAngle){
        // Recomputes the destination latitude in radians, because the atan2 term needs it before
        // any degree conversion.
        float tempLatitude = (float)Math.asin(Math.sin(latitude) * Math.cos(angularDistance) + Math.cos(latitude) * Math.sin(angularDistance) * Math.cos(bearingAngle));
        // The longitude shift is added to the start longitude while both are still in radians, and
        // the sum is converted to degrees on the next line.
        float retVal = (float)(longitude + Math.atan2(Math.sin(bearingAngle) * Math.sin(angularDistance) * Math.cos(latitude), Math.cos(angularDistance) - Math.sin(latitude) * Math.sin(tempLatitude)));
        retVal *= 57.29578F;
        return retVal;
    }

    /**
     * Returns a new Location exactly fuzzingRadius metres from the input, in a direction drawn
     * uniformly from [0, 2π), so the point lies on that circle, not inside it. Only latitude and
     * longitude are set, with provider "fuzz", so accuracy, time and the other fields of the input
     * are not carried over.
     */
    public static Location fuzzLocation(Location location, int fuzzingRadius){
        double angularDistance = fuzzingRadius/EARTH_RADIUS_IN_METERS;
        float bearingAngle = (float) ( Math.random() * 2 * Math.PI );

        // Degrees to radians (π/180) for the helpers; a fuzzingRadius of 0 gives angularDistance 0
        // and returns the same point, up to float rounding.
        float latitude = (float) ( location.getLatitude() * 0.01745329238474369 );
        float longitude = (float) ( location.getLongitude() * 0.01745329238474369 );

        Location retVal = new Location("fuzz");

        retVal.setLatitude(getLatitude(latitude, angularDistance, bearingAngle));
        retVal.setLongitude(getLongitude(latitude, longitude, angularDistance, bearingAngle));

        return retVal;
    }

    /**
     * Builds the box whose edges lie locationRadius metres north, south, east and west of the
     * given degree coordinates. For example, at latitude 0 a radius of 1000 m spans 1000/6372797.6
     * ≈ 0.000157 rad, so the box reaches about ±0.00899° on each axis.
     */
    public static LocationBounds getLocationBounds(float latitude, float longitude, int locationRadius){
        float topBounds, leftBounds, rightBounds, bottomBounds;

        double angularDistance = locationRadius/EARTH_RADIUS_IN_METERS;

        latitude *= 0.0174532925F;
        longitude *= 0.0174532925F;

        // Bearing 0 moves north and π moves south, so bottomBounds holds the southern edge. The
        // min/max below puts each value in the right slot either way.
        bottomBounds = getLatitude(latitude, angularDistance, (float) Math.PI);
        topBounds = getLatitude(latitude, angularDistance, 0.0F);
        // Bearings π/2 and 3π/2 give the eastern and western edges.
        rightBounds = getLongitude(latitude, longitude, angularDistance, (float) (Math.PI / 2));
        leftBounds = getLongitude(latitude, longitude, angularDistance, (float) (3 * Math.PI / 2));

        // Arguments follow the constructor order: minLatitude, minLongitude, maxLatitude,
        // maxLongitude.
        return new LocationBounds(Math.min(bottomBounds, topBounds), Math.min(rightBounds, leftBounds),
                Math.max(bottomBounds, topBounds), Math.max(rightBounds, leftBounds));
    }
    
    /**
     * Writes lastSynched as epoch milliseconds only when it is set, both coordinate pairs as
     * decimal strings only when a location exists, and radius always. When getLocation() is
     * non-null, getRealLocation() must also be non-null, because it is dereferenced without a
     * check.
     */
    public static JSONObject refAreaToJSON(LocationPreferences.ReferenceArea refArea) throws JSONException {
        JSONObject geofenceJSON = new JSONObject();


        if( refArea.getLastSynched() != null ) {
            geofenceJSON.put("lastSynched", refArea.getLastSynched().getTime());
        }

        if ( refArea.getLocation() != null ){

            geofenceJSON.put("latitude", String.valueOf(refArea.getLocation().getLatitude()) );
            geofenceJSON.put("longitude", String.valueOf(refArea.getLocation().getLongitude()) );

            geofenceJSON.put("realLatitude", String.valueOf(refArea.getRealLocation().getLatitude()) );
            geofenceJSON.put("realLongitude", String.valueOf(refArea.getRealLocation().getLongitude()) );

        }
        geofenceJSON.put("radius", refArea.getRadius());

        return geofenceJSON;
    }

    /**
     * Writes latitude, longitude and altitude as JSON numbers, but accuracy, bearing and speed as
     * strings, which locationFromJSON parses back with Float.parseFloat. A null location yields an
     * empty object.
     */
    public static JSONObject locationToJSON( Location location ) throws JSONException {

        JSONObject locationJSON = new JSONObject();

        if ( location != null) {

            locationJSON.put("latitude", location.getLatitude());
            locationJSON.put("longitude", location.getLongitude());
            locationJSON.put("provider", location.getProvider());
            locationJSON.put("accuracy", String.valueOf(location.getAccuracy()));
            locationJSON.put("bearing", String.valueOf(location.getBearing()));
            locationJSON.put("speed", String.valueOf(location.getSpeed()));
            locationJSON.put("altitude", location.getAltitude());
        }

        return locationJSON;
    }

    /**
     * Reverses locationToJSON. An object without "latitude", such as one made from a null
     * Location, returns null. An object that has it must carry all seven keys, or a JSONException
     * is thrown.
     */
    public static Location locationFromJSON( JSONObject locationJSON ) throws JSONException {

        if ( locationJSON.has( "latitude" ) ){

            String provider = locationJSON.getString( "provider" );

            Location location = new Location( provider );
            location.setLatitude( locationJSON.getDouble( "latitude" ) );
            location.setLongitude( locationJSON.getDouble( "longitude" ) );
            location.setAccuracy( Float.parseFloat( locationJSON.getString( "accuracy" ) ) );
            location.setBearing( Float.parseFloat( locationJSON.getString("bearing") ) );
            location.setSpeed( Float.parseFloat( locationJSON.getString( "speed" ) ) );
            location.setAltitude( locationJSON.getDouble( "altitude" ) );

            return location;
        }
        return null;
    }

    /**
     * Reverses refAreaToJSON. A missing lastSynched becomes new Date(0) rather than null, and both
     * locations are null when "latitude" is absent. When "latitude" is present, the other three
     * coordinate keys are required, and "radius" is always required. The rebuilt locations have an
     * empty provider and only latitude and longitude set.
     */
    public static LocationPreferences.ReferenceArea refAreaFromJSON( JSONObject refAreaJSON ) throws JSONException {

        Location location;
        Location trueLocation;
        long lastSynched = refAreaJSON.optLong("lastSynched",0);
        float latitude, longitude, trueLatitude, trueLongitude;
        int radius;

        if ( refAreaJSON.has("latitude") ) {
            latitude = Float.parseFloat(refAreaJSON.getString("latitude"));
            longitude = Float.parseFloat(refAreaJSON.getString("longitude"));
            trueLatitude = Float.parseFloat(refAreaJSON.getString("realLatitude"));
            trueLongitude = Float.parseFloat(refAreaJSON.getString("realLongitude"));

            location = new Location( "" );
            location.setLatitude( latitude );
            location.setLongitude( longitude );

            trueLocation = new Location( "" );
            trueLocation.setLatitude( trueLatitude );
            trueLocation.setLongitude( trueLongitude );
        } else {
            location = null;
            trueLocation = null;
        }

        radius = refAreaJSON.getInt("radius");

        return new LocationPreferences.ReferenceArea( location, trueLocation, radius, new Date(lastSynched) );
    }


    /**
     * Latitude/longitude box in degrees whose fields are set only in the constructor;
     * getLocationBounds passes the values already ordered, so no min is above its max.
     */
    public static class LocationBounds{
        private float minLatitude;
        private float minLongitude;
        private float maxLatitude;
        private float maxLongitude;

        public LocationBounds(float minLatitude, float minLongitude, float maxLatitude, float maxLongitude){
            this.minLatitude = minLatitude;
            this.minLongitude = minLongitude;
            this.maxLatitude = maxLatitude;
            this.maxLongitude = maxLongitude;
        }

        public float getMinLatitude(){
            return minLatitude;
        }

        public float getMinLongitude(){
            return minLongitude;
        }

        public float getMaxLatitude(){
            return maxLatitude;
        }

        public float getMaxLongitude(){
            return maxLongitude;
        }
    }
}
