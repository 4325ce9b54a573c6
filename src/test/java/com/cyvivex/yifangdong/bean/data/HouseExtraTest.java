/*
 * Checks HouseExtra two ways: reading a house's options string against the option groups from the
 * server and its region against the cities, and splitting an image string into at most three
 * comma-separated groups.
 */
package com.cyvivex.yifangdong.bean.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvivex.yifangdong.AppTestCase;

import java.util.Arrays;

import org.junit.Test;

public class HouseExtraTest extends AppTestCase {

	@Test
	public void readsAHousesOptionsAgainstTheGroupsAndItsRegionAgainstTheCities() throws Exception {
		// The option groups must be loaded before the options string is checked against them.
		groups();
		HouseInfo house = new HouseInfo();
		house.options = "3;8;13;18;40;44,46;48,50;";
		house.region = 110108;
		HouseExtra extra = new HouseExtra(house);
		assertEquals(3, extra.room);
		assertEquals(1, extra.office);
		assertEquals(1, extra.tolite);
		assertEquals("南", extra.face);
		assertEquals("别墅", extra.type);
		assertEquals(Arrays.asList("满二年", "唯一住房"), extra.gens);
		assertEquals(Arrays.asList("暖气", "宽带"), extra.others);
		assertEquals("北京北京市海淀区", extra.area);
		assertEquals("海淀区", extra.cell);
	}

	@Test
	public void splitsTheImageGroups() {
		HouseExtra extra = new HouseExtra();
		// An empty middle group gives a null array, not an empty one.
		extra.getImage("11,12;;31");
		assertArrayEquals(new String[] { "11", "12" }, extra.imgs1);
		assertNull(extra.imgs2);
		assertArrayEquals(new String[] { "31" }, extra.imgs3);

		extra = new HouseExtra();
		// A string without ';' fills only the first group.
		extra.getImage("11,12");
		assertArrayEquals(new String[] { "11", "12" }, extra.imgs1);
	}
}
