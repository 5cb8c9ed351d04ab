/*
 * Creates an FSRepoImpl for an input stream, aggregated or not.
 */
package almerix.lib.sports.core;

public interface FSRepoFactory
{
  FSRepoImpl create(String inputStream, boolean isAggregated);
}
