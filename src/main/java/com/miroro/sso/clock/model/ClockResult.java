package com.miroro.sso.clock.model;

/**
 * Clock status of an associate: true when clocked in.
 */
public class ClockResult {
    public boolean status;

    public ClockResult(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Gives just "true" or "false".
        return String.valueOf(status);
    }
}
