package com.amazon.dax.client.dynamodbv2;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Puts values found at document paths back together into an item. Paths under the same map key
 * share one map; the elements taken from one list keep the order of their indexes.
 */
public final class ItemBuilder {
    // A node is an AttributeValue (a value), a LinkedHashMap (a map) or a TreeMap by index (a list).
    private final Map<Object, Object> mRoot = new LinkedHashMap<>();

    public static ItemBuilder create() {
        return new ItemBuilder();
    }

    @SuppressWarnings("unchecked")
    public ItemBuilder with(final DocumentPath path, final AttributeValue value) {
        final List<Object> elements = path.mElements;
        final int last = elements.size() - 1;
        Map<Object, Object> node = mRoot;
        for (int i = 0; i < last; i++) {
            Object child = node.get(elements.get(i));
            // A value stored earlier at this key is replaced when a deeper path passes through it.
            if (!(child instanceof Map)) {
                // The next path element picks the container. An Integer index makes a list, a
                // TreeMap sorted by index, and anything else makes a map.
                child = (elements.get(i + 1) instanceof Integer) ? new TreeMap<>() : new LinkedHashMap<>();
                node.put(elements.get(i), child);
            }
            node = (Map<Object, Object>) child;
        }
        // An empty path adds nothing.
        if (last >= 0) {
            node.put(elements.get(last), value);
        }
        return this;
    }

    public Map<String, AttributeValue> toItem(Map<String, AttributeValue> itemOrNull) {
        // A given item is filled in place and returned. Top-level keys overwrite its existing
        // entries.
        final Map<String, AttributeValue> item = (itemOrNull == null) ? new HashMap<>() : itemOrNull;
        for (Map.Entry<Object, Object> e : mRoot.entrySet()) {
            // Top-level path elements must be Strings, because of this cast.
            item.put((String) e.getKey(), toValue(e.getValue()));
        }
        return item;
    }

    @SuppressWarnings("unchecked")
    private static AttributeValue toValue(final Object node) {
        // Checked before Map, since a TreeMap is also a Map. Indexes are not kept: elements 2 and
        // 5 become positions 0 and 1.
        if (node instanceof TreeMap) {
            final List<AttributeValue> list = new ArrayList<>();
            for (Object element : ((Map<Object, Object>) node).values()) {
                list.add(toValue(element));
            }
            return new AttributeValue().withL(list);
        }
        if (node instanceof Map) {
            final Map<String, AttributeValue> map = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) node).entrySet()) {
                map.put((String) e.getKey(), toValue(e.getValue()));
            }
            return new AttributeValue().withM(map);
        }
        return (AttributeValue) node;
    }
}
