package almerix.lib.sports.mutable;

/***
 * Generic interface for which generates a instant of T
 *  This is the base for structure to be built.
 * @param <T> is the structure to be built.
 */
public interface Buildable<T> {

    /**
     * Build a scala or java native datastructure.
     */
    T build();
}
