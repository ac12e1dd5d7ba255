/*
 * Encodes client calls into positional requests on pooled tubes and checks each reply's status
 * before handing the tube back to the caller. Each request method checks its required arguments,
 * takes a tube from mPool, makes sure the tube is authorized (which may first write a signed
 * authorize request onto the same stream), writes the leading 1, the method id and the arguments
 * in a fixed order, flushes, then reads the status through handleResponse. On success the tube is
 * returned with the result still unread. A write or read failure resets the tube, and a service
 * error recycles it. Authorization timing is shared by all tubes through mLastPoolAuth and two
 * windows derived from mAuthTTLMillis.
 */
package com.amazon.dax.client.generated;

import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.CborOutputStream;
import com.amazon.cbor.Encoder;
import com.amazon.dax.bits.LazyClock;
import com.amazon.dax.client.ClientTube;
import com.amazon.dax.client.TubePool;
import com.amazon.dax.client.dynamodbv2.SigV4Gen;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.IOException;
import java.util.Collection;

/**
 * This file is generated! Don't edit it directly.
 */
public class DaxClientStubs {

  /**
   * handleResponse compares the type of the first field of each reply against this value; anything
   * else is handled as an error reply.
   */
  private static final int SUCCESS = 0x80;

  /**
   * Fraction of the auth TTL used as the per-tube renewal margin; with the default 300000 ms TTL
   * the tube window is 300000 * 0.1 = 30000 ms.
   */
  protected static final double WINDOW_SCALAR = 0.1;

  private final TubePool mPool;

  private final LazyClock mClock;

  private final String mUserAgent;

  /**
   * Volatile so that a setRegion call on one thread is seen by the next signing in checkTubeAuth
   * on any other thread.
   */
  private volatile String mRegion;

  /**
   * Passed only to the signature generator in checkTubeAuth; nothing in this class opens a
   * connection to it.
   */
  private final String mDaxAddr = "https://dax.amazonaws.com";

  /**
   * Time of the latest re-authorization on any tube. It is shared, so a re-auth on one tube
   * restarts the pool window for all of them.
   */
  private volatile long mLastPoolAuth;

  /**
   * The default is 1000 * 60 * 5 = 300000 ms; each authorization sets the tube's expiry to the
   * current time plus this value.
   */
  protected long mAuthTTLMillis = 1000 * 60 * 5;

  /**
   * Half the TTL (150000 ms by default). Once this much time has passed since mLastPoolAuth, the
   * next tube used is re-authorized even if its own expiry is still far off.
   */
  protected volatile long mPoolWindow;

  /**
   * Margin before a tube's own expiry: the tube is re-authorized as soon as expiry minus now is at
   * or below this value.
   */
  protected volatile long mTubeWindow;

  private AWSCredentialsProvider mCreds;

  /**
   * Both windows are derived here from the default TTL, and setAuthTTLMillis recomputes them with
   * the same formulas; the clock is the shared LazyClock instance.
   */
  public DaxClientStubs(TubePool pool, String region, String userAgent, AWSCredentialsProvider creds) {
    mPool = pool;
    mClock = LazyClock.instance();
    mUserAgent = userAgent;
    mRegion = region;
    mPoolWindow = mAuthTTLMillis / 2l;
    mTubeWindow = (long) (mAuthTTLMillis * WINDOW_SCALAR);
    mCreds = creds;
  }

  /**
   * Ids written as the second int of each request.
   */
  public static final class DaxMethodIds {
    /**
     * Each constant is written by exactly one request method below, immediately after the leading
     * 1, and is used nowhere else in this class.
     */
    public static final int authorizeConnection_1489122155_1_Id = 1489122155;

    public static final int batchGetItem_N697851100_1_Id = -697851100;

    public static final int batchWriteItem_116217951_1_Id = 116217951;

    public static final int createTable_N313431286_1_Id = -313431286;

