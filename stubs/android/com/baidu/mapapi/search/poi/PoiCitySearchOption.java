// Stand-in for the Baidu map SDK: a keyword search in one city (one page holds every match).
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {

	String city;
	String keyword;

	public PoiCitySearchOption city(String city) {
		this.city = city;
		return this;
	}

	public PoiCitySearchOption keyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	public PoiCitySearchOption pageNum(int pageNum) {
		return this;
	}
}
