// Stand-in for the delivery framework (almerix.lib.delivery): a numbered set of message classes.
package almerix.lib.delivery.api.messages;

import java.util.List;

public interface IMessageGroup {

    byte id();

    /** Indexed by class id; unused ids may hold null. */
    List<IMessageClass<?>> allClasses();

    IMessageClass<?> classById(byte id);
}
