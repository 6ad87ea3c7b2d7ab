/*
 * Selects elements by their numeric value within a range. extractValues keeps values in the
 * half-open range [start, end), optionally rescaled to 0..1, and toIntervals turns those values
 * into consecutive intervals. extractElements returns the elements themselves, with optional
 * neighbours just outside the range.
 */
package com.weldator.android;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.ListIterator;

class ValuedElementsExtractor {

    interface ValuedElement {
        double getValue();
    }

    LinkedList<Double> extractValues(LinkedList<? extends ValuedElement> elements, double start, double end, boolean normalize) {
        LinkedList<Double> elementList = new LinkedList<>();
        for(ValuedElement element : elements) {
            // The range is half-open; with normalize, start 10 and end 20 map the value 15 to 0.5.
            if(element.getValue() >= start && element.getValue() < end)
                elementList.add(normalize ? (element.getValue() - start)/(end - start) : element.getValue());
        }

        return elementList;
    }

    DoubleInterval[] toIntervals(LinkedList<? extends ValuedElement> elements, double start, double end, boolean normalize, boolean includeStart, boolean includeEnd) {
        LinkedList<Double> doubleValues = extractValues(elements, start, end, normalize);

        if(includeStart)
            doubleValues.addFirst(normalize ? 0 : start);

        if(includeEnd)
            doubleValues.add(normalize ? 1 : end);

        // This guards the first iterator.next below, which would throw on an empty list; a single
        // value gives an empty array, since n values make n - 1 intervals.
        if(doubleValues.size() < 1)
            return new DoubleInterval[0];

        DoubleInterval[] intervals = new DoubleInterval[doubleValues.size() - 1];
        ListIterator<Double> iterator = doubleValues.listIterator();

        Double prev = iterator.next();
        while(iterator.hasNext()) {
            /* index of the interval's start value */
            int index = iterator.previousIndex();
            // With normalize and both ends included, values 12 and 15 in [10, 20) give 0, 0.2,
            // 0.5, 1, and so the intervals (0, 0.2), (0.2, 0.5) and (0.5, 1).
            DoubleInterval interval = new DoubleInterval(prev, iterator.next());
            intervals[index] = interval;
            prev = interval.upper;
        }

        return intervals;

    }

    <T extends ValuedElement> LinkedList<T> extractElements(LinkedList<T> elements, double start, double end, boolean includeLower, boolean includeHigher) {
        LinkedList<T> selectedLOIs = new LinkedList<>();

        if(elements.size() == 0) {
            Logger.warning("ValuedElementsExtractor", "Empty list in extractElementsList()");
        }

        T lastLower = null;
        for(T element : elements) {
            // Remembers the last element seen below start, in list order, as the optional lower
            // neighbour.
            if(element.getValue() < start) {
                lastLower = element;
                continue;
            }
            if(element.getValue() < end) {
                selectedLOIs.add(element);
                continue;
            }
            // The first element at or above end is added and the scan stops; without includeHigher
            // such elements are skipped and scanning continues.
            if(includeHigher) {
                selectedLOIs.add(element);
                break;
            }
        }

        if(includeLower && lastLower != null)
            selectedLOIs.addFirst(lastLower);

        return selectedLOIs;
    }

    <T extends ValuedElement> T[] extractElementsArray(LinkedList<T> elements, Class<? extends T> elementClass, double start, double end, boolean includePrev, boolean includeNext) {
        LinkedList<T> loiList = extractElements(elements, start, end, includePrev, includeNext);
        return loiList.toArray((T[])Array.newInstance(elementClass, loiList.size()));
    }
}
