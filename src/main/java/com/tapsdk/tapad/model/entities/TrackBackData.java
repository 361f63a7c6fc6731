/*
 * Request id and space id carried back with an ad.
 */
package com.tapsdk.tapad.model.entities;

public final class TrackBackData {
    public String requestId;
    public long spaceId;
}
