/*
 * Names three kinds of cached data: blocks, crop seeds and biomes.
 */
package region.cache;

public enum CacheKind {
    BLOCKS,
    CROPS_SEEDS,
    BIOMES
}
