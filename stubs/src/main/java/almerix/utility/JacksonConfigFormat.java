// Stand-in for the utility library (almerix.utility): formats JacksonConfig reads.
package almerix.utility;

public enum JacksonConfigFormat {
    JSON
}
