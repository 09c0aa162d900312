/*
 * Holds the sequence the player must repeat: random values 0 to 2, starting with three items and
 * growing by one per addItem until ten.
 */
package com.selvoro.game.rescue;

import java.util.ArrayList;
import java.util.Random;

public class ItemPool {
	// item pool limits and generator chance
	private final int itemMinLength = 3;
	private final int itemMaxLength = 10;
	private final int itemPossibility = 3;

	// item
	private ArrayList<Integer> itemPool;

	ItemPool() {
		itemPool = new ArrayList<Integer>();
		reset();
	}

	void reset() {
		shuffle();
	}

	private void shuffle() {
		itemPool.clear();
		// create start item pool
		for (int i = 0; i < itemMinLength; i++) {
			addItem();
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers see later addItem and reset changes.
	 */
	ArrayList<Integer> getPool() {
		return itemPool;
	}

	boolean addItem() {
		// no more items once the pool is full
		if (isPoolFull(1)) {
			// isPoolFull(1) asks whether one more would exceed the limit: at size 10, 10 + 1 > 10,
			// so the pool caps at 10 and false tells the caller no item was added.
			return false;
		}

		// create new item pool element
		int newElement = new Random().nextInt(itemPossibility);

		// Add item to the pool
		itemPool.add(newElement);

		return true;
	}

	boolean isPoolFull(int more) {
		return itemPool.size() + more > itemMaxLength;
	}

	int size() {
		return itemPool.size();
	}
}
