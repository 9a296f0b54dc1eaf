package com.bradatec.carmineschoolbus;

public class Constants {
    /** Student feature bit: the map shows the bus speed. */
    public static final long BIT_SHOW_SPEED = 1;
    /** Student feature bit: the menu hides the pickup/drop route change. */
    public static final long DONT_SHOW_PICKUP_DROP_ROUTE_CHANGE_ACCESS = 2;
    /** The school-bus server; by default the stand-in on this machine (stubs/server.py). */
    public static String BASE_URL = "http://127.0.0.1:8080/";
}
