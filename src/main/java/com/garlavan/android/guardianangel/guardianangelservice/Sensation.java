/*
 * Holds one timestamped report from a source id. Its type picks which single payload it carries: a
 * device or player name, a visibility flag, player points, an azimuth or a Location. The others
 * stay at their defaults. The text form is space-separated: source id, sequence, timestamp, the
 * type's one-letter code, then the payload. The String constructor parses this form and toString
 * writes it. The typed constructors build a sensation directly and reject a type that does not fit
 * their payload. SensationManager reads the getters to route each sensation to a receiver.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.location.Location;
import android.util.Log;

public class Sensation {
    /**
     * Each constant carries a one-letter code, which is the fourth token of the text form.
     */
    public enum SensationType {

        DeviceAddress("D"), DeviceName("N"), Visibility("V"), PlayerName("P"), PlayerPoints("Q"), Location("L"), Azimuth("A"), Shot("S"), Hit("H"), Unknown("U");

        private String code;

        private SensationType(String code) {
            this.code = code;
        }

        /**
         * Scans values() and compares case-insensitively, so "l" and "L" both give Location and
         * "U" gives Unknown. A null code or a code that matches no constant throws
         * IllegalArgumentException instead of returning Unknown.
         */
        public static SensationType fromCode(String code) {
            if (code != null) {
                for (SensationType type : SensationType.values()) {
                    if (code.equalsIgnoreCase(type.code)) {
                        return type;
                    }
                }
            }

    		throw new IllegalArgumentException("No constant with text " + code + " found");
    	}

        public String getCode() {
            return code;
        }
    }

    private String sourceId;
    /**
     * Written by toString and set by every constructor, but no getter reads it back.
     */
    private int sequence = 0;
    private long timestamp = 0;
    private SensationType type;
    private String deviceName;
    private boolean visible;
    private String playerName;
    private long playerPoints;
    private Location location;
    private float azimuth;

    // Parses "<sourceId> <sequence> <timestamp> <code> [values...]" as produced by toString().
    public Sensation(String text) {
        // Every field is reset first. On a failed parse type ends as Unknown, though sourceId and
        // any number already parsed keep their values.
        sourceId = null;
        sequence = 0;
        timestamp = 0;
        type = SensationType.Unknown;
        deviceName = null;
        visible = false;
        playerName = null;
        playerPoints = 0;
        location = null;
        azimuth = 0;
        boolean validSensation = false;
        // String.split drops trailing empty strings, so "a1 2 500 D " still yields exactly four
        // parts. Fewer than four parts skips parsing and leaves the sensation Unknown.
        String[] parts = text.split(" ");
        if (parts.length >= 4) {
            boolean errorFlag = false;
            sourceId = parts[0];
            // Only these two numbers are guarded. If sequence parses but timestamp fails, sequence
            // keeps its parsed value while errorFlag blocks the rest.
            try {
                sequence = Integer.parseInt(parts[1]);
                timestamp = Long.parseLong(parts[2]);
            }
            catch (NumberFormatException e) {
                errorFlag = true;
                Log.e("Sensation", "Sensation(" + text + ")", e);
            }
            if (!errorFlag) {
                // fromCode is outside the try, so an unrecognised code makes the constructor throw
                // IllegalArgumentException.
                SensationType t = SensationType.fromCode(parts[3]);
                // DeviceAddress has no payload and is valid with four tokens. Any extra tokens are
                // ignored.
                if (t == SensationType.DeviceAddress) {
                    type = t;
                    validSensation = true;
                }
                else if (parts.length >= 5) {
                    if (t == SensationType.DeviceName) {
                        type = t;
                        // All remaining tokens are rejoined, so names may contain spaces: "a1 2
                        // 500 N My Phone" gives deviceName "My Phone".
                        deviceName = join(parts, 4, parts.length - 1);
                        validSensation = true;
                    }
                    else if (t == SensationType.Visibility) {
                        type = t;
                        // parseBoolean never throws. Anything other than "true", in any case,
                        // gives false.
                        visible = Boolean.parseBoolean(parts[4]);
                        validSensation = true;
                    }
                    else if (t == SensationType.PlayerName) {
                        type = t;
                        playerName = join(parts, 4, parts.length - 1);
                        validSensation = true;
                    }
                    else if (t == SensationType.PlayerPoints) {
                        type = t;
                        // These value parses are outside the try, so a malformed number throws
                        // NumberFormatException out of the constructor.
                        playerPoints = Long.parseLong(parts[4]);
                        validSensation = true;
                    }
                    else if (t == SensationType.Azimuth) {
                        type = t;
                        azimuth = Float.parseFloat(parts[4]);
                        validSensation = true;
                    }
                    else if (parts.length >= 9) {
                        if (t == SensationType.Location) {
                            type = t;
                            location = new Location("default");
                            location.setAccuracy(Float.parseFloat(parts[4]));
                            location.setLatitude(Double.parseDouble(parts[5]));
                            location.setLongitude(Double.parseDouble(parts[6]));
                            location.setSpeed(Float.parseFloat(parts[7]));
                            location.setTime(Long.parseLong(parts[8]));
                            validSensation = true;
                        }
                    }
                    else {
                        // Reached by Location, Shot, Hit or Unknown with five to eight tokens, so
                        // these throw IllegalArgumentException instead of becoming Unknown.
                        throw new IllegalArgumentException();
                    }
                }
            }
        }
        // Covers every branch that did not set the flag, such as a payload type with only four
        // tokens or a number-format failure.
        if (!validSensation) {
            type = SensationType.Unknown;
        }
    }

    /**
     * Builds only DeviceAddress sensations. Any other token throws IllegalArgumentException.
     */
    public Sensation(String id, int sequence, long timestamp, SensationType token) {
        this.sequence = 0;
        this.timestamp = 0;
        if (token != SensationType.DeviceAddress) {
            throw new IllegalArgumentException();
        }
        else {
            sourceId = id;
            this.sequence = sequence;
            this.timestamp = timestamp;
            type = token;
            deviceName = null;
            visible = false;
            playerName = null;
            playerPoints = 0;
            location = null;
            azimuth = 0;
        }
    }

    /**
     * toString reads accuracy, latitude and the other values from this object, so a Location
     * sensation needs a non-null location to be printed.
     */
    public Sensation(String id, int sequence, long timestamp, SensationType token, Location location) {
        this.sequence = 0;
        this.timestamp = 0;
        if (token != SensationType.Location) {
            throw new IllegalArgumentException();
        }
        else {
            sourceId = id;
            this.sequence = sequence;
            this.timestamp = timestamp;
            type = token;
            deviceName = null;
            visible = false;
            playerName = null;
            playerPoints = 0;
            this.location = location;
            azimuth = 0;
        }
    }

    /**
     * Takes either name type. The switch fills the matching name field and nulls the other one.
     */
    public Sensation(String id, int sequence, long timestamp, SensationType token, String name) {
        this.sequence = 0;
        this.timestamp = 0;
        if (token != SensationType.DeviceName && token != SensationType.PlayerName) {
            throw new IllegalArgumentException();
        }
        else {
            sourceId = id;
            this.sequence = sequence;
            this.timestamp = timestamp;
            type = token;
            switch (token) {
                case DeviceName:
                    deviceName = name;
                    playerName = null;
                    break;
                case PlayerName:
                    deviceName = null;
                    playerName = name;
                    break;
            }
            visible = false;
            playerPoints = 0;
            location = null;
            azimuth = 0;
        }
    }

    /**
     * Both bounds are inclusive and from must be a valid index. join(["x","My","Phone"], 1, 2)
     * gives "My Phone".
     */
    private String join(String[] parts, int from, int to) {
        String name = new String(parts[from]);
        for (int index = from + 1; index <= to; index++) {
            name = name.concat(" ").concat(parts[index]);
        }
        return name;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Location getLocation() {
        return location;
    }

    public String getPlayerName() {
        return playerName;
    }

    public long getPlayerPoints() {
        return playerPoints;
    }

    public SensationType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        // Each branch writes the same four-token header the String constructor reads, then the
        // payload for that type. A null sourceId is written as "null".
        if (type == SensationType.DeviceAddress) {
            return new StringBuilder().append(sourceId).append(' ').append(Integer.toString(sequence)).append(' ').append(Long.toString(timestamp)).append(' ').append(type.getCode()).toString();
        }
        if (type == SensationType.DeviceName) {
            return new StringBuilder().append(sourceId).append(' ').append(Integer.toString(sequence)).append(' ').append(Long.toString(timestamp)).append(' ').append(type.getCode()).append(' ').append(deviceName).toString();
        }
        if (type == SensationType.Visibility) {
            return new StringBuilder().append(sourceId).append(' ').append(Integer.toString(sequence)).append(' ').append(Long.toString(timestamp)).append(' ').append(type.getCode()).append(' ').append(visible).toString();
        }
        if (type == SensationType.PlayerName) {
            return new StringBuilder().append(sourceId).append(' ').append(Integer.toString(sequence)).append(' ').append(Long.toString(timestamp)).append(' ').append(type.getCode()).append(' ').append(playerName).toString();
        }
        if (type == SensationType.PlayerPoints) {
            return new StringBuilder().append(sourceId).append(' ').append(Integer.toString(sequence)).append(' ').append(Long.toString(timestamp)).append(' ').append(type.getCode()).append(' ').append(Long.toString(playerPoints)).toString();
        }
        if (type == SensationType.Location) {
            // Writes the five location values in the order the parser reads them, so a parsed
            // Location prints back in the same layout.
            return new StringBuilder().append(sourceId).append(' ').append(Integer.toString(sequence)).append(' ').append(Long.toString(timestamp)).append(' ').append(type.getCode()).append(' ').append(Float.toString(location.getAccuracy())).append(' ').append(Double.toString(location.getLatitude())).append(' ').append(Double.toString(location.getLongitude())).append(' ').append(Float.toString(location.getSpeed())).append(' ').append(Long.toString(location.getTime())).toString();
        }
        else {
            // Azimuth, Shot, Hit and Unknown all take this branch and write only the four header
            // tokens.
            return new StringBuilder().append(sourceId).append(' ').append(Integer.toString(sequence)).append(' ').append(Long.toString(timestamp)).append(' ').append(type.getCode()).toString();
        }
    }
}
