/*
 * Pairs a key with its construction time; lastUpdated is never set here, so it starts at zero.
 */
package com.tapsdk.tapad;

public final class TimedKey {
    public final String key;
    public final long createdAt;
    public long lastUpdated;

    public TimedKey(String key) {
          this.key = key;
          this.createdAt = System.currentTimeMillis();
    }
}
