/*
 * Loads the city list from the JSON asset once through Gson, sorts it by pinyin and keeps it as
 * the shared list. The list view and the search box both read from it. loadCities must run before
 * getCities or searchCities return anything, because the list starts empty.
 */
package com.calnotix.accounting.ui.citylist;

import android.content.Context;

import com.calnotix.accounting.bean.City;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Reads the city list from assets/cities.json and searches it.
 */
public class CityDataManager {
    private final Context context;
    /**
     * Empty until a load succeeds, so reads before loadCities see no cities rather than null.
     */
    private List<City> cities = new ArrayList<>();

    public CityDataManager(Context context) {
        this.context = context;
    }

    /**
     * Loads and sorts the cities by pinyin. An unreadable file leaves the list empty.
     */
    public void loadCities() {
        Reader reader = null;
        try {
            reader = new InputStreamReader(context.getAssets().open("cities.json"), "UTF-8");
            // Gson returns null for an empty file, which the next check turns into "keep the
            // current list".
            List<City> list = new Gson().fromJson(reader, new TypeToken<List<City>>() {
            }.getType());
            if (list != null) {
                Collections.sort(list, new Comparator<City>() {
                    @Override
                    public int compare(City a, City b) {
                        // String order on the lower-case pinyin, so "beijing" sorts before
                        // "hangzhou". CityListAdapter's letter grouping relies on this order.
                        return a.pinyin.compareTo(b.pinyin);
                    }
                });
                // The field is replaced only after a successful parse, so a failed reload keeps
                // the earlier list.
                cities = list;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public List<City> getCities() {
        // Returns the held list itself, the same one the adapters are built from.
        return cities;
    }

    /**
     * Cities whose name contains the key or whose pinyin starts with it (case ignored), in list
     * order.
     */
    public List<City> searchCities(String key) {
        List<City> result = new ArrayList<>();
        // For example, " Hang " becomes "hang" and matches the pinyin "hangzhou". Lower-casing
        // leaves Chinese names unchanged.
        String lower = key.trim().toLowerCase(Locale.ROOT);
        // A blank or all-space key gives no results, not every city.
        if (lower.isEmpty()) {
            return result;
        }
        for (City city : cities) {
            if (city.name.contains(lower) || city.pinyin.startsWith(lower)) {
                result.add(city);
            }
        }
        return result;
    }
}
