// Stand-in for the delivery service (almerix.service.delivery): base of processing-engine settings.
package almerix.service.delivery;

public class ProcessorConfig {
}
