// Stand-in for the Baidu map SDK: a place's details, which the app never asks for.
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
