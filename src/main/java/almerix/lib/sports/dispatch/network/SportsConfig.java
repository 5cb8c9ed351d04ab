/*
 * Mutable settings holder built on ProcessorConfig that carries a session name, a socket
 * time-to-live, stream names, a level and a nested feed-input configuration. The constructor seeds
 * defaults, and each getter and setter reads or replaces its field directly.
 */
package almerix.lib.sports.dispatch.network;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.service.delivery.ProcessorConfig;

public class SportsConfig extends ProcessorConfig {
    String sessionName;
    int socketMemoTtlS;
    String aggregatedStreamName;
    List<String> streams;
    int level;
    /**
     * This field has no default and stays null until setInConfig is called.
     */
    SportsFeedInConfig inConfig;

    public SportsConfig() {

        setSessionName("");
        // The default time-to-live is 2 * 7, which is 14.
        setSocketMemoTtlS(2 * 7);
        setAggregatedStreamName("");
        setLevel(1);

        // Streams starts as an empty list, so getStreams returns a non-null list until setStreams
        // replaces it.
        streams = new ArrayList<>();
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public int getSocketMemoTtlS() {
        return socketMemoTtlS;
    }

    public void setSocketMemoTtlS(int socketMemoTtlS) {
        this.socketMemoTtlS = socketMemoTtlS;
    }

    public String getAggregatedStreamName() {
        return aggregatedStreamName;
    }

    public void setAggregatedStreamName(String aggregatedStreamName) {
        this.aggregatedStreamName = aggregatedStreamName;
    }

    public List<String> getStreams() {
        // This returns the stored list itself, so a caller's additions change this config's
        // streams.
        return streams;
    }

    public void setStreams(List<String> streams) {
        // The given reference is stored as is, and a null argument is accepted.
        this.streams = streams;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public SportsFeedInConfig getInConfig() {
        return inConfig;
    }

    public void setInConfig(SportsFeedInConfig inConfig) {
        this.inConfig = inConfig;
    }
}
