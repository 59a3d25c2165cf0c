/*
 * Turns the sorted city list into one ListView. Row 0 shows the located city, row 1 a fixed grid
 * of hot cities, and every later row is a city. A city row is position minus 2 in the list. The
 * constructor records, for each section letter, the first row that carries it, so SideLetterBar
 * labels can jump there. It also starts a reverse geocode on a worker thread whose result is
 * posted back to the main thread and redrawn. Picks go to CityPickListener: a City object for list
 * rows, a bare name for the two header rows.
 */
package com.calnotix.accounting.ui.citylist;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.bean.City;
import com.calnotix.accounting.util.SectionNameUtils;
import com.calnotix.callkit.core.LocationCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 城市列表：第0行是定位城市，第1行是热门城市，之后是按拼音首字母分组的全部城市。
 */
public class CityListAdapter extends BaseAdapter {
    /**
     * Laid out three to a row by createHotView, and passed on by name only.
     */
    private static final String[] HOT_CITIES = {"北京", "上海", "广州", "深圳", "杭州", "南京", "成都", "武汉", "西安"};
    /**
     * The two header types equal their row positions, which lets getItemViewType return the
     * position itself for rows 0 and 1.
     */
    private static final int TYPE_LOCATE = 0;
    private static final int TYPE_HOT = 1;
    private static final int TYPE_CITY = 2;

    private final Context context;
    private final LayoutInflater inflater;
    private final List<City> cities;
    /**
     * Maps a section label to its first row, for example "定位" to 0, "热门" to 1 and "A" to 2 when
     * the first city's pinyin starts with a.
     */
    private final Map<String, Integer> letterPositions = new HashMap<>();
    /**
     * May stay null, in which case every click is ignored.
     */
    private CityPickListener listener;
    /**
     * null while locating, "" when no city could be found.
     */
    private String locatedCity;

    public CityListAdapter(Context context, List<City> cities) {
        // The geocoder thread uses the application context, while the inflater is built from the
        // context passed in.
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
        // A null list leaves only the two header rows.
        this.cities = cities == null ? new ArrayList<City>() : cities;
        letterPositions.put("定位", 0);
        letterPositions.put("热门", 1);
        // The list is in pinyin order, so the first row seen for a letter starts its group. Later
        // rows with the same letter are skipped by the containsKey check.
        for (int i = 0; i < this.cities.size(); i++) {
            String letter = getLetter(i + 2);
            if (!letterPositions.containsKey(letter)) {
                letterPositions.put(letter, i + 2);
            }
        }
        // Runs from the constructor; the located name arrives later through notifyDataSetChanged.
        locate();
    }

    public void setCityPickListener(CityPickListener listener) {
        this.listener = listener;
    }

    /**
     * The row of "定位", "热门" or the first city under a letter; -1 if no city starts with it.
     */
    public int getPositionForLetter(String letter) {
        Integer position = letterPositions.get(letter);
        return position == null ? -1 : position;
    }

    /**
     * Takes an adapter row, so it is valid only for rows 2 and up. Row 2 reads cities[0].
     */
    private String getLetter(int position) {
        return SectionNameUtils.getSectionLetter(cities.get(position - 2).pinyin);
    }

    /**
     * Looks the last known coordinates up off the main thread and shows the city name without
     * "市".
     */
    private void locate() {
        // Read once here, so a location cached later is not picked up by this adapter.
        final double latitude = LocationCache.latitude;
        final double longitude = LocationCache.longitude;
        // Exactly 0,0 counts as no location. The empty string makes the row show 定位失败 at once,
        // without a thread.
        if ((latitude == 0 && longitude == 0) || !Geocoder.isPresent()) {
            locatedCity = "";
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = "";
                try {
                    // getFromLocation blocks while it looks the address up, hence the worker
                    // thread. Locale.CHINA asks for Chinese place names, and at most one result is
                    // requested.
                    List<Address> list = new Geocoder(context, Locale.CHINA).getFromLocation(latitude, longitude, 1);
                    if (list != null && !list.isEmpty() && list.get(0).getLocality() != null) {
                        // Only a trailing 市 is removed, for example "杭州市" becomes "杭州".
                        name = list.get(0).getLocality().replaceAll("市$", "");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String result = name;
                // The result is written and redrawn on the main thread, where getLocateView reads
                // it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locatedCity = result;
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public int getCount() {
        // Two header rows plus one row per city.
        return cities.size() + 2;
    }

    @Override
    public City getItem(int position) {
        // The header rows have no City and return null.
        return position < 2 ? null : cities.get(position - 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return position < 2 ? position : TYPE_CITY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TYPE_LOCATE:
                return getLocateView(convertView, parent);
            case TYPE_HOT:
                // The hot grid never changes, so any recycled view of this type is returned
                // untouched.
                return convertView != null ? convertView : createHotView(parent);
            default:
                return getCityView(position, convertView, parent);
        }
    }

    private View getLocateView(View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_city_locate, parent, false);
        }
        TextView located = view.findViewById(R.id.tv_located);
        // null shows 正在定位…, empty shows 定位失败, anything else shows the name.
        located.setText(locatedCity == null ? "正在定位…" : locatedCity.isEmpty() ? "定位失败" : locatedCity);
        located.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping while locating or after a failure does nothing.
                if (listener != null && locatedCity != null && !locatedCity.isEmpty()) {
                    listener.onCityNameSelected(locatedCity);
                }
            }
        });
        return view;
    }

    private View createHotView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_city_hot, parent, false);
        LinearLayout grid = view.findViewById(R.id.hot_grid);
        LinearLayout row = null;
        for (int i = 0; i < HOT_CITIES.length; i++) {
            // Starts a new row at 0, 3 and 6, so the nine names make three rows of three. Because
            // 0 % 3 == 0, row is set before its first use.
            if (i % 3 == 0) {
                row = new LinearLayout(parent.getContext());
                grid.addView(row);
            }
            final String name = HOT_CITIES[i];
            // The cell is inflated against the row for its layout params but not attached; addView
            // below attaches it.
            TextView cell = (TextView) inflater.inflate(R.layout.item_city_hot_cell, row, false);
            cell.setText(name);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCityNameSelected(name);
                    }
                }
            });
            row.addView(cell);
        }
        return view;
    }

    private View getCityView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_city, parent, false);
        }
        final City city = getItem(position);
        // Position 2 is always a group's first row. For later rows the previous row is also a
        // city, so getLetter(position - 1) stays in range.
        String letter = getLetter(position);
        TextView letterView = view.findViewById(R.id.tv_letter);
        // The letter heads the first city of each group.
        if (position == 2 || !letter.equals(getLetter(position - 1))) {
            letterView.setVisibility(View.VISIBLE);
            letterView.setText(letter);
        } else {
            letterView.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.tv_name)).setText(city.name);
        ((TextView) view.findViewById(R.id.tv_province)).setText(city.province);
        // The listener is rebound on every bind because a recycled row may have shown another
        // city.
        view.findViewById(R.id.city_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCityPicked(city);
                }
            }
        });
        return view;
    }

    public interface CityPickListener {
        /**
         * A city of the list.
         */
        void onCityPicked(City city);

        /**
         * The located city or a hot city, by name only.
         */
        void onCityNameSelected(String name);
    }
}
