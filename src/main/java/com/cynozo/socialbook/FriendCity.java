/*
 * Pairs one city name with a single Friend; FriendDictionary wraps each added friend this way
 * before placing it.
 */
package com.cynozo.socialbook;

class FriendCity {
	String city;
	Friend friend;

	public FriendCity(String key, Friend fr) {
		this.city = key;
		this.friend = fr;
	}
	
	public String getKey() {
		return city;
	}

	public Friend getValue() {
		return friend;
	}

	public void setFriend(Friend f) {
		this.friend = f;
	}

}
