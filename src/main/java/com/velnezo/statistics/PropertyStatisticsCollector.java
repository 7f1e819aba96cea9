/*
 * Tallies, into a caller-owned map, how often a bean property is "set" across objects: repeated
 * calls with the same map aggregate the counts. Plain values, non-blank strings and true booleans
 * increment an integer under the property name, while enum values and collection elements
 * increment counters in a nested map keyed by each value's string form. Property access errors are
 * logged and skipped.
 */
package com.velnezo.statistics;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PropertyStatisticsCollector {

	public void collect(Map<String, Object> stats, String property, Object value) {
		if (stats == null) {
			log.info("Target statistics object is null");
			return;
		}
		// Accepts a getter name too: "getRuleType" becomes "ruleType", the bean property name
		// PropertyUtils expects.
		if (property.startsWith("get")) {
			property = property.substring(3);
			property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
		}
		try {
			Object propValue = PropertyUtils.getProperty(value, property);
			if (propValue instanceof Enum) {
				collectEnum(stats, property, (Enum) propValue);
			} else if (propValue instanceof Collection) {
				collectCollection(stats, property, (Collection<?>) propValue);
			} else if (propValue instanceof Boolean) {
				collectBoolean(stats, property, (Boolean) propValue);
			} else if (propValue instanceof String) {
				// Blank or whitespace-only strings are not counted.
				if (StringUtils.isNotBlank((String) propValue)) {
					collectProperty(stats, property);
				}
			} else if(propValue != null) {
				collectProperty(stats, property);
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private void collectProperty(Map<String, Object> stats, String property) {
		// A missing or non-Integer entry starts from 0, so the first hit stores 1.
		stats.compute(property, (prop, count) -> {
			count = count instanceof Integer ? count : 0;
			return (int) count + 1;
		});
	}

	private void collectBoolean(Map<String, Object> stats, String property, Boolean value) {
		if (value == null || !value) {
			return;
		}
		collectProperty(stats, property);
	}

	@SuppressWarnings("unchecked")
	private void collectEnum(Map<String, Object> stats, String property, Enum<?> value) {
		if (value == null) {
			return;
		}
		// Produces a nested tally such as {"status": {"ACTIVE": 2, "DONE": 1}}, keyed by
		// String.valueOf of the enum.
		stats.compute(property, (prop, counts) ->
		{
			counts = counts instanceof Map ? counts : new LinkedHashMap<String, Integer>();
			collectProperty((Map) counts, String.valueOf(value));
			return counts;
		});
	}

	@SuppressWarnings("unchecked")
	private void collectCollection(Map<String, Object> stats, String property, Collection<?> values) {
		if (CollectionUtils.isEmpty(values)) {
			return;
		}
		// Each element is counted separately, so duplicates add up: [A, A, B] adds 2 to "A" and 1
		// to "B".
		stats.compute(property, (prop, counts) -> {
			counts = counts instanceof Map ? counts : new LinkedHashMap<String, Integer>();

			for (Object value : values) {
				collectProperty((Map) counts, String.valueOf(value));
			}
			return counts;
		});
	}
}
