package com.weldator.android;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.ListIterator;

class ValueExtractor {

    interface ValuedElement {
        double getValue();
    }

    /**
     * Extracts a list of percentage values for elements which values are included in the provided limits
     *
     * @param elements         all the available elements to be checked
     * @param valueLimitLower  lower value limit
     * @param valueLimitUpper  upper value limit
     * @param inPercentageTerm whether the extracted list should contain percentage or absolute values
     * @return a list of percentage/absolute values for elements in the provided limits
     */
    LinkedList<Double> extractValues(LinkedList<? extends ValuedElement> elements,
                                     double valueLimitLower,
                                     double valueLimitUpper,
                                     boolean inPercentageTerm) {

        LinkedList<Double> percentagesList = new LinkedList<>();

        // The range is half-open, [lower, upper), so a value equal to upper is left out. When
        // lower equals upper, nothing passes and the division below never runs.
        for (ValuedElement element : elements) {
            if (!(element.getValue() >= valueLimitLower && element.getValue() < valueLimitUpper)) {
                continue;
            }

            // Example: lower 10, upper 20, value 15 gives (15 - 10) / 10 = 0.5.
            Double percentage = inPercentageTerm
                    ? (element.getValue() - valueLimitLower) / (valueLimitUpper - valueLimitLower)
                    : element.getValue();
            percentagesList.add(percentage);
        }

        return percentagesList;
    }

    /**
     * Builds the ranges between consecutive values of the elements which fall in the provided limits
     *
     * @param elements               the elements to be checked
     * @param valueLimitLower        lower value limit
     * @param valueLimitUpper        upper value limit
     * @param tuplesInPercentageTerm whether to extract percentage values
     * @param addFromToFirst         whether to add the lower limit (or 0.0) as first value
     * @param addLastToTo            whether to add the upper limit (or 1.0) as last value
     * @return the ranges between consecutive extracted values
     */
    DoubleInterval[] createRanges(LinkedList<? extends ValuedElement> elements,
                               double valueLimitLower,
                               double valueLimitUpper,
                               boolean tuplesInPercentageTerm,
                               boolean addFromToFirst,
                               boolean addLastToTo) {

        LinkedList<Double> valuesList = extractValues(elements,
                valueLimitLower,
                valueLimitUpper,
                tuplesInPercentageTerm);

        // The limits are added after filtering, so they are never subject to the range test.
        if (addFromToFirst) {
            valuesList.addFirst(tuplesInPercentageTerm ? 0.0d : valueLimitLower);
        }

        if (addLastToTo) {
            double lastValue = tuplesInPercentageTerm ? 1.0d : valueLimitUpper;
            valuesList.add(lastValue);
        }

        // An empty list yields no ranges. A single value also yields none, because the array size
        // below is 0.
        if (valuesList.size() < 1) {
            return new DoubleInterval[0];
        }

        DoubleInterval[] ranges;
        // n values give n - 1 ranges. For example, [0.0, 0.3, 1.0] gives (0.0, 0.3) and (0.3,
        // 1.0).
        ranges = new DoubleInterval[valuesList.size() - 1];

        ListIterator<Double> listIterator = valuesList.listIterator();
        Double last = listIterator.next();
        while (listIterator.hasNext()) {
            // index of the range start, taken before advancing to the range end
            int index = listIterator.previousIndex();
            ranges[index] = new DoubleInterval(last, listIterator.next());
            last = ranges[index].upper;
        }

        return ranges;
    }

    /**
     * Extracts the elements whose values are at least valueLimit and less than valueLimitUpper.
     * <p>
     * If includePrevious is true, the last element before that range is also added at the head of the list.
     * If includeNext is true, the first element reaching valueLimitUpper is also added and the scan stops.
     * <p>
     * Elements are extracted from the original elements list in the same order as provided in the list.
     *
     * @return a list of elements
     */
    <T extends ValuedElement> LinkedList<T> extractElements(LinkedList<T> elements,
                                                            double valueLimit,
                                                            double valueLimitUpper,
                                                            boolean includePrevious,
                                                            boolean includeNext) {

        LinkedList<T> elementList = new LinkedList<>();
        // Holds the latest below-limit element in list order, even if in-range elements came
        // before it.
        T lastLesserVal = null;

        if (elements.size() == 0) {
            Logger.warning("ValuedElementsExtractor", "Empty list in extractElementsList()");
        }


        for ( T element : elements) {
            // Values below the limit never stop the scan.
            if (element.getValue() < valueLimit) {
                lastLesserVal = element;
                continue;
            }

            // Without includeNext, values at or above the upper limit are skipped and the scan
            // goes on.
            if (element.getValue() < valueLimitUpper) {
                elementList.add(element);
            } else if (includeNext) {
                elementList.add(element);
                break;
            }
        }

        if (includePrevious && lastLesserVal != null) {
            elementList.addFirst(lastLesserVal);
        }

        return elementList;
    }

    /**
     * Same as extractElements, but returns the elements as an array of the given type.
     */
    <T extends ValuedElement> T[] extractElementsArray(LinkedList<T> elements, Class<? extends T> clazz, double valueLimit,
                                                  double valueLimitUpper,
                                                  boolean includePrevious,
                                                  boolean includeNext) {

        LinkedList<T> elementList = extractElements(elements, valueLimit, valueLimitUpper, includePrevious, includeNext);

        // Array.newInstance makes a real clazz array of the exact size, so toArray fills it and
        // the cast holds at runtime.
        T[] array = elementList.toArray((T[]) Array.newInstance(clazz, elementList.size()));

        return array;
    }

}
