package com.google.android.gms.analytics;

/**
 * Stand-in for the analytics tracker: App's three switches are taken and nothing is sent.
 */
public class Tracker {
    public void T(boolean on) {
    }

    public void R(boolean on) {
    }

    public void S(boolean on) {
    }
}
