// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the address found for a point, of which
// the app reads the city.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {
		/**
		 * Only the city is held, while the SDK's AddressComponent also has the province, district
		 * and street.
		 */
		public String city;
	}

	private final AddressComponent addressDetail = new AddressComponent();

	ReverseGeoCodeResult(String city) {
		error = ERRORNO.NO_ERROR;
		addressDetail.city = city;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}
}
