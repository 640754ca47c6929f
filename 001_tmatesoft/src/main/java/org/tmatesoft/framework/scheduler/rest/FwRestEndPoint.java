/*
 * The three REST endpoint kinds: TRACK, SCHEDULE and CANCEL.
 */
package org.tmatesoft.framework.scheduler.rest;

public enum FwRestEndPoint {
    TRACK,
    SCHEDULE,
    CANCEL
}
