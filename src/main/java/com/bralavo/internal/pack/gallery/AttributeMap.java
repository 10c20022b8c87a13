/*
 * Builds a lookup from attribute ids to positions inside a sorted array of attribute values. The
 * constructor gathers id-to-value pairs through two overridable hooks. One hook supplies string
 * names, which DisplayUtils.getResourceId turns into ints, and the other supplies ints directly.
 * All values are then sorted, and the position where each id's value landed is recorded. Callers
 * read the sorted array with getSortedValues and find an id's slot in it with getAttributeIndex;
 * both reflect only what was built in the constructor.
 */
package com.bralavo.internal.pack.gallery;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Arrays;

public abstract class AttributeMap {

    private final SparseArray<String> stringMappings;
    private final SparseIntArray intMappings;
    /**
     * Maps each id to the position of its value in sortedValues; filled once by buildIndex.
     */
    private final SparseIntArray sortedIndex;
    /**
     * Every collected value in ascending order; its length is the combined entry count of both
     * mappings.
     */
    private int[] sortedValues;

    /**
     * Package-private, so only classes in this package can extend it. The hooks run from here,
     * before any subclass field initializer or constructor body, so overrides must not rely on
     * subclass fields.
     */
    AttributeMap() {
        SparseArray<String> strMappings = new SparseArray<String>();
        SparseIntArray intMappings = new SparseIntArray();
        addStringMappings(strMappings);
        addIntMappings(intMappings);
        // At least one hook must add an entry; with both empty the constructor throws
        // IllegalStateException and nothing is indexed.
        if (strMappings.size() == 0 && intMappings.size() == 0) {
            throw new IllegalStateException(
                    "Attributes mappings may not be empty!!!");
        }
        this.stringMappings = strMappings;
        this.intMappings = intMappings;
        this.sortedIndex = new SparseIntArray();
        // Sized for both mappings together, so an id present in both still takes two slots in this
        // array.
        this.sortedValues = new int[this.stringMappings.size()
                + this.intMappings.size()];
        // Must run after the mapping fields are assigned, since buildIndex reads them.
        buildIndex();
    }

    // Collects all attribute values, sorts them and maps each id to its
    // position in the sorted array.
    private void buildIndex() {
        int[] values = this.sortedValues;
        SparseIntArray tempIndex = new SparseIntArray();
        int position = 0;
        for (int i = 0; i < this.stringMappings.size(); i++) {
            int id = this.stringMappings.keyAt(i);
            // The resolved int is what gets stored and sorted, not the string itself.
            int value = DisplayUtils.getResourceId(this.stringMappings
                    .valueAt(i));
            // An id that also appears in intMappings is overwritten by the second loop, so the int
            // value wins for that id.
            tempIndex.put(id, value);
            values[position++] = value;
        }
        for (int i = 0; i < this.intMappings.size(); i++) {
            int id = this.intMappings.keyAt(i);
            int value = this.intMappings.valueAt(i);
            tempIndex.put(id, value);
            values[position++] = value;
        }
        // Example: int mappings 1→30, 2→10 and 3→20 give [30, 10, 20], sorted in place to [10, 20,
        // 30], so ids 1, 2 and 3 get indices 2, 0 and 1.
        Arrays.sort(values);
        for (int i = 0; i < tempIndex.size(); i++) {
            int id = tempIndex.keyAt(i);
            // If two ids share a value, binarySearch may return either equal slot, so both ids can
            // end up with the same index.
            int index = Arrays.binarySearch(values, tempIndex.valueAt(i));
            this.sortedIndex.put(id, index);
        }
    }

    /**
     * An id that was never mapped yields 0, the SparseIntArray default, which looks the same as a
     * real index 0.
     */
    public int getAttributeIndex(int id) {
        return this.sortedIndex.get(id);
    }

    /**
     * Hook for subclasses to add id-to-name pairs; the default adds nothing.
     */
    void addStringMappings(SparseArray<String> mappings) {

    }

    /**
     * Hook for subclasses to add id-to-int pairs; the default adds nothing.
     */
    void addIntMappings(SparseIntArray mappings) {

    }

    /**
     * Returns the internal array itself, so changes made by a caller are seen by every later
     * caller and can stop matching the stored indices.
     */
    public int[] getSortedValues() {
        return this.sortedValues;
    }

}
