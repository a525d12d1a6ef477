/*
 * Caches pictures per item class and size in a memory LRU, optionally backed by SDCache on disk,
 * and loads missing ones on a background worker thread. findBmp answers at once from memory, or
 * queues a DelayedTask and wakes the worker. The worker looks in memory, then on disk, then asks
 * the task's ItemGetCallback, stores what it gets and passes it to the OnItemReadyListener.
 * Instances are shared per class name through a static registry, and destroy stops the worker and
 * unregisters the instance. For each item, a text entry on disk lists its stored size keys so they
 * can be capped and cleared together.
 */
package com.blogspot.dordenix.pronews.io.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.commons.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Per-class pictures cache backed by memory and optionally by disk
 */
public final class LVCache {
	static final Map<String, LVCache> instances = Collections
			.synchronizedMap(new HashMap<String, LVCache>());

	/**
	 * Joins the size keys in each item's disk index text; idsToStr writes it and strToIds splits
	 * on it.
	 */
	public static final String PAR_SEP = "\u2692";

	public static final Pattern PARAM_SEPARATOR_REG_EXP = Pattern
			.compile(PAR_SEP);

	public static LVCache getInstance(final Class<?> instanceClass,
			final boolean useDiskCache) {
		LVCache rv;
		if (instances.containsKey(instanceClass.getName())) {
			rv = instances.get(instanceClass.getName());
		} else {
			// The memory cache gets a quarter of available memory and each item keeps up to 4 disk
			// keys; useDiskCache only counts when the instance is first created for a class.
			rv = new LVCache(4, instanceClass, 4, useDiskCache);
			instances.put(instanceClass.getName(), rv);
		}
		return rv;
	}

	private final boolean useDisk;

	final int cachesPerItem;

	final String itemTag;

	final LruCache<String, Bitmap> memory;

