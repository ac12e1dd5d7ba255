// Stand-in for the caching server, used by the example and the tests: not the server itself.
package stubs.server;

import com.amazon.cbor.Cbor;
import com.amazon.cbor.CborOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * An error reply: the code sequence, message, error code and status.
 * The connection stays usable after it.
 */
class ServerError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int[] mCodeSeq;
    private final String mErrorCode;
    private final int mStatus;
    /** A cancelled transaction's reason codes, messages and items; null for other errors. */
    private List<?> mDetail;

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

    static ServerError cancelled(final List<String> codes, final List<String> messages, final byte[] items) {
        final ServerError e = new ServerError("Transaction cancelled, please refer cancellation reasons for specific reasons "
                + codes, "TransactionCanceledException", 400, 4, 37, 43);
        e.mDetail = List.of(codes, messages, items);
        return e;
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
        if (mDetail == null) {
            out.writeNull();
        } else {
            out.write(Cbor.pack(mDetail));
        }
    }
}
