/*
 * Shows the cities that match a search, reusing the city row layout with the letter header hidden.
 * The caller swaps the matches in through updateResults, for example with the output of
 * CityDataManager.searchCities.
 */
package com.calnotix.accounting.ui.citylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.bean.City;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市搜索结果
 */
public class SearchResultAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<City> results;

    public SearchResultAdapter(Context context, List<City> results) {
        this.inflater = LayoutInflater.from(context);
        // A null list is treated as no results.
        this.results = results == null ? new ArrayList<City>() : results;
    }

    /**
     * Replaces the whole list and redraws. Passing null clears it.
     */
    public void updateResults(List<City> results) {
        this.results = results == null ? new ArrayList<City>() : results;
        notifyDataSetChanged();
    }

    /**
     * Takes a row index and returns the City at that index in the current results.
     */
    public City getItemAt(int position) {
        return results.get(position);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_city, parent, false);
            // Hidden once at inflation. This adapter never shows it again, so recycled rows stay
            // without a letter.
            view.findViewById(R.id.tv_letter).setVisibility(View.GONE);
        }
        City city = results.get(position);
        ((TextView) view.findViewById(R.id.tv_name)).setText(city.name);
        ((TextView) view.findViewById(R.id.tv_province)).setText(city.province);
        return view;
    }
}
