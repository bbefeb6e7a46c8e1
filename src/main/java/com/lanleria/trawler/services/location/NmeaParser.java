/*
 * Turns a chunk of NMEA text into one NmeaPosition. parse drops anything before the first '$',
 * splits the rest into sentences and hands each one to the handler registered for its id in a
 * static map. The handlers write their fields straight into the parser's single position object,
 * which mergeAll then returns. getInstance shares one parser and zeroes that position on each
 * reuse. NmeaPosition is a Location that carries the parsed values in its own fields and can be
 * parcelled.
 */
package com.lanleria.trawler.services.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class NmeaParser {

    /**
     * Keyed by the sentence id without its '$', for example GPGGA; ids not in the map are ignored.
     */
    private final static Map<String, SentenceHandler> sentenceHandlers;
    private static NmeaParser instance = null;
    private NmeaPosition position;

    static {
        sentenceHandlers = new HashMap<>();
        sentenceHandlers.put("GPGGA", new NmeaParser.GgaHandler());
        sentenceHandlers.put("GPGLL", new NmeaParser.GglHandler());
        sentenceHandlers.put("GPRMC", new NmeaParser.RmcHandler());
        sentenceHandlers.put("GPRMZ", new NmeaParser.RmzHandler());
        sentenceHandlers.put("GPVTG", new NmeaParser.VtgHandler());
    }

    public NmeaParser() {
        position = new NmeaPosition(NmeaPosition.class.getSimpleName());
    }

    /**
     * Accepts only unsigned digits with an optional point, such as "4807.038" or ".5". Empty
     * fields, signs, "12." or a field carrying a trailing "*hh" all read as 0.
     */
    private static float parseFloatOrZero(String s) {
        if (s.matches("\\d*\\.?\\d+"))
            return Float.parseFloat(s);

        return 0;
    }

    private static int parseIntOrZero(String s) {
        if (s.matches("\\d*\\.?\\d+"))
            return Integer.parseInt(s);

        return 0;
    }

    /**
     * Copies a field from position2 only when it is non-zero and differs, so a zero never
     * overwrites a known value. Speed and hasFix are not merged here. A null position1 is replaced
     * by position2, which is then returned.
     */
    public static NmeaPosition mergeFields(NmeaPosition position1, NmeaPosition position2) {
        if (position1 == null)
            position1 = position2;

        if (position1.latitude != position2.latitude && position2.latitude != 0)
            position1.latitude = position2.latitude;

        if (position1.longitude != position2.longitude && position2.longitude != 0)
            position1.longitude = position2.longitude;

        if (position1.bearing != position2.bearing && position2.bearing != 0)
            position1.bearing = position2.bearing;

        if (position1.altitude != position2.altitude && position2.altitude != 0)
            position1.altitude = position2.altitude;

        if (position1.satelliteCount != position2.satelliteCount && position2.satelliteCount != 0)
            position1.satelliteCount = position2.satelliteCount;

        if (position1.time != position2.time && position2.time != 0)
            position1.time = position2.time;

        return position1;
    }

    /**
     * Drops any text before the first '$', so "x,$GPGGA..." becomes "$GPGGA...". Text with no '$'
     * becomes empty and leaves the position unchanged.
     */
    private String trimToDollar(String data) {
        int index = data.indexOf("$");

        if (index >= 0) {
            return data.substring(index);
        }

        return "";
    }

    /**
     * Lazily creates one shared parser, and each later call zeroes its position first. Because
     * parse returns that very object, a result kept from an earlier call is cleared too.
     */
    public static NmeaParser getInstance() {
        if (instance == null)
            instance = new NmeaParser();
        else
            instance.position.reset();

        return instance;
    }

    /**
     * Reads ddmm.mmmm as two degree digits plus minutes over 60. Example: "4807.038" with "N"
     * gives 48 + 7.038/60 ≈ 48.1173; "S" negates the value, and input shorter than two characters
     * gives 0.
     */
    private static float parseLatitude(String placeValue, String dir) {
        float value = 0;

        if (placeValue.length() < 2)
            return value;

        value = parseFloatOrZero(placeValue.substring(2)) / (float) 60 +
                parseFloatOrZero(placeValue.substring(0, 2));

        if (dir.startsWith("S"))
            value = -value;

        return value;
    }

    /**
     * Works the same way for dddmm.mmmm with three degree digits: "01131.000" with "E" gives 11 +
     * 31/60 ≈ 11.5167, and "W" negates the value.
     */
    private static float parseLongitude(String placeValue, String dir) {
        float value = 0;

        if (placeValue.length() < 3)
            return value;

        value = parseFloatOrZero(placeValue.substring(3)) / (float) 60 +
                parseFloatOrZero(placeValue.substring(0, 3));

        if (dir.startsWith("W"))
            value = -value;

        return value;
    }

    /**
     * Folds each position into the parser's own position, taking speed only while the held speed
     * is still zero and the new one is positive.
     */
    private NmeaPosition mergeAll(NmeaPosition... positions) {
        for (NmeaPosition position : positions) {
            mergeFields(this.position, position);
            if (this.position.speed == 0 &&
                    position.speed > 0)
                this.position.speed = position.speed;
        }

        return this.position;
    }

    /**
     * components[0] is the id, so the indexes match the NMEA field numbers. Every '$' sentence,
     * known or not, refreshes hasFix afterwards.
     */
    private NmeaPosition parseSentence(String sentence) {
        if (sentence.startsWith("$")) {
            String[] components = sentence.substring(1).split(",");
            String sentenceId = components[0];
            if (sentenceHandlers.containsKey(sentenceId)) {
                SentenceHandler sentenceHandler = sentenceHandlers.get(sentenceId);
                sentenceHandler.handle(components, position);
            }

            position.updateHasFix();
        }

        return this.position;
    }

    /**
     * Handlers assign fields directly, so when two sentences set the same field, such as time in
     * GGA and RMC, the later one in the chunk wins, even if it parsed as 0.
     */
    public NmeaPosition parse(String data) {
        data = trimToDollar(data);
        // split before every '$' so each sentence keeps its prefix
        String[] sentences = data.split("(?=\\$)");
        NmeaPosition[] positions = new NmeaPosition[sentences.length];
        for (int i = 0; i < sentences.length; i++) {
            positions[i] = parseSentence(sentences[i]);
        }

        return mergeAll(positions);
    }

    /**
     * GGA fields: time 1, latitude 2-3, longitude 4-5, satellites 7, altitude 9. Time stays the
     * raw hhmmss number, e.g. "123519" gives 123519.0.
     */
    static class GgaHandler implements SentenceHandler {
        @Override
        public boolean handle(String[] components, NmeaPosition location) {
            if (components.length > 1)
                location.time = parseFloatOrZero(components[1]);
            if (components.length > 3)
                location.latitude = parseLatitude(components[2], components[3]);
            if (components.length > 5)
                location.longitude = parseLongitude(components[4], components[5]);
            if (components.length > 7)
                location.satelliteCount = parseIntOrZero(components[7]);
            if (components.length > 9)
                location.altitude = parseFloatOrZero(components[9]);

            return true;
        }
    }

    /**
     * GLL fields: latitude 1-2, longitude 3-4, time 5.
     */
    static class GglHandler implements SentenceHandler {
        @Override
        public boolean handle(String[] components, NmeaPosition location) {
            if (components.length > 2)
                location.latitude = parseLatitude(components[1], components[2]);
            if (components.length > 4)
                location.longitude = parseLongitude(components[3], components[4]);
            if (components.length > 5)
                location.time = parseFloatOrZero(components[5]);

            return true;
        }
    }

    /**
     * RMC fields: time 1, latitude 3-4, longitude 5-6, speed 7 and bearing 8; field 2 is not read.
     */
    static class RmcHandler implements SentenceHandler {
        @Override
        public boolean handle(String[] components, NmeaPosition location) {
            if (components.length > 1)
                location.time = parseFloatOrZero(components[1]);
            if (components.length > 4)
                location.latitude = parseLatitude(components[3], components[4]);
            if (components.length > 6)
                location.longitude = parseLongitude(components[5], components[6]);
            if (components.length > 7)
                location.speed = parseFloatOrZero(components[7]);
            if (components.length > 8)
                location.bearing = parseFloatOrZero(components[8]);

            return true;
        }
    }

    /**
     * Reads only field 1, as altitude.
     */
    static class RmzHandler implements SentenceHandler {
        @Override
        public boolean handle(String[] components, NmeaPosition location) {
            if (components.length > 1)
                location.altitude = parseFloatOrZero(components[1]);

            return true;
        }
    }

    /**
     * Reads only field 3, as the bearing.
     */
    static class VtgHandler implements SentenceHandler {
        @Override
        public boolean handle(String[] components, NmeaPosition location) {
            if (components.length > 3)
                location.bearing = parseFloatOrZero(components[3]);

            return true;
        }
    }

    /**
     * Writes parsed fields into the given position; parseSentence ignores the returned flag.
     */
    interface SentenceHandler {
        boolean handle(String[] components, NmeaPosition location);
    }

    /**
     * getAltitude, getLatitude, getLongitude and getTime are overridden to return these fields, so
     * values set through Location's setters do not show up in them.
     */
    public static class NmeaPosition extends Location implements Parcelable {

        /**
         * Must read in the exact order that writeToParcel writes: provider, time, latitude,
         * longitude, hasFix as 1 or 0, satellites, bearing, altitude, speed.
         */
        public static final Creator<NmeaPosition> CREATOR = new Creator<NmeaPosition>() {
            @Override
            public NmeaPosition createFromParcel(Parcel in) {
                NmeaPosition position = new NmeaPosition(in.readString());
                position.time = in.readFloat();
                position.latitude = in.readFloat();
                position.longitude = in.readFloat();
                position.hasFix = (in.readInt() == 1);
                position.satelliteCount = in.readInt();
                position.bearing = in.readFloat();
                position.altitude = in.readFloat();
                position.speed = in.readFloat();
                return position;
            }

            @Override
            public NmeaPosition[] newArray(int size) {
                return new NmeaPosition[size];
            }
        };
        public float time = 0;
        public float latitude = 0;
        public float longitude = 0;
        public boolean hasFix = false;
        public int satelliteCount = 0;
        public float bearing = 0;
        public float altitude = 0;
        public float speed = 0;
        String provider;

        public NmeaPosition(String provider) {
            super(provider);
            this.provider = provider;
        }

        /**
         * True when every argument equals zero, and also when no arguments are given.
         */
        private static boolean allZero(float... args) {
            boolean retVal = true;
            for (float f : args) {
                retVal &= (f == 0);
            }

            return retVal;
        }

        @Override
        public String toString() {
            return "";
        }

        public float getAltitudeMeters() {
            return altitude;
        }

        public float getBearingDegrees() {
            return bearing;
        }

        public float getLatitudeDegrees() {
            return latitude;
        }

        public float getLongitudeDegrees() {
            return longitude;
        }

        float getTimeMillis() {
            return time;
        }

        public float getSpeedKnots() {
            return speed;
        }

        public float getVelocity() {
            return getSpeedKnots();
        }

        public float getDirection() {
            return getBearingDegrees();
        }

        @Override
        public double getAltitude() {
            return getAltitudeMeters();
        }

        @Override
        public double getLatitude() {
            return getLatitudeDegrees();
        }

        @Override
        public double getLongitude() {
            return getLongitudeDegrees();
        }

        /**
         * The cast drops any fraction, so 123519.5 gives 123519; the value is not an epoch time.
         */
        @Override
        public long getTime() {
            return (long) time;
        }

        /**
         * hasFix is not counted, so a non-zero satelliteCount alone is enough.
         */
        public boolean hasData() {
            return !allZero(getTimeMillis(), latitude, longitude, satelliteCount, bearing,
                    getAltitudeMeters(), speed);
        }

        /**
         * Both values must be non-zero, so a position exactly on the equator or the prime meridian
         * reads as having no coordinates.
         */
        public boolean hasCoordinates() {
            return (latitude != 0 && longitude != 0);
        }

        /**
         * Among the handlers only GGA sets satelliteCount, so a fix needs a GGA sentence reporting
         * at least one satellite.
         */
        void updateHasFix() {
            hasFix = (satelliteCount > 0);
        }

        /**
         * Zeroes the parsed fields but keeps the provider, and does not call Location's reset.
         */
        @Override
        public void reset() {
            time = 0;
            latitude = 0;
            longitude = 0;
            hasFix = false;
            satelliteCount = 0;
            bearing = 0;
            altitude = 0;
            speed = 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Location's own state is not written, only these nine values.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(provider);
            dest.writeFloat(time);
            dest.writeFloat(latitude);
            dest.writeFloat(longitude);
            dest.writeInt(hasFix ? 1 : 0);
            dest.writeInt(satelliteCount);
            dest.writeFloat(bearing);
            dest.writeFloat(altitude);
            dest.writeFloat(speed);
        }
    }

}
