package com.bradatec.carmineschoolbus;

/**
 * A server id as the server sends it: {"$oid": "..."}.
 */
public class MongoId {
    public String $oid;

    public String get$oid() {
        return $oid;
    }
}
