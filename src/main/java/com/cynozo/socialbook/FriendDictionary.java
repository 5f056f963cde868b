/*
 * Groups friends by city in an array kept sorted by city name, which doubles in length when full.
 * addItem either joins a friend to an existing city group or inserts a new group at its sorted
 * place; getList returns a copy of the used slots.
 */
package com.cynozo.socialbook;

import java.util.Arrays;
import java.util.List;

public class FriendDictionary {

	private int size = 0;
	private FriendCities[] cities = new FriendCities[1];
	private int howManyFriends = 0;

	public void addItem(String city, Friend friend) {
		// Counts every added friend, including those joining an existing city, so it can exceed
		// the number of groups.
		howManyFriends++;
		FriendCity friendCity = new FriendCity(city, friend);
		addInOrder(friendCity);

	}

	private FriendCities[] resize() {
		FriendCities[] ret = new FriendCities[cities.length * 2];
		System.arraycopy(cities, 0, ret, 0, size);
		return ret;
	}


	// keeps the cities sorted, grouping friends of the same city
	private void addInOrder(FriendCity frC) {
		
		for (int i = 0; i < size; i++) {
			String existingCity = cities[i].getKey();
			// With groups Berlin and Rome, adding Milan passes Berlin and then sorts before Rome,
			// so Rome shifts to index 2 and Milan takes index 1.
			if (frC.getKey().compareTo(existingCity) < 0) {
				if (cities.length == size)
					cities = this.resize();
				for (int j = size; j > i; j--)
					cities[j] = cities[j - 1];
				cities[i] = new FriendCities(frC.getKey(), frC.getValue());
				size++;
				return;
			} else if (frC.getKey().compareTo(existingCity) == 0) {
				cities[i].addFriend(frC.getValue());
				return;
			}
		}

		if (cities.length == size)
			cities = this.resize();

		cities[size] = new FriendCities(frC.getKey(), frC.getValue());
		size++;
	}

	public List<FriendCities> getList() {
		FriendCities[] newArr = new FriendCities[this.size];
		System.arraycopy(cities, 0, newArr, 0, this.size);
		return Arrays.asList(newArr);

	}
	
	public int howManyFriends() {
		return this.howManyFriends;
	}

}
