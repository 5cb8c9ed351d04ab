/*
 * Holds the TTL for each odd type in milliseconds and derives how often TTL checks should run.
 */
package almerix.lib.sports.core;

public class TTLConfig {
    private int livettl = 180_000; // 3 mins
    private int todayttl = 180_000; // 3 mins
    private int earlyttl = 180_000; // 3 mins
    private boolean enableTtl = true;

    public int getLivettl() {
        return livettl;
    }

    public void setLivettl(int livettl) {
        this.livettl = livettl;
    }

    public int getTodayttl() {
        return todayttl;
    }

    public void setTodayttl(int todayttl) {
        this.todayttl = todayttl;
    }

    public int getEarlyttl() {
        return earlyttl;
    }

    public void setEarlyttl(int earlyttl) {
        this.earlyttl = earlyttl;
    }

    /**
     * Returns -1 when TTL is disabled. Otherwise it returns half the shortest TTL, so an expired
     * key is noticed at most about half a TTL late. With the defaults, min(180000, 180000, 180000)
     * / 2 = 90000.
     */
    public long getRunInterval() {
        if(!enableTtl) return -1;
        long liveTTL = getLivettl();
        long todayTTL = getTodayttl();
        long earlyTTL = getEarlyttl();
        long sleepDuration = Math.min(liveTTL, Math.min(todayTTL, earlyTTL)) / 2;
        // fall back to a fixed interval when the computed one is too short
        if (sleepDuration < 1000)
            sleepDuration = 10_000;

        return sleepDuration;
    }

    public boolean isEnableTtl() {
        return enableTtl;
    }

    public void setEnableTtl(boolean enableTtl) {
        this.enableTtl = enableTtl;
    }
}
