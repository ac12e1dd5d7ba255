package com.amazon.dax.bits.disco;

import com.amazon.cbor.CborInputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * One node of a cluster, as the endpoints call lists it. On the wire it is a definite map with
 * text keys "hostname" (text), "address" (bytes, 4 or 16, or absent), "port" (uint), "role"
 * (uint, the Role ordinal) and "leaderSessionId" (int); other keys are skipped.
 */
public class ServiceEndpoint {
    /**
     * The wire role is the ordinal, so LEADER is 0 and REPLICA is 1. Reordering the constants
     * changes the meaning of received values.
     */
    public enum Role {
        LEADER, REPLICA
    }

    private final String mHostname;
    private final byte[] mAddress;
    private final int mPort;
    private final Role mRole;
    private final long mLeaderSessionId;

    public ServiceEndpoint(String hostname, byte[] address, int port, Role role, long leaderSessionId) {
        mHostname = hostname;
        // The array is kept as given, not copied, so later changes to it alter equals and
        // hashCode.
        mAddress = address;
        mPort = port;
        mRole = role;
        mLeaderSessionId = leaderSessionId;
    }

    /**
     * Keys may come in any order, and a repeated key keeps its last value. Absent keys leave a
     * null hostname, address and role, and 0 for port and leaderSessionId.
     */
    public static ServiceEndpoint readFrom(CborInputStream in) throws IOException {
        String hostname = null;
        byte[] address = null;
        int port = 0;
        Role role = null;
        long leaderSessionId = 0;
        for (int n = in.readMapLength(); n > 0; n--) {
            Object key = in.readObject();
            if ("hostname".equals(key)) {
                hostname = (String) in.readObject();
            } else if ("address".equals(key)) {
                // A value of any other type fails the cast with ClassCastException.
                address = (byte[]) in.readObject();
            } else if ("port".equals(key)) {
                port = in.readInt();
            } else if ("role".equals(key)) {
                // A value outside 0..1 throws ArrayIndexOutOfBoundsException.
                role = Role.values()[in.readInt()];
            } else if ("leaderSessionId".equals(key)) {
                leaderSessionId = in.readLong();
            } else {
                in.skipObject();
            }
        }
        return new ServiceEndpoint(hostname, address, port, role, leaderSessionId);
    }

    public String hostname() {
        return mHostname;
    }

    /** The raw IP address; null or empty when the host name must be resolved. */
    public byte[] address() {
        return mAddress;
    }

    public int port() {
        return mPort;
    }

    public Role role() {
        return mRole;
    }

    /** 0 when there is no leader, -1 when replication is not enabled. */
    public long leaderSessionId() {
        return mLeaderSessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceEndpoint)) {
            return false;
        }
        ServiceEndpoint other = (ServiceEndpoint) o;
        // Addresses compare by content, which matches the use of Arrays.hashCode in hashCode.
        return Objects.equals(mHostname, other.mHostname) && Arrays.equals(mAddress, other.mAddress)
                && mPort == other.mPort && mRole == other.mRole && mLeaderSessionId == other.mLeaderSessionId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mHostname, Arrays.hashCode(mAddress), mPort, mRole, mLeaderSessionId);
    }

    @Override
    public String toString() {
        return "ServiceEndpoint{hostname=" + mHostname + ", address=" + Arrays.toString(mAddress) + ", port=" + mPort
                + ", role=" + mRole + ", leaderSessionId=" + mLeaderSessionId + "}";
    }
}
