// Stand-in for the delivery framework (almerix.lib.delivery): one end of a connection.
package almerix.lib.delivery.api;

import almerix.lib.delivery.api.messages.MessageWrapper;

public interface IEndPoint {

    /** Runs the message class's outbound handlers and sends the result; safe from several threads. */
    void send(MessageWrapper mw) throws Exception;

    String getIdentifier();

    String getPeerIp();

    int getPeerPort();
}
