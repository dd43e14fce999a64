/*
 * Only STARTED makes the network list hide a row's size and duration.
 */
package com.raltatia.ui.analytics;

/**
 * State of one network load in the analytics overlay's network list.
 */
public enum Status {
    STARTED, COMPLETED, CANCELLED, ERROR
}
