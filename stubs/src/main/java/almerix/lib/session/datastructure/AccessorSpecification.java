// Stand-in for the session library (almerix.lib.session): names one key space (namespace + name) of a session model.
package almerix.lib.session.datastructure;

import java.util.Objects;

public final class AccessorSpecification {
    final String namespace;
    final String name;

    public AccessorSpecification(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccessorSpecification
                && Objects.equals(namespace, ((AccessorSpecification) o).namespace)
                && Objects.equals(name, ((AccessorSpecification) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, name);
    }

    @Override
    public String toString() {
        return namespace + "/" + name;
    }
}
