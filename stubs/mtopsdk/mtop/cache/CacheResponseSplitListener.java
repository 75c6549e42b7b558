// Stand-in for the gateway client's cache listener (mtopsdk): not the real library.
package mtopsdk.mtop.cache;

/** Marker of a cache listener (this stand-in keeps no cache). */
public interface CacheResponseSplitListener {
}
