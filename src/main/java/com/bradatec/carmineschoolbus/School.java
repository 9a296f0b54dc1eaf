/*
 * Gson-decoded school nested in a student: its server id and name.
 */
package com.bradatec.carmineschoolbus;

public class School {
    public MongoId _id;
    public String name;

    public MongoId get_id() {
        return _id;
    }
}
