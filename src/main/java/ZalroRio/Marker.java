/*
 * Empty interface with no methods; implementing it only tags a type.
 */
package ZalroRio;

public interface Marker {
}
