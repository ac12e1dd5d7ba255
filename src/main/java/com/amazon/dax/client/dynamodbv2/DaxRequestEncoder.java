/*
 * Encodes a map of optional request parameters into CBOR bytes built on pooled segments. With no
 * parameters the result is a single CBOR null; otherwise it is an indefinite-length map whose keys
 * are each parameter's enum ordinal and whose values are written according to the parameter's
 * kind. The segment chain is filled by appending, copied out trimmed, and then recycled in the
 * finally block.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.cbor.SegmentPool.Segment;
import com.amazon.dax.bits.SegmentPool;
import com.amazon.dax.client.generated.DaxClientStubs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.Map;

public class DaxRequestEncoder {

    public static byte[] encodeOptionalArgs( EnumMap< DaxClientStubs.Constants.DaxDataRequestParam, Object > optionalArgs, SegmentPool pool ) throws IOException
    {
        // Keep the head separately, because each append can return a later segment of the chain,
        // while copying and recycling must start from the first segment.
        Segment head = pool.alloc();
        Segment seg = head;
        try
        {
            if( optionalArgs == null || optionalArgs.isEmpty() )
            {
                // 0xF6: CBOR null
                seg = pool.chainAppend( seg, (byte) 0xF6 );
                return pool.chainCopyAndTrim(head, 0);
            }

            seg = pool.chainAppendCborMapStreamPrefix( seg );
            for( Map.Entry< DaxClientStubs.Constants.DaxDataRequestParam, Object > optArg : optionalArgs.entrySet() )
            {
                Object val = optArg.getValue();
                // Null-valued parameters are skipped, so neither key nor value is written. A map
                // holding only nulls yields an empty indefinite map, not CBOR null.
                if( null == val )
                {
                    continue;
                }
                // The key is the enum ordinal, so reordering the enum constants changes the
                // encoded bytes.
                seg = pool.chainAppendCborInteger(seg, optArg.getKey().ordinal());
                switch( optArg.getKey() )
                {
                    case ReturnConsumedCapacity:
                    case ReturnValues:
                    case Select:
                    case Limit:
                    case Segment:
                    case TotalSegments:
                    case ReturnItemCollectionMetrics:
                    {
                        // Values for these parameters must be Integer, or the cast throws.
                        seg = pool.chainAppendCborInteger( seg, (int)val );
                    }
                    break;
                    case ConditionExpression:
                    case ExclusiveStartKey:
                    case ProjectionExpression:
                    case FilterExpression:
                    case IndexName:
                    case UpdateExpression:
                    {
                        seg = pool.chainAppendCborBytes(seg, (byte[]) val);
                    }
                    break;
                    case ClientRequestToken:
                        seg = pool.chainAppendCborString(seg, (String) val);
                        break;
                    case ConsistentRead:
                    case ScanIndexForward:
                        // Booleans are written as the integers 1 or 0, not as CBOR true or false.
                        seg = pool.chainAppendCborInteger( seg, (boolean)val ? 1L : 0L );
                        break;
                    default:
                        // Any other parameter aborts encoding, and the finally block still
                        // recycles the chain.
                        throw new UnsupportedEncodingException( "Unknown value type: " + optArg.getKey() );
                }
            }
            // Closes the indefinite-length map opened before the loop.
            seg = pool.chainAppendCborStreamBreak(seg);

            return pool.chainCopyAndTrim(head, 0);
        }
        finally
        {
            pool.chainRecycle( head );
        }
    }
}
