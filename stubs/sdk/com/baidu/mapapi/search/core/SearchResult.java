// Stand-in for the Baidu search SDK's SearchResult: the base of search answers, with their error
// state. This search always finds an answer, so NO_ERROR is the only state it needs.
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		/**
		 * This is the only value here, while the SDK's enum also has failure values such as
		 * RESULT_NOT_FOUND.
		 */
		NO_ERROR
	}

	public ERRORNO error;
}
