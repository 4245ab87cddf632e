package com.drarano.dsmmedia.dlna;

import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Vector;

/**
 * The MediaQueue class extends Vector<MediaObject>, and adds some utility
 * methods
 */
public class MediaQueue extends Vector<MediaObject> {

	public MediaQueue() {
		super();
	}

	public MediaQueue(int initialCapacity) {
		super(initialCapacity);
	}

	public MediaQueue(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
	}

	/*
	 * Shuffle the queue in place. Sequenced items are first moved to the end
	 * (beginning at the index top) and are then drawn in their order, mixed
	 * randomly between the other items.
	 */
	static void shuffle(MediaQueue list) {
		int sz = list.size();
		int top = sz;
		for (int i = top - 1; i >= 0; i--)
			if (list.get(i).getSequenced()) {
				top--;
				Collections.swap(list, i, top);
			}
		Random rand = new Random();
		int r;
		for (int i = 0; i < sz; i++) {
			r = rand.nextInt(sz - i);
			if (r < top - i)
				Collections.swap(list, i, i + r);
			else {
				Collections.swap(list, i, top);
				top++;
			}
		}
	}

	public static void sort(MediaQueue list) {
		Collections.sort(list, new Comparator<MediaObject>() {
			public int compare(MediaObject obj1, MediaObject obj2) {
				return obj1.getTitle().toLowerCase()
						.compareTo(obj2.getTitle().toLowerCase());
			}
		});
	}
}
