// Stand-in for the Baidu map SDK: the app declares an info window but never shows one.
package com.baidu.mapapi.map;

public class InfoWindow {
}
