// Stand-in for the Baidu map SDK: searches the places in com/baidu/mapapi/places.txt whose name or
// address holds the keyword and answers on the main thread: the city's matches (NO_ERROR), else
// the other cities with matches (AMBIGUOUS_KEYWORD), else RESULT_NOT_FOUND. A city given without
// its "市" matches too.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoiSearch {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public void searchInCity(PoiCitySearchOption option) {
		List<PoiInfo> inCity = new ArrayList<PoiInfo>();
		Map<String, Integer> otherCities = new LinkedHashMap<String, Integer>();
		for (PoiInfo p : Places.all()) {
			if (!p.name.contains(option.keyword) && !p.address.contains(option.keyword))
				continue;
			if (p.city.startsWith(option.city)) {
				inCity.add(p);
			} else {
				Integer n = otherCities.get(p.city);
				otherCities.put(p.city, n == null ? 1 : n + 1);
			}
		}
		final PoiResult result = new PoiResult();
		if (!inCity.isEmpty()) {
			result.error = SearchResult.ERRORNO.NO_ERROR;
			result.pois = inCity;
		} else if (!otherCities.isEmpty()) {
			result.error = SearchResult.ERRORNO.AMBIGUOUS_KEYWORD;
			result.suggestCities = new ArrayList<CityInfo>();
			for (Map.Entry<String, Integer> e : otherCities.entrySet()) {
				CityInfo c = new CityInfo();
				c.city = e.getKey();
				c.num = e.getValue();
				result.suggestCities.add(c);
			}
		} else {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onGetPoiResult(result);
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
