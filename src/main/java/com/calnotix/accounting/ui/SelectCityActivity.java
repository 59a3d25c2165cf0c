/*
 * Lets the user pick a city from a full lettered list or by text search, and returns the choice to
 * the caller as a "city" string extra with RESULT_OK. onCreate binds the views, initData loads the
 * cities through CityDataManager and builds both adapters, and bindListeners wires the lists, side
 * letter bar, search box and clear button. initData must run first because bindListeners uses the
 * adapters it creates. The search result list is visible only while the search box has text.
 */
package com.calnotix.accounting.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.accounting.bean.City;
import com.calnotix.accounting.ui.citylist.CityDataManager;
import com.calnotix.accounting.ui.citylist.CityListAdapter;
import com.calnotix.accounting.ui.citylist.SearchResultAdapter;
import com.calnotix.accounting.ui.citylist.SideLetterBar;

import java.util.List;

public class SelectCityActivity extends BaseActivity implements View.OnClickListener {
    ImageView clearButton;
    TextView letterOverlay;
    EditText searchEdit;
    ListView allCityList;
    ListView searchResultList;
    LinearLayout emptyView;
    SideLetterBar sideLetterBar;
    private CityListAdapter cityAdapter;
    private SearchResultAdapter searchAdapter;
    private List<City> cities;
    private CityDataManager cityManager;

    /**
     * Returns "province-name"; a city with province "P" and name "N" yields "P-N".
     */
    private void finishWithCity(City city) {
        Intent data = new Intent();
        data.putExtra("city", city.province + "-" + city.name);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Returns the name as given, with no province, for the name-only selection from the city list.
     */
    private void finishWithCityName(String name) {
        Intent data = new Intent();
        data.putExtra("city", name);
        setResult(RESULT_OK, data);
        finish();
    }

    private void bindListeners() {
        allCityList.setAdapter(cityAdapter);
        sideLetterBar.setOverlay(letterOverlay);
        sideLetterBar.setOnLetterChangeListener(new SideLetterBar.OnLetterChangeListener() {
            @Override
            public void onLetterChanged(String letter) {
                // Jumps the full list to the row the adapter gives for the touched letter.
                int position = cityAdapter.getPositionForLetter(letter);
                allCityList.setSelection(position);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString();
                // Empty text hides the clear button, the empty view and the result list together.
                if (TextUtils.isEmpty(key)) {
                    clearButton.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    searchResultList.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    searchResultList.setVisibility(View.VISIBLE);
                    // Each change in the search text runs a new search with the whole current
                    // text.
                    List<City> result = cityManager.searchCities(key);
                    // A null or empty result shows the empty view instead of updating the adapter.
                    if (result == null || result.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        searchAdapter.updateResults(result);
                    }
                }
            }
        });

        searchResultList.setAdapter(searchAdapter);
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the search adapter's current results.
                finishWithCity(searchAdapter.getItemAt(position));
            }
        });

        clearButton.setOnClickListener(this);
    }

    private void initData() {
        // loadCities must run before getCities reads the data.
        cityManager = new CityDataManager(this);
        cityManager.loadCities();
        cities = cityManager.getCities();
        cityAdapter = new CityListAdapter(this, cities);
        cityAdapter.setCityPickListener(new CityListAdapter.CityPickListener() {
            @Override
            public void onCityPicked(City city) {
                finishWithCity(city);
            }

            @Override
            public void onCityNameSelected(String name) {
                finishWithCityName(name);
            }
        });
        // Starts with a null list and is filled by updateResults on the first search that finds
        // cities.
        searchAdapter = new SearchResultAdapter(this, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search_clear:
                // Clearing the text also fires afterTextChanged, which hides the same views; the
                // calls below set the same state directly.
                searchEdit.setText("");
                clearButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                searchResultList.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        setupTitleBar();

        clearButton = findView(R.id.iv_search_clear);
        letterOverlay = findView(R.id.tv_letter_overlay);
        searchEdit = findView(R.id.et_search);
        allCityList = findView(R.id.listview_all_city);
        searchResultList = findView(R.id.listview_search_result);
        emptyView = findView(R.id.empty_view);
        sideLetterBar = findView(R.id.side_letter_bar);
        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must come before bindListeners, which sets the adapters built here.
        initData();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard tied to the search box's window when the screen is destroyed.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }
}
