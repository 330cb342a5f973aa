/*
 * Outcome of RegionFile.tryUnload: a full region save or an expired-chunk pass.
 */
package region.cache;

public enum SaveState {
  SAVED,
  SAVED_CHUNK
}
