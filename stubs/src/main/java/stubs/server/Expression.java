// Stand-in for the caching server, used by the example and the tests: not the server itself.
package stubs.server;

import com.amazon.cbor.Cbor;
import com.amazon.cbor.CborInputStream;
import com.amazon.dax.bits.expr.Function;
import com.amazon.dax.client.dynamodbv2.AttributeValueDecoder;
import com.amazon.dax.client.dynamodbv2.SimpleCache;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One expression of a request, a CBOR S-expression, evaluated on items kept as
 * attribute maps: conditions, filters and key conditions with {@link #test}, projections with
 * {@link #project}, updates with {@link #apply}.
 */
final class Expression {
    private static final Function[] FUNCTIONS = Function.values();
    private static final Object NULL = new Object();

    /**
     * Names of the constants when they are read with the client's item decoder: the constant count
     * stands in for the attribute-list id, and the names are the positions.
     */
    private static final SimpleCache<Long, List<String>> cPositions = new SimpleCache<Long, List<String>>(64) {
        @Override
        protected List<String> fetch(final Long count) {
            final List<String> names = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                names.add(Integer.toString(i));
            }
            return names;
        }
    };

    private final List<?> mSpec;
    private final List<AttributeValue> mValues = new ArrayList<>();

    private Expression(final byte[] bytes) throws IOException {
        final CborInputStream in = new CborInputStream(bytes);
        final int parts = in.readArrayLength();
        in.readInt(); // encoding format
        mSpec = (List<?>) in.readObject();
        if (parts > 2) {
            final int count = in.readArrayLength();
            final ByteArrayOutputStream raw = new ByteArrayOutputStream();
            raw.write(Cbor.pack(count));
            for (int i = 0; i < count; i++) {
                in.readRawObject(raw);
            }
            final Map<String, AttributeValue> values =
                    AttributeValueDecoder.decodeStreamItem(new CborInputStream(raw.toByteArray()), cPositions, null);
            for (int i = 0; i < count; i++) {
                mValues.add(values.get(Integer.toString(i)));
            }
        }
    }

    /** The expression in these bytes, or null when there are none. */
    static Expression of(final Object bytes) throws IOException {
        return bytes == null ? null : new Expression((byte[]) bytes);
    }

    /** True when the item (empty when there is none) satisfies this condition. */
    boolean test(final Map<String, AttributeValue> item) {
        return test(mSpec, item);
    }

    /** The value of each projected path, in request order; null where the path is missing. */
    List<AttributeValue> project(final Map<String, AttributeValue> item) {
        final List<AttributeValue> values = new ArrayList<>();
        for (Object path : mSpec) {
            values.add(value(path, item));
        }
        return values;
    }

    /**
     * Applies the update actions to item, reading every operand from old, and returns the
     * top-level names the actions touch.
     */
    Set<String> apply(final Map<String, AttributeValue> old, final Map<String, AttributeValue> item) {
        final Set<String> names = new HashSet<>();
        // Actions whose paths overlap are applied one after another here, while DynamoDB rejects
        // such an update with a validation error.
        for (Object o : mSpec) {
            final List<?> action = (List<?>) o;
            final List<?> path = (List<?>) action.get(1);
            names.add((String) path.get(1));
            final AttributeValue value = action.size() > 2 ? value(action.get(2), old) : null;
            final AttributeValue current = value(path, old);
            switch (fn(action)) {
                case SetAction:
                    put(item, path, value);
                    break;
                case RemoveAction:
                    put(item, path, null);
                    break;
                case AddAction:
                    if (current != null && current.getN() != null && value.getN() != null) {
                        // Results are not limited to 38 significant digits here, while DynamoDB
                        // rejects a number that needs more.
                        put(item, path, number(number(current).add(number(value))));
                    } else {
                        put(item, path, current == null ? value : setOp(current, value, true));
                    }
                    break;
                case DeleteAction:
                    if (current != null) {
                        put(item, path, setOp(current, value, false));
                    }
                    break;
                default:
                    throw ServerError.validation("Invalid UpdateExpression: unknown action " + fn(action));
            }
        }
        return names;
    }

    private boolean test(final Object node, final Map<String, AttributeValue> item) {
        final List<?> n = (List<?>) node;
        switch (fn(n)) {
            case And:
                return test(n.get(1), item) && test(n.get(2), item);
            case Or:
                return test(n.get(1), item) || test(n.get(2), item);
            case Not:
                return !test(n.get(1), item);
            default:
                break;
        }
        final AttributeValue a = value(n.get(1), item);
        final AttributeValue b = n.size() > 2 && fn(n) != Function.In ? value(n.get(2), item) : null;
        final Integer c = order(a, b);
        switch (fn(n)) {
            case AttributeExists:
                return a != null;
            case AttributeNotExists:
                return a == null;
            case AttributeType:
                // A type name that does not exist only gives false here, while DynamoDB rejects it
                // with a validation error.
                return a != null && type(a).equals(b.getS());
            case BeginsWith:
                return a != null && b != null && (a.getS() != null && b.getS() != null && a.getS().startsWith(b.getS())
                        || a.getB() != null && b.getB() != null && latin1(a.getB()).startsWith(latin1(b.getB())));
            case Contains:
                if (a == null || b == null) {
                    return false;
                }
                if (a.getS() != null) {
                    return b.getS() != null && a.getS().contains(b.getS());
                }
                return norm(a) instanceof Collection && ((Collection<?>) norm(a)).contains(norm(b));
            case In:
                // Any number of values is accepted here, while DynamoDB allows at most 100 values
                // in an IN list.
                for (Object v : (List<?>) n.get(2)) {
                    if (equal(a, value(v, item))) {
                        return true;
                    }
                }
                return false;
            case Between: {
                final Integer high = order(a, value(n.get(3), item));
                return c != null && high != null && c >= 0 && high <= 0;
            }
            case Equal:
                return equal(a, b);
            case NotEqual:
                return !equal(a, b);
            case LessThan:
                return c != null && c < 0;
            case LessEqual:
                return c != null && c <= 0;
            case GreaterThan:
                return c != null && c > 0;
            case GreaterEqual:
                return c != null && c >= 0;
            default:
                throw ServerError.validation("Invalid condition: unexpected function " + fn(n));
        }
    }

    /** The value of an operand: a path, a constant or a function of them; null when missing. */
    private AttributeValue value(final Object node, final Map<String, AttributeValue> item) {
        final List<?> n = (List<?>) node;
        switch (fn(n)) {
            case DocumentPath: {
                AttributeValue v = new AttributeValue().withM(item);
                for (Object part : n.subList(1, n.size())) {
                    if (part instanceof String) {
                        v = v.getM() == null ? null : v.getM().get(part);
                    } else {
                        v = v.getL() == null || (Integer) part >= v.getL().size() ? null : v.getL().get((Integer) part);
                    }
                    if (v == null) {
                        return null;
                    }
                }
                return v;
            }
            case Variable:
                return mValues.get((Integer) n.get(1));
            case Size: {
                final AttributeValue v = value(n.get(1), item);
                final Object all = v == null ? null : norm(v);
                final int size = all instanceof String ? ((String) all).length()
                        : all instanceof ByteBuffer ? ((ByteBuffer) all).remaining()
                        : all instanceof Collection ? ((Collection<?>) all).size()
                        : all instanceof Map ? ((Map<?, ?>) all).size() : -1;
                return size < 0 ? null : new AttributeValue().withN(Integer.toString(size));
            }
            case IfNotExists: {
                final AttributeValue v = value(n.get(1), item);
                return v != null ? v : value(n.get(2), item);
            }
            case ListAppend: {
                final AttributeValue a = value(n.get(1), item);
                final AttributeValue b = value(n.get(2), item);
                if (a == null || b == null || a.getL() == null || b.getL() == null) {
                    throw ServerError.validation("An operand in the update expression has an incorrect data type");
                }
                final List<AttributeValue> all = new ArrayList<>(a.getL());
                all.addAll(b.getL());
                return new AttributeValue().withL(all);
            }
            case Plus:
            case Minus: {
                final BigDecimal b = number(value(n.get(2), item));
                return number(number(value(n.get(1), item)).add(fn(n) == Function.Plus ? b : b.negate()));
            }
            default:
                throw ServerError.validation("Invalid operand: " + fn(n));
        }
    }

    private static Function fn(final List<?> node) {
        return FUNCTIONS[(Integer) node.get(0)];
    }

    private static BigDecimal number(final AttributeValue v) {
        if (v == null || v.getN() == null) {
            throw ServerError.validation("An operand in the update expression has an incorrect data type");
        }
        return new BigDecimal(v.getN());
    }

    private static AttributeValue number(final BigDecimal v) {
        return new AttributeValue().withN(v.stripTrailingZeros().toPlainString());
    }

    /** Sets (value null: removes) the value at path; a missing parent is an error. */
    private static void put(final Map<String, AttributeValue> item, final List<?> path, final AttributeValue v) {
        AttributeValue parent = new AttributeValue().withM(item);
        for (Object part : path.subList(1, path.size() - 1)) {
            parent = part instanceof String ? (parent.getM() == null ? null : parent.getM().get(part))
                    : (parent.getL() == null || (Integer) part >= parent.getL().size() ? null
                    : parent.getL().get((Integer) part));
            if (parent == null) {
                throw ServerError.validation("The document path provided in the update expression is invalid for update");
            }
        }
        final Object last = path.get(path.size() - 1);
        if (last instanceof String && parent.getM() != null) {
            if (v == null) {
                parent.getM().remove(last);
            } else {
                parent.getM().put((String) last, v);
            }
        } else if (last instanceof Integer && parent.getL() != null) {
            final List<AttributeValue> list = parent.getL();
            final int i = (Integer) last;
            if (v == null) {
                if (i < list.size()) {
                    list.remove(i);
                }
            } else if (i < list.size()) {
                list.set(i, v);
            } else {
                list.add(v);
            }
        } else {
            throw ServerError.validation("The document path provided in the update expression is invalid for update");
        }
    }

    /** The union (add) or difference of two sets of one type; null when the result is empty. */
    @SuppressWarnings("unchecked")
    private static AttributeValue setOp(final AttributeValue current, final AttributeValue value, final boolean add) {
        final String type = type(value);
        if (!type.equals(type(current)) || type.length() != 2) {
            throw ServerError.validation("An operand in the update expression has an incorrect data type");
        }
        final Map<Object, Object> members = new LinkedHashMap<>();
        for (Object m : members(current)) {
            members.put(type.equals("NS") ? new BigDecimal((String) m).stripTrailingZeros() : m, m);
        }
        for (Object m : members(value)) {
            final Object key = type.equals("NS") ? new BigDecimal((String) m).stripTrailingZeros() : m;
            if (add) {
                members.putIfAbsent(key, m);
            } else {
                members.remove(key);
            }
        }
        final List<Object> result = new ArrayList<>(members.values());
        if (result.isEmpty()) {
            return null;
        }
        final AttributeValue v = new AttributeValue();
        switch (type) {
            case "SS":
                return v.withSS((List<String>) (List<?>) result);
            case "NS":
                return v.withNS((List<String>) (List<?>) result);
            default:
                return v.withBS((List<ByteBuffer>) (List<?>) result);
        }
    }

    private static List<?> members(final AttributeValue v) {
        return v.getSS() != null ? v.getSS() : v.getNS() != null ? v.getNS() : v.getBS();
    }

    /** The type name of a value, as attribute_type takes it. */
    static String type(final AttributeValue v) {
        return v.getS() != null ? "S" : v.getN() != null ? "N" : v.getB() != null ? "B" : v.getSS() != null ? "SS"
                : v.getNS() != null ? "NS" : v.getBS() != null ? "BS" : v.getM() != null ? "M"
                : v.getL() != null ? "L" : v.isNULL() != null ? "NULL" : "BOOL";
    }

    /** A form of the value whose equals is the value's equality: numbers by value, sets unordered. */
    private static Object norm(final AttributeValue v) {
        switch (type(v)) {
            case "S":
                return v.getS();
            case "N":
                return new BigDecimal(v.getN()).stripTrailingZeros();
            case "B":
                return ByteBuffer.wrap(bytes(v.getB()));
            case "SS":
            case "NS":
            case "BS": {
                final Set<Object> set = new HashSet<>();
                for (Object m : members(v)) {
                    set.add(m instanceof ByteBuffer ? ByteBuffer.wrap(bytes((ByteBuffer) m))
                            : v.getNS() != null ? new BigDecimal((String) m).stripTrailingZeros() : m);
                }
                return set;
            }
            case "M": {
                final Map<String, Object> map = new LinkedHashMap<>();
                v.getM().forEach((k, x) -> map.put(k, norm(x)));
                return map;
            }
            case "L": {
                final List<Object> list = new ArrayList<>();
                v.getL().forEach(x -> list.add(norm(x)));
                return list;
            }
            case "NULL":
                return NULL;
            default:
                return v.isBOOL();
        }
    }

    private static boolean equal(final AttributeValue a, final AttributeValue b) {
        return a != null && b != null && norm(a).equals(norm(b));
    }

    /** Orders two values of one scalar type: N by value, S and B by unsigned bytes; else null. */
    static Integer order(final AttributeValue a, final AttributeValue b) {
        if (a == null || b == null || !type(a).equals(type(b))) {
            return null;
        }
        final int c;
        if (a.getN() != null) {
            c = new BigDecimal(a.getN()).compareTo(new BigDecimal(b.getN()));
        } else if (a.getS() != null) {
            c = Arrays.compareUnsigned(a.getS().getBytes(StandardCharsets.UTF_8), b.getS().getBytes(StandardCharsets.UTF_8));
        } else if (a.getB() != null) {
            c = Arrays.compareUnsigned(bytes(a.getB()), bytes(b.getB()));
        } else {
            return null;
        }
        return c;
    }

    /** The bytes of a buffer as a latin-1 string, for prefix tests. */
    private static String latin1(final ByteBuffer b) {
        return new String(bytes(b), StandardCharsets.ISO_8859_1);
    }

    static byte[] bytes(final ByteBuffer b) {
        final byte[] copy = new byte[b.remaining()];
        b.duplicate().get(copy);
        return copy;
    }
}
