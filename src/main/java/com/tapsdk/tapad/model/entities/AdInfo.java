/*
 * Plain ad record holding ids, bid price, trackback data and optional app download info.
 */
package com.tapsdk.tapad.model.entities;

public final class AdInfo {
    public TrackBackData trackBackData;
    public String trackId;
    public long spaceId;
    public double bidPrice;
    public long minaId;
    public AppInfo appInfo;
}