    public static final int defineAttributeList_670678385_1_Id = 670678385;

    public static final int defineAttributeListId_N1230579644_1_Id = -1230579644;

    public static final int defineKeySchema_N742646399_1_Id = -742646399;

    public static final int deleteItem_1013539361_1_Id = 1013539361;

    public static final int deleteTable_2120496185_1_Id = 2120496185;

    public static final int describeLimits_N475661135_1_Id = -475661135;

    public static final int describeTable_N819330193_1_Id = -819330193;

    public static final int endpoints_455855874_1_Id = 455855874;

    public static final int getItem_263244906_1_Id = 263244906;

    public static final int listTables_1874119219_1_Id = 1874119219;

    public static final int methods_785068263_1_Id = 785068263;

    public static final int putItem_N2106490455_1_Id = -2106490455;

    public static final int query_N931250863_1_Id = -931250863;

    public static final int scan_N1875390620_1_Id = -1875390620;

    public static final int services_N1016793520_1_Id = -1016793520;

    public static final int transactGetItems_1866287579_1_Id = 1866287579;

    public static final int transactWriteItems_N1160037738_1_Id = -1160037738;

    public static final int updateItem_1425579023_1_Id = 1425579023;

    public static final int updateTable_383747477_1_Id = 383747477;
  }

  /**
   * Writes to the given tube without allocating, flushing or reading a reply. checkTubeAuth calls
   * it before the request method writes its own header, so both go out with that method's flush.
   * accessKeyId, signature and stringToSign are required, while sessionToken and userAgent may be
   * null.
   */
  public void authorizeConnection_1489122155_1(String accessKeyId, String signature,
      byte[] stringToSign, String sessionToken, String userAgent, ClientTube tube) throws
          IOException, AmazonClientException {
    if(accessKeyId == null) {
      throw nullParameterException("accessKeyId");
    }

    if(signature == null) {
      throw nullParameterException("signature");
    }

    if(stringToSign == null) {
      throw nullParameterException("stringToSign");
    }

    CborOutputStream output = tube.getOutputStream();
    output.writeInt(1);
    output.writeInt(DaxMethodIds.authorizeConnection_1489122155_1_Id);
    output.writeString(accessKeyId);
    output.writeString(signature);
    output.writeBytes(stringToSign);

    // A null is written into the slot instead of skipping it, so the fields after it keep their
    // positions.
    if(sessionToken == null) {
      output.writeNull();
    }
    else {
      output.writeString(sessionToken);
    }

    if(userAgent == null) {
      output.writeNull();
    }
    else {
      output.writeString(userAgent);
    }
  }

  /**
   * The null checks run before a tube is taken, so an invalid argument leaves the pool untouched.
   * The returned tube has its status already consumed and the result still unread for the caller
   * to decode.
   */
  public ClientTube batchGetItem_N697851100_1(byte[] getItemKeys, byte[] kwargs) throws IOException,
      AmazonClientException {
    if(getItemKeys == null) {
      throw nullParameterException("getItemKeys");
    }

    ClientTube tube =  mPool.alloc();
    try {
      // This must come before the header is written, because it may put a whole authorize request
      // on the same stream first.
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.batchGetItem_N697851100_1_Id);
      // getItemKeys and kwargs go through write, not writeBytes as table names do in other
      // methods, so the caller must supply them already in the form expected at these slots.
      output.write(getItemKeys);

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      // A single flush sends the request together with any authorize request that checkTubeAuth
      // put ahead of it.
      output.flush();
    }
    catch(Throwable e) {
      // Rethrowing a caught Throwable still compiles with only IOException and
      // AmazonClientException declared, thanks to Java's precise rethrow. Resetting discards a
      // tube whose stream may hold a partly written request.
      silentReset(tube);
      throw e;
    }

