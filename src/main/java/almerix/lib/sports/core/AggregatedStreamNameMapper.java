/*
 * Maps every input stream name to the one output name given at construction, and reports itself as
 * aggregated.
 */
package almerix.lib.sports.core;

import com.google.inject.Inject;

public class AggregatedStreamNameMapper implements StreamNameMapper{
    private String outputStreamName;

    @Inject
    public AggregatedStreamNameMapper(String aggregatedStream) {
        this.outputStreamName = aggregatedStream;
    }

    @Override
    public String getOutputStreamName(String inputStreamName) {
        return outputStreamName;
    }

    @Override
    public boolean isAggregated() {
        return true;
    }
}
