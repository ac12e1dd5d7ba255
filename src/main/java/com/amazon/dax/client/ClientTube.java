package com.amazon.dax.client;

import com.amazon.cbor.CborOutputStream;
import com.amazon.dax.bits.DaxCborInputStream;
import com.amazon.dax.bits.DaxCborOutputStream;

import java.io.IOException;
import java.net.Socket;
import java.util.Objects;

/**
 * One connection to a node. Requests are written to the output stream, which sends them on
 * flush; the reply is read from the input stream.
 */
public class ClientTube {
    /**
     * The pool reads this to drop tubes whose socket is already closed.
     */
    final Socket mSocket;
    /** Time (LazyClock ms) after which the pool no longer hands the tube out. */
    final long mExpiry;
    private final DaxCborInputStream mIn;
    private final CborOutputStream mOut;
    private String mAccessKeyId;
    /**
     * Volatile because it can be read and set by different threads without a lock.
     */
    private volatile long mAuthExp;

    ClientTube(final Socket socket, final long expiry) throws IOException {
        mSocket = socket;
        mExpiry = expiry;
        mIn = new DaxCborInputStream(socket.getInputStream());
        // The streams are made once, so every request on this tube shares their buffering.
        mOut = new DaxCborOutputStream(socket.getOutputStream());
    }

    public DaxCborInputStream getInputStream() {
        return mIn;
    }

    public CborOutputStream getOutputStream() {
        return mOut;
    }

    /**
     * Stores the key when it differs from the one this tube was authorized with.
     *
     * @return false when the key differs, so the tube must be authorized again
     */
    public boolean checkAndUpdateAccessKeyId(final String accessKeyId) {
        // Null-safe: a fresh tube has no key, so the first non-null key returns false and forces
        // authorization.
        if (Objects.equals(accessKeyId, mAccessKeyId)) {
            return true;
        }
        mAccessKeyId = accessKeyId;
        return false;
    }

    /** 0 until the tube is first authorized. */
    public long getAuthExp() {
        return mAuthExp;
    }

    public void setAuthExp(final long authExp) {
        mAuthExp = authExp;
    }

    public void close() {
        // Closing the socket also closes both streams.
        try {
            mSocket.close();
        } catch (final IOException e) {
            // Nothing more can be done with the connection.
        }
    }
}
