package region.cache;

/**
 * Holds the region that a load produced; empty until a value is set.
 */
public class RegionLoadResult {
	/**
	 * Volatile, so a value set on one thread is seen by readers on another.
	 */
	public volatile RegionFile value;

	public static RegionLoadResult create() {
		return new RegionLoadResult();
	}

	public void setValue(RegionFile value) {
		this.value = value;
	}

	public boolean isLoaded() {
		return value != null;
	}
}
