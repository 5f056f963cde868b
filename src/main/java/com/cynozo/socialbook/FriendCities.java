/*
 * Groups every Friend added under one city name; the constructor starts the list with the first
 * friend, and addFriend appends in arrival order.
 */
package com.cynozo.socialbook;

import java.util.LinkedList;
import java.util.List;

class FriendCities {
	String city;
	List<Friend> friend;

	public FriendCities(String key, Friend fr) {
		this.city = key;
		this.friend = new LinkedList<Friend>();
		this.friend.add(fr);
	}
	
	public String getKey() {
		return city;
	}

	public List<Friend> getValue() {
		return friend;
	}

	public void addFriend(Friend f) {
		friend.add(f);
	}

}
