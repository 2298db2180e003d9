/*
 * Splits a latitude or longitude into whole degrees, minutes and seconds after shifting it by half
 * its range, and steps the result one second at a time. adjust carries seconds into minutes and
 * minutes into degrees, then clamps latitude to 0..180 and wraps longitude around 0..360.
 */
package com.mibelor.app.datatypes;

public class Coordinate {
    final public int Maxlatitude = 180;
    final public int Maxlongitude = Maxlatitude * 2;
    public static enum CoordType {
        latitude, longitude
    };

    public CoordType type;
    public int grads, mins, secs;
    public double value, AbsoluteValue;

    protected Coordinate(double v, CoordType t) {
        type = t;
        value = v;
        // Half of getMax is 90 for latitude and 180 for longitude, so latitude -33.5 becomes 56.5
        // and longitude -70.25 becomes 109.75.
        AbsoluteValue = v + getMax() / 2;
        grads = (int) AbsoluteValue;
        // Tracing 56.5: grads 56, minsComplete 30.0, mins 30, secs 0.
        double minsComplete = (AbsoluteValue - grads) * 60;
        mins = (int) minsComplete;
        secs = Math.abs((int) ((minsComplete - mins) * 60));
        mins = Math.abs(mins);
        adjust();
    }

    /**
     * Used by inc and dec; copies only type and the degree, minute and second parts, so getValue
     * on a copy returns 0.0.
     */
    private Coordinate(Coordinate Coord) {
        type = Coord.type;
        grads = Coord.grads;
        mins = Coord.mins;
        secs = Coord.secs;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Always seven digits, three for degrees and two each for minutes and seconds: 56°30'0"
        // prints as "0563000".
        return String.format("%03d", grads) + String.format("%02d", mins)
                + String.format("%02d", secs);
    }

    /**
     * Returns a new Coordinate one second higher and leaves this one unchanged, e.g. 56°59'59"
     * becomes 57°0'0".
     */
    public Coordinate inc() {
        Coordinate value = new Coordinate(this);
        value.secs++;
        value.adjust();
        return value;
    }

    public Coordinate dec() {
        Coordinate value = new Coordinate(this);
        value.secs--;
        value.adjust();
        return value;
    }

    private int getMax() {
        return type == CoordType.latitude ? Maxlatitude : Maxlongitude;
    }

    private void adjust() {
        // Carries handle one-second overflow only, which is all the constructor, inc and dec
        // produce.
        if (secs == 60) {
            secs = 0;
            mins++;
        }
        if (secs == -1) {
            secs = 59;
            mins--;
        }
        if (mins == 60) {
            mins = 0;
            grads++;
        }
        if (mins == -1) {
            mins = 59;
            grads--;
        }

        if (type == CoordType.latitude) {
            // Exactly 180°0'0" is kept; anything past it is pulled back to 179°59'59".
            if (grads == getMax() && !(secs == 0 && mins == 0)) {
                grads = getMax() - 1;
                secs = 59;
                mins = 59;
            }
            if (grads == -1) {
                grads = 0;
                mins = 0;
                secs = 1;
            }
        } else {
            // Longitude wraps: 360° becomes 0°0'0", and any negative degree becomes 359°59'59".
            if (grads == getMax()) {
                grads = 0;
                mins = 0;
                secs = 0;
            }
            if (grads < 0) {
                grads = 359;
                mins = 59;
                secs = 59;
            }
        }
    }
}
