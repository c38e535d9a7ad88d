package com.peldedex.android.med.io.model;

import java.util.List;

/**
 * A workout as it is kept in the realtime database; two workouts with the same id are equal.
 */
public class Workout {
    public String id;
    public String name;
    public String icon;
    public String color;
    public long startTime;
    public long endTime;
    public long updateTime;
    public long duration;
    public int steps;
    public List<Coordinate> coordinates;

    public static class Coordinate {
        public double lat;
        public double lon;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Workout && id != null && id.equals(((Workout) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