	final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The loop runs until active is cleared or a wait is interrupted, and loads run at
			// lowest priority.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			while (true) {
				if (active && !hasTasks()) {
					try {

						synchronized (this) {
							// Waits on the Runnable itself, the monitor findBmp notifies; the 10 s
							// timeout rechecks the queue anyway. The queue is checked again under
							// the monitor so a task put just before is not left waiting.
							if (!hasTasks())
								wait(10000);
						}
					} catch (final InterruptedException e) {
						break;
					}
				}
				if (!active) {
					break;
				}
				if (hasTasks()) {
					// Tasks are added and taken at the head, so the newest request is served
					// first.
					final DelayedTask task = pollTask();
					// resetTasks or destroy may have emptied the queue since hasTasks.
					if (task == null)
						continue;
					final String key = buildKey(task.itemId, task.picWidth,
							task.picHeight);
					Bitmap bmp = memory.get(key);
					// A task whose key is already in memory gets that picture at once.
					if (bmp == null) {
						// If the disk read returns null, the listener gets null and the callback
						// is not tried.
						if (useDisk && SDCache.getInstance().hasBitmap(key)) {
							bmp = SDCache.getInstance().getBitmap(key);
							if (bmp != null) {
								if (memory.get(key) == null) {
									memory.put(key, bmp);
								}
							}
							task.readyListener.onItemReady(task.itemId, bmp);
							continue;
						} else {
							// The callback and the listener calls in this loop run on the worker
							// thread.
							bmp = task.itemGetCallback.getItemBmp(task.itemId,
									task.picWidth, task.picHeight);
							if (bmp != null) {
								putBmpOnSD(bmp, key, task.itemId);
								if (memory.get(key) == null) {
									memory.put(key, bmp);
								}
							}

							task.readyListener.onItemReady(task.itemId, bmp);
						}
					} else {
						task.readyListener.onItemReady(task.itemId, bmp);
					}
				}
			}
		}
	};
	final Thread worker = new Thread(runnable);

	volatile boolean active = true;

	final LinkedList<DelayedTask> futureTasks = new LinkedList<DelayedTask>();

	private LVCache(final int numOfCacheParts, final Class<?> itemClass,
			final int numberCachesPerItem, final boolean useDiskCache) {
		super();
		useDisk = useDiskCache;
		active = true;
		itemTag = itemClass.getName();
		cachesPerItem = numberCachesPerItem;
		// Available memory in bytes; for example, 64 MB gives 67108864, so with four parts the LRU
		// holds 16777216 bytes.
		final int memClass = (Long.valueOf(App
				.getAvailableMemoryInMegaBytes() * 1024L * 1024L)).intValue();
		memory = new LruCache<String, Bitmap>(memClass / numOfCacheParts) {
			@Override
			protected int sizeOf(final String key, final Bitmap value) {
				// Counts 4 bytes per pixel, so a 100x50 picture weighs 20000 against the limit.
				return value.getHeight() * value.getWidth() * 4;
			}
		};
		// The worker starts in the constructor, so each instance owns one running thread until
		// destroy.
		worker.start();
	}

	/**
	 * Fetch any existing picture from cache without any delay
	 * 
	 * @param itemId
	 *            item id
	 * @param picWidth
	 *            picture width
	 * @param picHeight
	 *            picture height
	 * @return bitmap if exists, null otherwise
	 */
	public Bitmap getFastPic(final String itemId, final int picWidth,
			final int picHeight) {
		final String key = buildKey(itemId, picWidth, picHeight);
		return memory.get(key);
	}

	public void findBmp(final String itemId, final int picWidth,
			final int picHeight, final ItemGetCallback itemGetCallback,
			final OnItemReadyListener readyListener) {
		final String key = buildKey(itemId, picWidth, picHeight);
		// A hit calls the listener right away on the caller's thread.
		final Bitmap memBmp = memory.get(key);
		if (memBmp == null) {
			putTask(new DelayedTask(itemId, picWidth, picHeight,
					itemGetCallback, readyListener));
			// The notify runs on a separate thread so the caller never waits for the worker's
			// monitor.
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (runnable) {
						runnable.notifyAll();
					}
				}
			}).start();
		} else {
			readyListener.onItemReady(itemId, memBmp);
		}
	}

	public void resetTasks() {
		synchronized (futureTasks) {
			futureTasks.clear();
		}
	}

	/**
	 * Deletes every disk key listed in the item's index, then the index itself; evictAll drops
	 * every item's pictures from memory, not only this one's.
	 */
	public void clearDiskCache(final String itemId) {
		if (useDisk) {
			String idsCache = SDCache.getInstance().getText(itemId + "LV");
			if (!Strings.isEmpty(idsCache)) {
				final Set<String> ids = strToIds(idsCache);
				for (final String id : ids) {
					SDCache.getInstance().clearItem(id);
				}
				SDCache.getInstance().clearItem(itemId + "LV");
			}
			memory.evictAll();
		}
	}

	String buildKey(final String itemId, final int picWidth, final int picHeight) {
		// For example, class Foo, item 7 and size 100x50 give "Foo.id.7.size.100x50", so each size
		// of an item is cached apart.
		final StringBuilder rv = new StringBuilder(itemTag);
		rv.append(".id.").append(itemId).append(".size.").append(picWidth)
				.append('x').append(picHeight);
		return rv.toString();
	}

	public static void destroyAll() {
		// The keys are copied because destroy removes its own entry from the map during the loop.
		final Set<String> keys = new HashSet<String>(instances.keySet());
		for (final String key : keys) {
			final LVCache cache = instances.get(key);
			if (cache != null) {
				cache.destroy();
			}
		}
		instances.clear();
	}

	public void destroy() {
		// Clearing active and interrupting lets the worker leave its wait and exit; queued tasks
		// are dropped without calling their listeners.
		active = false;
		resetTasks();
		worker.interrupt();
		memory.evictAll();
		synchronized (LVCache.class) {
			instances.remove(itemTag);
		}
	}

	void putTask(final DelayedTask task) {
		synchronized (futureTasks) {
			futureTasks.addFirst(task);
		}
	}

	DelayedTask pollTask() {
		synchronized (futureTasks) {
			return futureTasks.isEmpty() ? null : futureTasks.pollFirst();
		}
	}

	boolean hasTasks() {
		synchronized (futureTasks) {
			return !futureTasks.isEmpty();
		}
	}

	void putBmpOnSD(final Bitmap bmp, final String key, final String itemId) {
		if (useDisk) {
			final String idsCache = SDCache.getInstance().getText(
					itemId + "LV");
			String itemKeysCacheValue;
			if (Strings.isEmpty(idsCache)) {
				itemKeysCacheValue = key;
			} else {
				final Set<String> ids = strToIds(idsCache);
				final String[] converted = ids.toArray(new String[0]);
				// Trims the index before adding key: with cachesPerItem 4, four stored ids lose
				// one and five lose two, so the set holds at most 4 afterwards; which ids go
				// depends on HashSet order.
				for (int toRemoveNum = ids.size() - cachesPerItem; toRemoveNum > -1; --toRemoveNum) {
					ids.remove(converted[toRemoveNum]);
				}
				ids.add(key);
				itemKeysCacheValue = idsToStr(ids);
			}
			SDCache.getInstance().putText(itemId + "LV", itemKeysCacheValue);
			SDCache.getInstance().putBitmap(key, bmp);
		}
	}

	String idsToStr(final Set<String> ids) {
		final StringBuilder rv = new StringBuilder("");
		for (final String id : ids) {
			if (rv.length() > 0) {
				rv.append(PAR_SEP);
			}
			rv.append(id);
		}
		return rv.toString();
	}

	Set<String> strToIds(final String idsStr) {
		// Loading into a set drops duplicate keys; text without the separator yields a single key.
		final String[] nowIds = PARAM_SEPARATOR_REG_EXP.split(idsStr);
		final Set<String> rv = new HashSet<String>();
		Collections.addAll(rv, nowIds);
		return rv;
	}

	public interface ItemGetCallback {
		Bitmap getItemBmp(String itemId, int picWidth, int picHeight);
	}

	public interface OnItemReadyListener {
		void onItemReady(String itemId, Bitmap bmp);
	}

	/**
	 * Pending load request holding the key parts and the two callbacks the worker uses.
	 */
	static class DelayedTask {
		public final String itemId;
		public final int picHeight;
		public final int picWidth;
		public final ItemGetCallback itemGetCallback;
		public final OnItemReadyListener readyListener;

		DelayedTask(final String itmId, final int pcWidth, final int pcHeight,
				final ItemGetCallback itemGetCback,
				final OnItemReadyListener readyLis) {
			itemId = itmId;
			picHeight = pcHeight;
			picWidth = pcWidth;
			itemGetCallback = itemGetCback;
			readyListener = readyLis;
		}
	}
}
