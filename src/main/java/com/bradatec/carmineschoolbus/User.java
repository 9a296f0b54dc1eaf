package com.bradatec.carmineschoolbus;

/**
 * The logged-in parent, known by mobile number.
 */
public class User {
    public String mobile;

    public User(String mobile) {
        this.mobile = mobile;
    }
}
