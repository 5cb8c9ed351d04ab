// Stand-in for the delivery framework (almerix.lib.delivery): where one scope discovers and which streams it wants.
package almerix.lib.delivery.module.subscriber;

import java.util.List;
import java.util.Map;

import almerix.lib.streamfinder.StreamfinderConfig;

public class ScopedSubscriberConfig {
    private Map<String, List<String>> discoveryStreams;
    private StreamfinderConfig sfConfig;

    public Map<String, List<String>> getDiscoveryStreams() {
        return discoveryStreams;
    }

    /** Key: the message group id in decimal; value: regexes, a stream is wanted when one matches its whole name. */
    public void setDiscoveryStreams(Map<String, List<String>> discoveryStreams) {
        this.discoveryStreams = discoveryStreams;
    }

    public StreamfinderConfig getSfConfig() {
        return sfConfig;
    }

    public void setSfConfig(StreamfinderConfig sfConfig) {
        this.sfConfig = sfConfig;
    }
}
