package com.bradatec.carmineschoolbus;

/**
 * The server's answer to a command: error is false on success, message is shown to the user.
 */
public class ApiResponse {
    public boolean error;
    public String message;
}
