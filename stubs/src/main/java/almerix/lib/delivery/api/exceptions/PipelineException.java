// Stand-in for the delivery framework (almerix.lib.delivery): a message handler met an unexpected object.
package almerix.lib.delivery.api.exceptions;

public class PipelineException extends RuntimeException {

    public PipelineException(String message) {
        super(message);
    }
}
