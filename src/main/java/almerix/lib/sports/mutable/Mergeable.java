/*
 * Generic contract for folding another value of the same type in.
 */
package almerix.lib.sports.mutable;

public interface Mergeable<T> {
  public void merge(T other);
}
