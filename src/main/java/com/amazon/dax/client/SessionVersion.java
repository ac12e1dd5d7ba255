package com.amazon.dax.client;

/**
 * An identity token for one session of a node: results that carry an older token are ignored.
 * Tokens are compared by identity only.
 */
public final class SessionVersion {
    /**
     * No fields and no equals, so tokens compare by identity.
     */
    private SessionVersion() {
    }

    public static SessionVersion create() {
        return new SessionVersion();
    }
}
