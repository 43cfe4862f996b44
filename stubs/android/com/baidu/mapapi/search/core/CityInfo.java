// Stand-in for the Baidu map SDK: another city with matches, and how many.
package com.baidu.mapapi.search.core;

public class CityInfo {

	public String city;
	public int num;
}
