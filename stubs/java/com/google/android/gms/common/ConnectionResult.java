package com.google.android.gms.common;

// SKELETON: compile stand-in, to be replaced by its issue
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
