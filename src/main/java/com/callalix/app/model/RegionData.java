/*
 * Loads a province → city → district table from the classpath resource regions.txt on first use
 * and serves it to pickers. Every public getter goes through the synchronized regions(), which
 * parses the file once and keeps the result in the static field; later calls get that same map
 * back. LinkedHashMap keeps the file's order, so provinces and cities come out as they are
 * written. The getters copy names into a fresh list behind the placeholder, while hasDistricts
 * checks the stored list directly.
 */
package com.callalix.app.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * China's provinces, their cities and, where regions.txt has them, the cities' districts. Each
 * getter answers a new list whose first entry is a placeholder slot (the picker writes its own
 * text there), so even an unknown name gets a list of one.
 */
public class RegionData {

    private static final String PLACEHOLDER = "请选择";
    /**
     * Null until the first regions() call fills it; it is written only inside that synchronized
     * method.
     */
    private static Map<String, Map<String, List<String>>> regions;

    public static List<String> getProvinces() {
        return withPlaceholder(regions().keySet());
    }

    public static List<String> getCities(String province) {
        Map<String, List<String>> cities = regions().get(province);
        return withPlaceholder(cities == null ? Collections.emptyList() : cities.keySet());
    }

    public static List<String> getDistricts(String province, String city) {
        return withPlaceholder(districts(province, city));
    }

    public static boolean hasDistricts(String province, String city) {
        // True only when the city's entry listed at least one district after a colon; a city
        // written without ":" has an empty list and answers false.
        return !districts(province, city).isEmpty();
    }

    private static List<String> districts(String province, String city) {
        Map<String, List<String>> cities = regions().get(province);
        List<String> districts = cities == null ? null : cities.get(city);
        // Returns the stored list itself, not a copy; the callers here only read it.
        return districts == null ? Collections.emptyList() : districts;
    }

    private static List<String> withPlaceholder(Iterable<String> names) {
        List<String> list = new ArrayList<>();
        list.add(PLACEHOLDER);
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    /** Reads regions.txt once: "province|city:district,district;city;..." per line. */
    private static synchronized Map<String, Map<String, List<String>>> regions() {
        // Once the table is read, every later call returns here without opening the resource
        // again.
        if (regions != null) {
            return regions;
        }
        Map<String, Map<String, List<String>>> read = new LinkedHashMap<>();
        try (InputStream in = RegionData.class.getResourceAsStream("regions.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // For example, "A|B:x,y;C" splits into "A" and "B:x,y;C"; B gets districts [x, y]
                // and C gets an empty list.
                String[] parts = line.split("\\|");
                Map<String, List<String>> cities = new LinkedHashMap<>();
                for (String city : parts[1].split(";")) {
                    String[] cityParts = city.split(":");
                    List<String> districts = new ArrayList<>();
                    if (cityParts.length > 1) {
                        Collections.addAll(districts, cityParts[1].split(","));
                    }
                    // A city repeated within one line replaces the earlier entry's districts, and
                    // a repeated province likewise replaces its earlier cities below.
                    cities.put(cityParts[0], districts);
                }
                read.put(parts[0], cities);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The field is set only after the whole file has parsed, so a failed read leaves it null
        // and the next call reads again.
        regions = read;
        return regions;
    }
}
