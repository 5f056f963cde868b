package com.cynozo.socialbook;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PublicCallsTest {
	@Test
	public void friendDictionaryKeepsCitiesInOrderAndGroupsFriends() {
		FriendDictionary dictionary = new FriendDictionary();
		dictionary.addItem("Rome", new Friend(1L, "A", "Rome"));
		dictionary.addItem("Milan", new Friend(2L, "B", "Milan"));
		dictionary.addItem("Paris", new Friend(3L, "C", "Paris"));
		dictionary.addItem("Milan", new Friend(4L, "D", "Milan"));
		dictionary.addItem("Zurich", new Friend(5L, "E", "Zurich"));
		List<FriendCities> cities = dictionary.getList();
		assertEquals(4, cities.size());
		assertEquals("Milan", cities.get(0).getKey());
		assertEquals("Paris", cities.get(1).getKey());
		assertEquals("Rome", cities.get(2).getKey());
		assertEquals("Zurich", cities.get(3).getKey());
		assertEquals(2, cities.get(0).getValue().size());
		assertEquals("D", cities.get(0).getValue().get(1).getName());
		assertEquals(5, dictionary.howManyFriends());
	}

	@Test
	public void binarySearchFindsByIdOrGivesMinusOne() {
		Couple[] couples = { new Couple(3L, "a"), new Couple(7L, "b"), new Couple(9L, "c"), new Couple(12L, "d") };
		assertEquals(0, Search.binarySearch(couples, 4, 3L));
		assertEquals(3, Search.binarySearch(couples, 4, 12L));
		assertEquals(-1, Search.binarySearch(couples, 4, 8L));
		assertEquals(-1, Search.binarySearch(couples, 0, 3L));
		Friend[] friends = { new Friend(3L, "a", null), new Friend(7L, "b", null), new Friend(9L, "c", null) };
		assertEquals(1, Search.binarySearchFriend(friends, 3, 7L));
		assertEquals(-1, Search.binarySearchFriend(friends, 3, 10L));
		assertEquals(-1, Search.binarySearchFriend(friends, 0, 7L));
	}
}
