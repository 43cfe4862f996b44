// Stand-in for the Baidu map SDK: the answer to a forward look-up, which the app never asks for.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
