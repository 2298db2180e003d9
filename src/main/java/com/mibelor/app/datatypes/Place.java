/*
 * Groups a list of Yipis under one Position, with a display name, a time and a flag for whether
 * more exist. Ordering and both equals overloads go through Position.compareTo, so two Places are
 * equal when their positions compare as 0. hashCode parses the position's string form as a long.
 */
package com.mibelor.app.datatypes;

import android.location.Location;

import com.mibelor.app.common.Log;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Place implements Comparable<Place> {

    public List<Yipi> yipis = new LinkedList<Yipi>();
    public boolean nameIsMissing = false;
    private String stringPosition = "";
    private boolean hasMore = false;
    private Position position;
    private long time;

    private static final String TAG = "Place";

    public Place() {
        this.yipis = new LinkedList<Yipi>();
        stringPosition = "";
    }

    public Place(Position latLng) {
        this();
        position = latLng;
    }

    @Override
    public int hashCode() {
        long code = 0;
        // Position's toString must yield a decimal integer string or parseLong throws; a null
        // position hashes to 0.
        if (position != null)
            code = Long.parseLong(position.toString());
        return (int) code;
    }

    @Override
    public int compareTo(Place another) {
        // Both positions must be set; a Place without one throws NullPointerException here and in
        // both equals overloads.
        return position.compareTo(another.getPosition());
    }

    /**
     * return true if stringposition has been set up
     */
    public boolean setStringPosition(String name) {
        // Accepts any value, including null, and the result is always true.
        stringPosition = name;
        return true;
    }

    public String getStringPosition() {
        return stringPosition;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Location getLocation() {
        // Builds a fresh Location on each call with provider "view_place", the stored coordinates
        // and the current time, so two calls differ in time.
        Location l = new Location("view_place");
        l.setLatitude(position.getLatitude());
        l.setLongitude(position.getLongitude());
        l.setTime(new Date().getTime());
        return l;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections that call equals(Object) still
     * compare by identity.
     */
    public boolean equals(Place o) {
        return (compareTo(o) == 0);
    }

    public boolean equals(Position o) {
    	// Logs the cell coordinates of both sides before comparing.
    	Log.d(TAG, String.format("view_place %f, %f <=> %f, %f position", position.getCellLatitude(), position.getCellLongitude(), o.getCellLatitude(), o.getCellLongitude()));
        return (position.compareTo(o) == 0);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
