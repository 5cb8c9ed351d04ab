// Stand-in for the delivery framework (almerix.lib.delivery): receives endpoint events.
package almerix.lib.delivery.api;

import almerix.lib.delivery.api.events.EPEvent;

public interface IEndPointListener {

    void onEvent(EPEvent event);
}
