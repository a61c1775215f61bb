package com.ai.util.resource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of one test session, shared by its commands and actions; null values are allowed.
 */
public class TestSessionContext {

    private final Long id;
    /**
     * Single calls are synchronized. Compound steps lock the map itself.
     */
    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

    public TestSessionContext(long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The attribute, or fallback when the context has none of that name.
     */
    public Object getAttribute(String name, Object fallback) {
        // Locked so that containsKey and get see the same map. A name stored with a null value
        // returns null, not the fallback.
        synchronized (attributes) {
            return attributes.containsKey(name) ? attributes.get(name) : fallback;
        }
    }

    /**
     * The same id with its own copy of the attributes.
     */
    public TestSessionContext cloneContext() {
        // The map is copied under the lock, since iterating a synchronized map needs it. The
        // values themselves are shared, not copied.
        TestSessionContext copy = new TestSessionContext(id);
        synchronized (attributes) {
            copy.attributes.putAll(attributes);
        }
        return copy;
    }
}
