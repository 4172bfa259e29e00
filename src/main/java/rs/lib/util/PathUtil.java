/*
 * Works on url strings without a parser: everything after the first question mark is split on
 * ampersands into name=value pairs, which the methods search, filter or sort, while resolvePath
 * cleans slash-separated paths.
 */
package rs.lib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for url query parameters and relative paths.
 */
public class PathUtil {
    /**
     * The value of the first query parameter called name, null when there is none.
     */
    public static String getParameter(String url, String name) {
        int q = url.indexOf('?');
        if (q == -1) return null;
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq == -1 ? pair : pair.substring(0, eq);
            // A name with no equals sign gives an empty string; only the value is passed through
            // CharUtils.INSTANCE.urlDecode, and the name is compared as written.
            if (key.equals(name)) return eq == -1 ? "" : CharUtils.INSTANCE.urlDecode(pair.substring(eq + 1));
        }
        return null;
    }

    /**
     * The url without the query parameters called name.
     */
    public static String removeParameter(String url, String name) {
        int q = url.indexOf('?');
        if (q == -1) return url;
        StringBuilder query = new StringBuilder();
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq == -1 ? pair : pair.substring(0, eq);
            // Empty pairs, as from a doubled ampersand, are dropped too: "p?a=1&&b=2&a=3" without
            // a gives "p?b=2".
            if (key.equals(name) || pair.isEmpty()) continue;
            if (query.length() != 0) query.append('&');
            query.append(pair);
        }
        String base = url.substring(0, q);
        // When no pair is left the question mark goes as well, so "p?a=1" without a gives "p".
        return query.length() == 0 ? base : base + "?" + query;
    }

    /**
     * The url with its query parameters in alphabetical order, so that two urls with the same
     * parameters in another order become equal.
     */
    public static String normalizeUrl(String url) {
        int q = url.indexOf('?');
        if (q == -1) return url;
        List<String> pairs = new ArrayList<>();
        for (String pair : url.substring(q + 1).split("&")) {
            if (!pair.isEmpty()) pairs.add(pair);
        }
        // Sorts whole pair strings, so "p?b=2&a=1" becomes "p?a=1&b=2"; empty pairs are dropped
        // and pair text stays as written, so different encodings of one value still tell urls
        // apart.
        Collections.sort(pairs);
        StringBuilder result = new StringBuilder(url.substring(0, q));
        for (int i = 0; i < pairs.size(); i++) {
            result.append(i == 0 ? '?' : '&').append(pairs.get(i));
        }
        return result.toString();
    }

    /**
     * Resolves "." and ".." segments and drops empty ones: "a//b/../c/./d" gives "a/c/d".
     */
    public static String resolvePath(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) continue;
            if (segment.equals("..")) {
                // A ".." with nothing before it is dropped, so "../a" gives "a".
                if (!segments.isEmpty()) segments.remove(segments.size() - 1);
                continue;
            }
            segments.add(segment);
        }
        String result = String.join("/", segments);
        // A leading slash is kept and a trailing one is lost: "/a/b/" gives "/a/b".
        return path.startsWith("/") ? "/" + result : result;
    }
}
