/*
 * Enumerates three actions: insert, update and delete.
 */
package almerix.lib.sports.codec;

public enum EncodeAction {
  INSERT,
  UPDATE,
  DELETE
}
