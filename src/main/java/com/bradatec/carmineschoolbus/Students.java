/*
 * Gson-decoded student record, kept as JSON by UserLocalStore, whose getActiveStudent picks one by
 * comparing studentId with the selection, ignoring case. The pickup and drop routes each carry
 * their own time window.
 */
package com.bradatec.carmineschoolbus;

/**
 * A student of the logged-in parent, as the server sends it.
 */
public class Students {
    public MongoId _id;
    public String studentId;
    public String name;
    public int nbcount;
    public long featuresAllowed;
    public String gps_user_email;
    public School school;
    public BusRoute pickupRoute;
    public BusRoute dropRoute;

    public MongoId get_id() {
        return _id;
    }

    public String getStudentId() {
        return studentId;
    }

    public int getNbcount() {
        return nbcount;
    }

    public BusRoute getPickupRoute() {
        return pickupRoute;
    }

    public BusRoute getDropRoute() {
        return dropRoute;
    }
}
