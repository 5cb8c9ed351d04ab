// Stand-in for the delivery framework (almerix.lib.delivery): the server side of one client connection, with per-connection data.
package almerix.lib.delivery.core.server;

import io.netty.channel.Channel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.core.transport.Connection;

public class ServerEndPoint extends Connection {
    private final Map<String, Object> data = Collections.synchronizedMap(new HashMap<>());

    public ServerEndPoint(Channel channel) {
        super(channel);
    }

    /** "scope" and "username" come from the client's hello. */
    public Object getData(String key) {
        return data.get(key);
    }

    public void setData(String key, Object value) {
        data.put(key, value);
    }
}
