/*
 * Process-wide session registry. getInstance creates the single instance lazily, using
 * double-checked locking on a volatile field. openSession stores a TimedKey under the given id and
 * replaces any earlier entry with that id. currentSessionId is never assigned in this class;
 * callers set it.
 */
package com.tapsdk.tapad;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话登记：each opened session is kept as a TimedKey under its id.
 */
public final class SessionRegistry {

    public static volatile SessionRegistry instance;

    public volatile String currentSessionId;
    public final ConcurrentHashMap<String, TimedKey> sessions = new ConcurrentHashMap<>();

    public static SessionRegistry getInstance() {
        if (instance == null) {
            synchronized (SessionRegistry.class) {
                if (instance == null) {
                    instance = new SessionRegistry();
                }
            }
        }
        return instance;
    }

    public void openSession(String id) {
        sessions.put(id, new TimedKey(id));
    }
}
