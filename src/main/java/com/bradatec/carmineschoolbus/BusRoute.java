package com.bradatec.carmineschoolbus;

/**
 * A pickup or drop route of a school, with its bus and its time window ("H:mm").
 */
public class BusRoute {
    public MongoId _id;
    public String name;
    public String vehicleName;
    public String imei;
    public String startTime;
    public String endTime;
    public String moushee_name;
    public String moushee_mobile;
    public long featuresAllowed;

    public MongoId get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
