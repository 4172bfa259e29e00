/*
 * Being a LinkedHashMap, it keeps keys() in insertion order, and putting an existing key again
 * keeps its place.
 */
package rs.lib;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Extra query parameters that a server adds to each of its requests, in the order they were put.
 */
public class RequestParams extends LinkedHashMap<String, String> {
    public Set<String> keys() {
        return keySet();
    }
}
