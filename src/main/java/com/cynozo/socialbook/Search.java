package com.cynozo.socialbook;

/**
 * Recursive binary searches. The first vSize entries must be sorted ascending by key (Couple) or
 * by ID (Friend), or the result is meaningless.
 */
public class Search {
	/**
	 * 
	 * @param v vector to search through of Couple
	 * @param vSize size of the vector
	 * @param value long to search for
	 * @return index of the Couple with the given value (if present), -1 otherwise
	 */
	public static int binarySearch(Couple[] v, int vSize, Long value) {
		// vSize 0 gives the range 0..-1, which returns -1 at once. If several entries match, any
		// one of their indexes may be returned.
		return binSearch(v, 0, vSize-1, value);
	}

	// cerca value tra le pos from e to: restituisce j tale che
	// v[j]==value, from<=j<=to, altrimenti -1
	private static int binSearch(Couple[] v, int from, int to, Long value) {
		if (from > to) // intervallo vuoto
			return -1;
		// Example: from 0, to 6 gives mid 3. Each call drops mid, so the range shrinks until it is
		// found or empty.
		int mid = (from + to) / 2;
		Couple middle = v[mid];
		// Long.compareTo throws NullPointerException if value is null. A null key fails the same
		// way here.
		if (middle.getKey().compareTo(value) == 0)
			return mid;
		if (middle.getKey().compareTo(value) < 0) { // v[mid]<value : si trova tra mid+1 e to
			return binSearch(v, mid + 1, to, value);
		} else { // v[mid]>value : si trova tra from e mid-1
			return binSearch(v, from, mid - 1, value);
		}
	}
	
	
	/**
	 * 
	 * @param v vector to search through of Friend
	 * @param vSize size of the vector
	 * @param value long to search for
	 * @return index of the Friend with the given value (if present), -1 otherwise
	 */
	public static int binarySearchFriend(Friend[] v, int vSize, Long value) {
		return binSearchFriend(v, 0, vSize-1, value);
	}

	// cerca value tra le pos from e to: restituisce j tale che
	// v[j]==value, from<=j<=to, altrimenti -1
	private static int binSearchFriend(Friend[] v, int from, int to, Long value) {
		if (from > to) // intervallo vuoto
			return -1;
		int mid = (from + to) / 2;
		Friend middle = v[mid];
		if (middle.getID().compareTo(value) == 0)
			return mid;
		if (middle.getID().compareTo(value) < 0) { // v[mid]<value : si trova tra mid+1 e to
			return binSearchFriend(v, mid + 1, to, value);
		} else { // v[mid]>value : si trova tra from e mid-1
			return binSearchFriend(v, from, mid - 1, value);
		}
	}
}
