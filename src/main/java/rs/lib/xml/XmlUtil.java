/*
 * Reads DOM attributes so that callers can tell a missing one from an empty one, and writes
 * booleans as text.
 */
package rs.lib.xml;

import org.w3c.dom.Element;

/**
 * Attribute readers for DOM elements that tell a missing attribute apart from an empty one.
 */
public class XmlUtil {
    public static String getAttributeOrNull(Element element, String name) {
        // getAttribute returns an empty string for a missing attribute, so hasAttribute is checked
        // first to return null instead.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public static String formatBoolean(boolean value) {
        // Lowercase, the form Boolean.parseBoolean reads back.
        return value ? "true" : "false";
    }

    /**
     * NaN when the attribute is missing or not a number.
     */
    public static float getFloatAttribute(Element element, String name) {
        String value = getAttributeOrNull(element, name);
        // Callers must test the result with Float.isNaN, because NaN compares unequal even to
        // itself.
        if (value == null) return Float.NaN;
        try {
            // " 1.5 " gives 1.5; an empty or non-numeric value throws and becomes NaN.
            return Float.parseFloat(value.trim());
        }
        catch (NumberFormatException e) {
            return Float.NaN;
        }
    }
}
