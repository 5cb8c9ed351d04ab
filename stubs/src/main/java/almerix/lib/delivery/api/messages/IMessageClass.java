// Stand-in for the delivery framework (almerix.lib.delivery): a message type within a message group.
package almerix.lib.delivery.api.messages;

public interface IMessageClass<T> {

    byte id();

    IMessageGroup group();

    /** True when both classes have the same group id and class id. */
    boolean isSameFormat(IMessageClass<?> other);

    IPipelineConstructor constructor();

    Class<T> instanceClass();
}
