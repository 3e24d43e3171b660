/*
 * Collects thread-safe counters. totals holds a duration in milliseconds per category, and
 * breakdowns counts events per sub-key within a category. Together they give a rate: sub-key count
 * divided by that category's duration in hours.
 */
package alnoria.bedrockguard;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

final class Statistics {

    private final Map<String, LongAdder> totals = new ConcurrentHashMap<>();
    private final Map<String, Map<String, LongAdder>> breakdowns = new ConcurrentHashMap<>();

    void addAmount(String key, long amount) {
        totals.computeIfAbsent(key, ignored -> new LongAdder()).add(amount);
    }

    void increment(String category, String subKey) {
        breakdowns.computeIfAbsent(category, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(subKey, ignored -> new LongAdder())
                .increment();
    }

    /**
     * Despite the name, this returns the category's accumulated duration in hours, e.g. 7,200,000
     * ms gives 2.0.
     */
    double perHour(String category) {
        LongAdder durationMillis = totals.get(category);
        if (durationMillis == null) {
            return 0;
        }
        return durationMillis.sum() / 3_600_000.0D;
    }

    double perHourFor(String category, String subKey) {
        double durationHours = perHour(category);
        LongAdder subTotal = breakdowns.getOrDefault(category, Map.of()).get(subKey);
        // A category with no recorded duration yields 0 rather than a division by zero. Otherwise,
        // 10 events over 2 hours give 5.0.
        if (durationHours == 0 || subTotal == null) {
            return 0;
        }
        return subTotal.sum() / durationHours;
    }

    /** All categories with their observed sub-keys, sorted. */
    Map<String, Set<String>> snapshotKeys() {
        // Tree collections give sorted output; a category with a duration but no sub-keys appears
        // with an empty set.
        Map<String, Set<String>> result = new TreeMap<>();
        totals.keySet().forEach(category -> result.put(category, new TreeSet<>()));
        breakdowns.forEach((category, subs) ->
                result.computeIfAbsent(category, ignored -> new TreeSet<>()).addAll(subs.keySet()));
        return result;
    }
}
