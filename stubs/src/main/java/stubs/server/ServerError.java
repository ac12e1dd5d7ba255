// Stand-in for the caching server, used by the example and the tests: not the server itself.
package stubs.server;

import com.amazon.cbor.CborOutputStream;

import java.io.IOException;

/**
 * An error reply (protocol.md §4.2): the code sequence, message, error code and status of §4.3.
 * The connection stays usable after it.
 */
class ServerError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int[] mCodeSeq;
    private final String mErrorCode;
    private final int mStatus;

    ServerError(final String message, final String errorCode, final int status, final int... codeSeq) {
        super(message);
        mCodeSeq = codeSeq;
        mErrorCode = errorCode;
        mStatus = status;
    }

    static ServerError validation(final String message) {
        return new ServerError(message, "ValidationException", 400, 4, 37, 40);
    }

    static ServerError notFound(final String message) {
        return new ServerError("Requested resource not found: " + message, "ResourceNotFoundException", 400, 4, 37, 41);
    }

    static ServerError conditionFailed() {
        return new ServerError("The conditional request failed", "ConditionalCheckFailedException", 400, 4, 37, 42);
    }

    static ServerError inUse(final String message) {
        return new ServerError(message, "ResourceInUseException", 400, 4, 37, 45);
    }

    static ServerError unauthorized() {
        return new ServerError("The connection was not authorized", "UnrecognizedClientException", 400, 4, 23, 31);
    }

    static ServerError internal(final Throwable cause) {
        return new ServerError(String.valueOf(cause), "InternalServerError", 500, 1, 37, 38, 50);
    }

    void writeTo(final CborOutputStream out) throws IOException {
        out.writeArrayHeader(mCodeSeq.length);
        for (int code : mCodeSeq) {
            out.writeInt(code);
        }
        out.writeString(getMessage());
        out.writeString(mErrorCode);
        out.writeInt(mStatus);
        out.writeNull();
    }
}
