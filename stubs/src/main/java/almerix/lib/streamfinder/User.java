// Stand-in for the streamfinder library (almerix.lib.streamfinder): a feed user, stored in table feed_user, with the
// rows (table feed_user_stream) that give the feed config id per message group and stream-name regex.
package almerix.lib.streamfinder;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

@Entity(name = "FeedUser")
@Table(name = "feed_user")
public class User {
    @Id
    long id;

    @Column(unique = true, nullable = false)
    String name;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "feed_user_stream", joinColumns = @JoinColumn(name = "user_id"))
    @OrderColumn(name = "idx")
    List<StreamConfig> streams = new ArrayList<>();

    @Embeddable
    public static class StreamConfig {
        @Column(name = "msg_group", nullable = false)
        byte group;

        @Column(name = "stream_regex", nullable = false)
        String streamRegex;

        @Column(name = "config_id", nullable = false)
        long configId;
    }

    public String getName() {
        return name;
    }

    /** The config id of the first row for the group whose regex matches the stream; -1 when none does. */
    public long getConfigIdFor(byte group, String stream) {
        return streams.stream()
                .filter(s -> s.group == group && stream.matches(s.streamRegex))
                .mapToLong(s -> s.configId)
                .findFirst()
                .orElse(-1);
    }
}
