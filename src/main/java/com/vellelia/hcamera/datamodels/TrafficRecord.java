/*
 * Mutable pair of byte counts; both are zero until the fields are assigned.
 */
package com.vellelia.hcamera.datamodels;

/**
 * Bytes sent and received, as android.net.TrafficStats counts them.
 */
public class TrafficRecord {

    public long sentBytes;
    public long recievedBytes;
}