    // Called outside the try, so a failed read is handled only by handleResponse's own reset or
    // recycle and never reset a second time here.
    handleResponse(tube);
    return tube;
  }

  /**
   * Same layout as batchGetItem: the required keyValuesByTable goes through write, and kwargs is
   * either written as given or replaced by a null.
   */
  public ClientTube batchWriteItem_116217951_1(byte[] keyValuesByTable, byte[] kwargs) throws
      IOException, AmazonClientException {
    if(keyValuesByTable == null) {
      throw nullParameterException("keyValuesByTable");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.batchWriteItem_116217951_1_Id);
      output.write(keyValuesByTable);

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * The whole request body arrives as one encoded buffer and goes through write, with no optional
   * slot after it.
   */
  public ClientTube createTable_N313431286_1(byte[] createTableRequest) throws IOException,
      AmazonClientException {
    if(createTableRequest == null) {
      throw nullParameterException("createTableRequest");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.createTable_N313431286_1_Id);
      output.write(createTableRequest);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * A primitive long needs no null check; it is encoded with writeLong straight after the header.
   */
  public ClientTube defineAttributeList_670678385_1(long attributeListId) throws IOException,
      AmazonClientException {
    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.defineAttributeList_670678385_1_Id);
      output.writeLong(attributeListId);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * The raw Collection is handed to writeCollection, so the encoding of its elements is left to
   * the output stream.
   */
  public ClientTube defineAttributeListId_N1230579644_1(Collection attributeNames) throws
      IOException, AmazonClientException {
    if(attributeNames == null) {
      throw nullParameterException("attributeNames");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.defineAttributeListId_N1230579644_1_Id);
      output.writeCollection(attributeNames);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * The table name goes through writeBytes, as in the other single-table calls, not through write.
   */
  public ClientTube defineKeySchema_N742646399_1(byte[] tableName) throws IOException,
      AmazonClientException {
    if(tableName == null) {
      throw nullParameterException("tableName");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.defineKeySchema_N742646399_1_Id);
      output.writeBytes(tableName);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * The table name and key are written with writeBytes, and kwargs is optional, becoming a null
   * slot when absent.
   */
  public ClientTube deleteItem_1013539361_1(byte[] tableName, byte[] cborKey, byte[] kwargs) throws
      IOException, AmazonClientException {
    if(tableName == null) {
      throw nullParameterException("tableName");
    }

    if(cborKey == null) {
      throw nullParameterException("cborKey");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.deleteItem_1013539361_1_Id);
      output.writeBytes(tableName);
      output.writeBytes(cborKey);

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  public ClientTube deleteTable_2120496185_1(byte[] tableName) throws IOException,
      AmazonClientException {
    if(tableName == null) {
      throw nullParameterException("tableName");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.deleteTable_2120496185_1_Id);
      output.writeBytes(tableName);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * Takes no arguments, so the request is only the two header ints. checkTubeAuth still runs, so
   * even this call can trigger a re-authorization.
   */
  public ClientTube describeLimits_N475661135_1() throws IOException, AmazonClientException {
    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.describeLimits_N475661135_1_Id);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  public ClientTube describeTable_N819330193_1(byte[] tableName) throws IOException,
      AmazonClientException {
    if(tableName == null) {
      throw nullParameterException("tableName");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.describeTable_N819330193_1_Id);
      output.writeBytes(tableName);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * Like describeLimits, this sends only the header ints after the auth check.
   */
  public ClientTube endpoints_455855874_1() throws IOException, AmazonClientException {
    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.endpoints_455855874_1_Id);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  public ClientTube getItem_263244906_1(byte[] tableName, byte[] key, byte[] kwargs) throws
      IOException, AmazonClientException {
    if(tableName == null) {
      throw nullParameterException("tableName");
    }

    if(key == null) {
      throw nullParameterException("key");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.getItem_263244906_1_Id);
      output.writeBytes(tableName);
      output.writeBytes(key);

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * exclusiveStartTableName is optional and becomes a null slot. limit is always written, and 0 or
   * negative values are passed on unchecked.
   */
  public ClientTube listTables_1874119219_1(String exclusiveStartTableName, int limit) throws
      IOException, AmazonClientException {
    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.listTables_1874119219_1_Id);

      if(exclusiveStartTableName == null) {
        output.writeNull();
      }
      else {
        output.writeString(exclusiveStartTableName);
      }

      output.writeInt(limit);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * serviceId is written unchecked as an int after the header.
   */
  public ClientTube methods_785068263_1(int serviceId) throws IOException, AmazonClientException {
    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.methods_785068263_1_Id);
      output.writeInt(serviceId);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * The three required buffers are written with writeBytes in the order table name, key, value;
   * only kwargs may be null.
   */
  public ClientTube putItem_N2106490455_1(byte[] tableName, byte[] cborKey, byte[] cborValue,
      byte[] kwargs) throws IOException, AmazonClientException {
    if(tableName == null) {
      throw nullParameterException("tableName");
    }

    if(cborKey == null) {
      throw nullParameterException("cborKey");
    }

    if(cborValue == null) {
      throw nullParameterException("cborValue");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.putItem_N2106490455_1_Id);
      output.writeBytes(tableName);
      output.writeBytes(cborKey);
      output.writeBytes(cborValue);

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * The table name and keyConditionExpression are both required and written with writeBytes,
   * followed by the optional kwargs slot.
   */
  public ClientTube query_N931250863_1(byte[] tableName, byte[] keyConditionExpression, byte[]
      kwargs) throws IOException, AmazonClientException {
    if(tableName == null) {
      throw nullParameterException("tableName");
    }

    if(keyConditionExpression == null) {
      throw nullParameterException("keyConditionExpression");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.query_N931250863_1_Id);
      output.writeBytes(tableName);
      output.writeBytes(keyConditionExpression);

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * Only the table name is required; kwargs becomes a null slot when absent.
   */
  public ClientTube scan_N1875390620_1(byte[] tableName, byte[] kwargs) throws IOException,
      AmazonClientException {
    if(tableName == null) {
      throw nullParameterException("tableName");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.scan_N1875390620_1_Id);
      output.writeBytes(tableName);

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  public ClientTube services_N1016793520_1() throws IOException, AmazonClientException {
    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.services_N1016793520_1_Id);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * tableNames and keys are required and go through write as given; projectionExpressions and
   * kwargs each fill their slot with a null when absent.
   */
  public ClientTube transactGetItems_1866287579_1(byte[] tableNames, byte[] keys, byte[]
      projectionExpressions, byte[] kwargs) throws IOException, AmazonClientException {
    if(tableNames == null) {
      throw nullParameterException("tableNames");
    }

    if(keys == null) {
      throw nullParameterException("keys");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.transactGetItems_1866287579_1_Id);
      output.write(tableNames);
      output.write(keys);

      if(projectionExpressions == null) {
        output.writeNull();
      }
      else {
        output.write(projectionExpressions);
      }

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * The first three buffers are required. The six after them are optional, and each one always
   * takes its slot, either as given or as a null. For example, with only values and kwargs
   * supplied, four nulls sit between them.
   */
  public ClientTube transactWriteItems_N1160037738_1(byte[] operations, byte[] tableNames, byte[]
      keys, byte[] values, byte[] returnValues, byte[] returnValuesOnConditionCheckFailure, byte[]
      conditionExpressions, byte[] updateExpressions, byte[] kwargs) throws IOException,
      AmazonClientException {
    if(operations == null) {
      throw nullParameterException("operations");
    }

    if(tableNames == null) {
      throw nullParameterException("tableNames");
    }

    if(keys == null) {
      throw nullParameterException("keys");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.transactWriteItems_N1160037738_1_Id);
      output.write(operations);
      output.write(tableNames);
      output.write(keys);

      if(values == null) {
        output.writeNull();
      }
      else {
        output.write(values);
      }

      if(returnValues == null) {
        output.writeNull();
      }
      else {
        output.write(returnValues);
      }

      if(returnValuesOnConditionCheckFailure == null) {
        output.writeNull();
      }
      else {
        output.write(returnValuesOnConditionCheckFailure);
      }

      if(conditionExpressions == null) {
        output.writeNull();
      }
      else {
        output.write(conditionExpressions);
      }

      if(updateExpressions == null) {
        output.writeNull();
      }
      else {
        output.write(updateExpressions);
      }

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * Same shape as deleteItem: the table name and key are required and written with writeBytes,
   * followed by the optional kwargs.
   */
  public ClientTube updateItem_1425579023_1(byte[] tableName, byte[] cborKey, byte[] kwargs) throws
      IOException, AmazonClientException {
    if(tableName == null) {
      throw nullParameterException("tableName");
    }

    if(cborKey == null) {
      throw nullParameterException("cborKey");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.updateItem_1425579023_1_Id);
      output.writeBytes(tableName);
      output.writeBytes(cborKey);

      if(kwargs == null) {
        output.writeNull();
      }
      else {
        output.write(kwargs);
      }

      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * Same shape as createTable: one required encoded body passed through write.
   */
  public ClientTube updateTable_383747477_1(byte[] updateTableRequest) throws IOException,
      AmazonClientException {
    if(updateTableRequest == null) {
      throw nullParameterException("updateTableRequest");
    }

    ClientTube tube =  mPool.alloc();
    try {
      checkTubeAuth(tube);

      CborOutputStream output = tube.getOutputStream();
      output.writeInt(1);
      output.writeInt(DaxMethodIds.updateTable_383747477_1_Id);
      output.write(updateTableRequest);
      output.flush();
    }
    catch(Throwable e) {
      silentReset(tube);
      throw e;
    }

    handleResponse(tube);
    return tube;
  }

  /**
   * Any exception from reset is dropped, so the failure that led here is the one that propagates
   * to the caller.
   */
  private void silentReset(ClientTube tube) {
    try {
      mPool.reset(tube);
    }
    catch(Exception e) {
    }
  }

  // Re-authorizes the tube when the access key changed, its auth is close to expiry,
  // or the pool-wide re-auth window has elapsed.
  private void checkTubeAuth(ClientTube tube) throws IOException {
    // The time is read once and used both for the checks and for the new expiry, so all of them
    // agree.
    long currTime = mClock.getCurrentTime();
    AWSCredentials creds = mCreds.getCredentials();
    // checkAndUpdateAccessKeyId runs on every call because it is first in the condition. With the
    // 300000 ms TTL, a tube authorized at t=0 expires at 300000. At t=269000 the margin is 31000,
    // above 30000, so nothing happens; at t=270000 the margin equals the window and the tube is
    // re-authorized. Separately, any call 150000 ms or more after mLastPoolAuth re-authorizes the
    // tube in use.
    if(tube.checkAndUpdateAccessKeyId(creds.getAWSAccessKeyId()) == false || tube.getAuthExp() -
        currTime <= mTubeWindow ||  currTime - mLastPoolAuth >= mPoolWindow) {
      // Recorded before signing, so the pool window restarts even if the signing or the write
      // below throws.
      mLastPoolAuth = currTime;
      // The signature is built from the credentials just fetched and the region current at this
      // moment.
      SigV4Gen.SigAndStringToSign sigHead = SigV4Gen.generateSigAndStringToSign(creds, mDaxAddr,
          mRegion, "");
      authorizeConnection_1489122155_1(creds.getAWSAccessKeyId(), sigHead.mSignature,
          Encoder.encodeUtf8(sigHead.mStringToSign), sigHead.mSessionToken, mUserAgent, tube);
      // The expiry moves forward only after the authorize request was written. If that write
      // throws, the tube keeps its old expiry and the caller's catch resets it.
      tube.setAuthExp(currTime + mAuthTTLMillis);
    }
  }

  /**
   * Reads only the reply status, leaving any result payload on the tube's input stream. Read
   * failures reset the tube, while service errors recycle it before the exception is thrown.
   */
  public void handleResponse(ClientTube tube) throws AmazonClientException, IOException {
    DaxServiceException callException = null;
    try {
      CborInputStream input = tube.getInputStream();
      // Only the type of the first field is inspected here, and it decides between success and
      // error handling.
      int statusCode = input.fieldType();
      if (statusCode == SUCCESS) {
        // The status field is consumed so that the caller starts reading at the result.
        input.consumeField();
        return;
      }
      // pickException reads the error details from the stream; an exception thrown by it, like any
      // read failure, resets the tube.
      callException = DaxServiceException.pickException(input, tube);
    } catch (Exception e) {
      silentReset(tube);
      throw e;
    }
    // A service error means the reply was read without a stream failure, so the tube goes through
    // recycle instead of reset. If pickException returns null, the method returns as if the call
    // had succeeded.
    if (callException != null) {
      mPool.recycle(tube);
      throw callException;
    }
  }

  /**
   * For valueName "tableName" the message is "'tableName' cannot be null".
   */
  private IllegalArgumentException nullParameterException(String valueName) {
    return new IllegalArgumentException(String.format("'%s' cannot be null", valueName));
  }

  /**
   * Both windows are recomputed from the new TTL: 60000 gives a tube window of 6000 and a pool
   * window of 30000. Tubes already authorized keep the expiry they got until their next re-auth.
   */
  public synchronized void setAuthTTLMillis(long authTTLMillis) {
    mAuthTTLMillis = authTTLMillis;
    mTubeWindow = (long) (authTTLMillis * WINDOW_SCALAR);
    mPoolWindow = authTTLMillis / 2l;
  }

  /**
   * Takes effect at the next signing. Tubes already authorized are not re-signed until one of the
   * checks in checkTubeAuth triggers.
   */
  public void setRegion(String region) {
    mRegion = region;
  }

  /**
   * Holds name sets for table requests, data requests and response fields; none of them is
   * referenced elsewhere in this class.
   */
  public static class Constants {
    /**
     * Parameter names for table-level calls, including the paging pair ExclusiveStartTableName and
     * Limit.
     */
    public static enum DaxTableRequestParam {
      AttributeDefinitions,

      KeySchema,

      ProvisionedThroughput,

      GlobalSecondaryIndexes,

      LocalSecondaryIndexes,

      StreamSpecification,

      GlobalSecondaryIndexUpdates,

      ExclusiveStartTableName,

      Limit
    }

    /**
     * Parameter names for item-level calls, from projections and conditions to paging, segments
     * and request tokens.
     */
    public static enum DaxDataRequestParam {
      ProjectionExpression,

      ExpressionAttributeNames,

      ConsistentRead,

      ReturnConsumedCapacity,

      ConditionExpression,

      ExpressionAttributeValues,

      ReturnItemCollectionMetrics,

      ReturnValues,

      UpdateExpression,

      ExclusiveStartKey,

      FilterExpression,

      IndexName,

      KeyConditionExpression,

      Limit,

      ScanIndexForward,

      Select,

      Segment,

      TotalSegments,

      RequestItems,

      ClientRequestToken
    }

    /**
     * Field names that may appear in replies, covering single items, batches, paged results and
     * table descriptions.
     */
    public static enum DaxResponseParam {
      Item,

      ConsumedCapacity,

      Attributes,

      ItemCollectionMetrics,

      Responses,

      UnprocessedKeys,

      UnprocessedItems,

      Items,

      Count,

      LastEvaluatedKey,

      ScannedCount,

      TableDescription
    }
  }
}
