// Stand-in for the Baidu search SDK's GeoCodeResult: the answer to an address-to-point search. The
// app never starts such a search, so none is ever delivered; it only takes the type in its listener.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
