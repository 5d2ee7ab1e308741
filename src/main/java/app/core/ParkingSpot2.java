/*
 * Holds one parking spot's location, grade, availability type, old flag, last time and address as
 * public fields, with read accessors and a one-line text form for logging or display.
 */
package app.core;

import java.sql.Timestamp;

public class ParkingSpot2 {
    /**
     * Codes for the type field; the constructor stores any int without checking it against these.
     */
    public static final int TYPE_DAY_WINDOW = 1;
    public static final int TYPE_WORKDAYS_WINDOW = 2;
    public static final int TYPE_WORKDAY_MORNINGS = 3;
    public static final int TYPE_WORKDAY_AFTERNOONS = 4;
    public static final int TYPE_WORKDAYS = 5;
    public static final int TYPE_ALL_DAYS = 6;
    public String address;
    public int grade;
    /**
     * Has no getter and is read only by toString here.
     */
    public Timestamp lastTime;
    public LatLng location;
    public boolean old;
    public int type;

    public ParkingSpot2(LatLng location, int grade, int type, boolean old, Timestamp lastTime, String address) {
        this.location = location;
        this.grade = grade;
        this.type = type;
        this.old = old;
        this.lastTime = lastTime;
        this.address = address;
    }

    public LatLng getLocation() {
        return this.location;
    }

    public int getGrade() {
        return this.grade;
    }

    public int getType() {
        return this.type;
    }

    public boolean isOld() {
        return this.old;
    }

    public String getAddress() {
        return this.address;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if location or lastTime is null, since both are
        // dereferenced; a null address just prints as null.
        return "Lat: " + this.location.getLatitude() + " Long: " + this.location.getLongitude() + " Type: " + this.type + " Grade: " + this.grade + " Old: " + this.old + " Last: " + this.lastTime.toString() + " Addr: " + this.address;
    }
}
