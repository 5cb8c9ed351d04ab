/*
 * Child collection contract: insert and delete return a String.
 */
package almerix.lib.sports.mutable;

public interface ParentOf<T> {
  String insertChild(T t);
  
  public void updateChild(T t);

  String deleteChild(T t);
}
