/*
 * House search request. Every HouseCondition number defaults to -1 and every text field to the
 * empty string, and these defaults mean "not set". SearchHouseRequestSerializer writes only the
 * fields that differ from them.
 */
package com.cyvivex.yifangdong.bean;

import java.io.Serializable;
import java.util.List;

public class SearchHouseRequest implements Serializable {

	private static final long serialVersionUID = -8274276072948602575L;

	/**
	 * HouseCondition is a non-static inner class, so each one is created here with this request as
	 * its enclosing instance.
	 */
	public HouseCondition houseCondition = new HouseCondition();
	/**
	 * SearchHouseRequestSerializer never writes this list.
	 */
	public List<Boolean> otherFlag;

	public class HouseCondition implements Serializable {

		private static final long serialVersionUID = -6141853422611599878L;

		public int userid = -1;

		public int minPrice = -1;

		public int maxPrice = -1;

		public int priceCond = -1;

		public int onepriceCond = -1;

		public double minhousesize = -1;

		public double maxhousesize = -1;

		public double housesize = -1;

		public int bedroomnum = -1;

		public int subregion = -1;

		public int pagesize = -1;

		public int pagenum = -1;

		public int status = -1;

		public int isdel = -1;

		public int region = -1;

		public int isdesc = -1;

		public String keyword = "";

		public String options = "";

	}

}
