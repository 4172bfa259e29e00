/*
 * Only MEDIUM exists here; the library also offers LOW, HIGH and IMMEDIATE.
 */
package com.androidnetworking.common;

/**
 * Stand-in for Fast Android Networking's request priority. The stand-in runs requests in the
 * order they are made, so the priority is only recorded.
 */
public enum Priority {
    MEDIUM
}
