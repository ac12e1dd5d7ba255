package com.amazon.dax.client.dynamodbv2;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature version 4 (HMAC-SHA256) over a connection's authorization request.
 * <p>
 * The canonical request is a POST to path "/" with no query, signed headers "host" (the
 * endpoint's host) and "x-amz-date", and the SHA-256 of the payload; the service name in the
 * credential scope is "dax". The session token is not signed: it is passed on beside the
 * signature.
 */
public class SigV4Gen {
    /**
     * First line of the string to sign; it must name the same HMAC-SHA256 that hmac below uses.
     */
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String SERVICE = "dax";
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /**
     * Result of one signing. The string to sign is kept so it can be sent beside the signature.
     */
    public static class SigAndStringToSign {
        public final String mSignature;
        public final String mStringToSign;
        /** Null unless the credentials are session credentials. */
        public final String mSessionToken;

        SigAndStringToSign(final String signature, final String stringToSign, final String sessionToken) {
            mSignature = signature;
            mStringToSign = stringToSign;
            mSessionToken = sessionToken;
        }
    }

    /**
     * Signs the payload for the endpoint's host in the region, at the current time.
     */
    public static SigAndStringToSign generateSigAndStringToSign(final AWSCredentials creds, final String endpoint,
            final String region, final String payload) {
        final String dateTime = DATE_TIME.format(Instant.now());
        // First eight characters of the UTC timestamp, its yyyyMMdd part. Taking it from the same
        // dateTime keeps the scope, the derived key and x-amz-date on one day, even across
        // midnight.
        final String date = dateTime.substring(0, 8);
        final String scope = date + "/" + region + "/" + SERVICE + "/aws4_request";
        // Method, path, empty query line, then each header ending in a newline, a blank line
        // closing the headers, the signed-header list in the same order, and the payload hash. Any
        // change in spacing or order changes the signature.
        final String canonicalRequest = "POST\n/\n\n"
                + "host:" + URI.create(endpoint).getHost() + "\n"
                + "x-amz-date:" + dateTime + "\n\n"
                + "host;x-amz-date\n"
                + hex(sha256(payload.getBytes(StandardCharsets.UTF_8)));
        final String stringToSign = ALGORITHM + "\n" + dateTime + "\n" + scope + "\n"
                + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

        // Each HMAC output keys the next step, in the same order as the scope string, so date,
        // region and service must agree between the key and the scope.
        byte[] key = ("AWS4" + creds.getAWSSecretKey()).getBytes(StandardCharsets.UTF_8);
        for (final String part : new String[] {date, region, SERVICE, "aws4_request"}) {
            key = hmac(key, part);
        }
        final String sessionToken = creds instanceof AWSSessionCredentials
                ? ((AWSSessionCredentials) creds).getSessionToken() : null;
        return new SigAndStringToSign(hex(hmac(key, stringToSign)), stringToSign, sessionToken);
    }

    private static byte[] sha256(final byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (final GeneralSecurityException e) {
            throw new AmazonClientException(e);
        }
    }

    private static byte[] hmac(final byte[] key, final String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (final GeneralSecurityException e) {
            throw new AmazonClientException(e);
        }
    }

    /**
     * Lowercase hex, used for both the hashes in the string to sign and the signature.
     */
    private static String hex(final byte[] data) {
        return HexFormat.of().formatHex(data);
    }
}
