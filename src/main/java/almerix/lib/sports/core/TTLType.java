/*
 * Tags a TTL pass or its output as removing or restoring data.
 */
package almerix.lib.sports.core;

public enum TTLType {
    REMOVE,
    RESTORE
}
