package com.amazon.dax.client.dynamodbv2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One term of a projection expression as a path: map keys (String) and list indexes (Integer)
 * in order, with #name placeholders replaced by their names.
 */
public final class DocumentPath {
    final List<Object> mElements;

    private DocumentPath(final List<Object> elements) {
        mElements = elements;
    }

    /**
     * Example: "#a.b[ 2 ]" with #a mapped to "x" gives ["x", "b", 2]. Names without a mapping stay
     * as written, and attributeNames may be null.
     */
    public static DocumentPath from(final String projectionTerm, final Map<String, String> attributeNames) {
        final List<Object> elements = new ArrayList<>();
        // Splits in front of every '.' and '[', so each part but the first starts with its separator.
        for (String part : projectionTerm.split("(?=[.\\[])")) {
            part = part.trim();
            if (part.startsWith("[")) {
                // The first and last characters are dropped, so the part must end in ']'. An index
                // that is not an integer throws NumberFormatException.
                elements.add(Integer.valueOf(part.substring(1, part.length() - 1).trim()));
            } else {
                String name = part.startsWith(".") ? part.substring(1).trim() : part;
                if (attributeNames != null && attributeNames.containsKey(name)) {
                    name = attributeNames.get(name);
                }
                elements.add(name);
            }
        }
        return new DocumentPath(elements);
    }
}
