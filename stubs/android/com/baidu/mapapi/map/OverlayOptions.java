// Stand-in for the Baidu map SDK: what is added to the map as an overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
