/*
 * Recomputes a signature version 4 signature with the JDK's Mac and MessageDigest and compares it
 * with SigV4Gen's output. sign builds the canonical request and string to sign, then derives the
 * signing key by chaining HMAC-SHA256 over date, region, service and aws4_request, starting from
 * AWS4 plus the secret. The test first checks sign against the spec's get-vanilla result, then
 * uses it to check SigV4Gen's POST to the dax service, reusing the timestamp SigV4Gen wrote. It
 * also checks that session tokens are passed through.
 */
package com.amazon.dax.client.dynamodbv2;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class SigV4GenTest {
    // The secret of the signature version 4 spec's examples.
    private static final String SECRET = "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY";

    /**
     * Returns raw bytes rather than hex because each result becomes the key for the next step.
     */
    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex of the UTF-8 digest, the form the canonical request and string to sign embed.
     */
    private static String sha256(String data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** The spec's steps for an empty payload with signed headers host and x-amz-date: {stringToSign, signature}. */
    private static String[] sign(String method, String host, String dateTime, String region, String service) throws Exception {
        // The first eight characters of the timestamp: 20150830T123600Z gives 20150830.
        String date = dateTime.substring(0, 8);
        // In order: method, path /, empty query string, the two header lines, the blank line that
        // ends the headers, the signed-header list, and the hash of the empty payload.
        String request = method + "\n/\n\nhost:" + host + "\nx-amz-date:" + dateTime + "\n\nhost;x-amz-date\n" + sha256("");
        String stringToSign = "AWS4-HMAC-SHA256\n" + dateTime + "\n" + date + "/" + region + "/" + service
                + "/aws4_request\n" + sha256(request);
        byte[] key = ("AWS4" + SECRET).getBytes(StandardCharsets.UTF_8);
        // Each HMAC uses the previous result as its key: date, then region, then service, then
        // aws4_request.
        for (String part : new String[] {date, region, service, "aws4_request"}) {
            key = hmac(key, part);
        }
        return new String[] {stringToSign, HexFormat.of().formatHex(hmac(key, stringToSign))};
    }

    @Test
    void signsLikeTheSpecAndPassesTheSessionTokenOn() throws Exception {
        // The spec's get-vanilla example checks the steps above.
        assertEquals("5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31",
                sign("GET", "example.amazonaws.com", "20150830T123600Z", "us-east-1", "service")[1]);

        SigV4Gen.SigAndStringToSign sig = SigV4Gen.generateSigAndStringToSign(
                new BasicSessionCredentials("AKIDEXAMPLE", SECRET, "token"), "https://dax.amazonaws.com", "eu-west-1", "");
        // SigV4Gen picks its own time, so the x-amz-date is read from the second line of its
        // string to sign and fed back in.
        String[] expected = sign("POST", "dax.amazonaws.com", sig.mStringToSign.split("\n")[1], "eu-west-1", "dax");
        assertEquals(expected[0], sig.mStringToSign);
        assertEquals(expected[1], sig.mSignature);
        assertEquals("token", sig.mSessionToken);
        // Credentials without a session token leave the token null.
        assertNull(SigV4Gen.generateSigAndStringToSign(
                new BasicAWSCredentials("AKIDEXAMPLE", SECRET), "https://dax.amazonaws.com", "eu-west-1", "").mSessionToken);
    }
}
