// Stand-in for the delivery framework (almerix.lib.delivery): a message cannot be encoded.
package almerix.lib.delivery.api.exceptions;

public class MessageCorruptedException extends Exception {

    public MessageCorruptedException(String message) {
        super(message);
    }
}
