package region.cache;

import java.util.Map;

public class MapUtils {

	/** The first key whose value equals the given one, or null. */
	public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
		for (Map.Entry<K, V> entry : map.entrySet()) {
			// A null value in the map throws NullPointerException here.
			if (entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
