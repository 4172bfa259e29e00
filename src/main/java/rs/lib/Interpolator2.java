/*
 * Maps a float key to a value by locating the two stored keys that bracket the key and passing the
 * fraction between them to doInterpolate. Subclasses supply that blend, and the base version
 * returns null. The keys and values come from EraserHost entries in their given order. A cached
 * index lets nearby lookups start where the last one ended.
 */
package rs.lib;

import java.util.ArrayList;
import java.util.Collections;

import rs.lib.util.Utils;

public class Interpolator2 {

    protected ArrayList<Float> myXVector;
    protected ArrayList<Object> myYVector;
    protected int myIndex;

    public Interpolator2(EraserHost[] input) {
        if (input != null) setInput(input);
    }

    public final void setInput(EraserHost[] host) {
        myXVector = new ArrayList<Float>();
        myYVector = new ArrayList<Object>();
        for (int i = 0; i < host.length; i++) {
            EraserHost h = host[i];
            myXVector.add(h.x);
            myYVector.add(h.value);
        }
        // Starting from the middle key means a first lookup walks at most about half the keys.
        // Input must hold at least one entry, because get reads the key at this index.
        myIndex = myXVector.size()/2;
    }

    /**
     * Assumes keys in ascending order. Keys below the first return the first value, and keys at or
     * above the last return the last value. For keys 0, 10 and 20, get(15) finds the bracketing
     * keys 10 and 20 and gives u = 0.5.
     */
    public final Object get(float x) {
        // Walk from the cached index to the pair of keys around x, then interpolate between them
        int index = myIndex;
        float xb = myXVector.get(index);
        // Walks down while x is below the current key and caches each step, so the next call
        // starts near this position.
        while (x < xb) {
            if (index == 0) return myYVector.get(index);
            myIndex = --index;
            xb = myXVector.get(index);
        }

        int n = myXVector.size();
        float xf = xb;
        // A key equal to a stored key moves past it, so u is 0 exactly at each inner key, and a
        // key equal to the last key returns the last value.
        while (x >= xf) {
            index++;
            if (index == n) return myYVector.get(n-1);
            myIndex = index-1;
            xf = myXVector.get(index);
        }

        xb = myXVector.get(index-1);
        float u = (x-xb)/(xf-xb);

        return doInterpolate(u, myYVector.get(index-1), myYVector.get(index));
    }

    public final ArrayList<Float> getXVector() {
        return myXVector;
    }
    public final ArrayList<Object> getYVector() {
        return myYVector;
    }

    /**
     * Sorts a key list in place with Utils.compareFloats. setInput does not sort, so callers that
     * need ordered keys sort them before building the input.
     */
    public static void sort(ArrayList<Float> xvector) {
        Collections.sort(xvector, (Float v1, Float v2) -> {
            float x1 = v1.floatValue(), x2 = v2.floatValue();
            return Utils.compareFloats(x1, x2);
        });
    }

    /**
     * Called with u in [0, 1) and the values at the lower and upper bracketing keys.
     */
    protected Object doInterpolate(float u, Object vb, Object vf) {
        return null;
    }
}
