// Stand-in for Baidu's map SDK (a native map renderer that can't run here): what to draw on the map.
package com.baidu.mapapi.map;

public class OverlayOptions {
}
