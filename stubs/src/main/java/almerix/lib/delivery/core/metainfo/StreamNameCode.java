// Stand-in for the delivery framework (almerix.lib.delivery): the meta-information key for the stream name; all instances are equal.
package almerix.lib.delivery.core.metainfo;

import com.google.inject.Singleton;

@Singleton
public class StreamNameCode {

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamNameCode;
    }

    @Override
    public int hashCode() {
        return StreamNameCode.class.hashCode();
    }

    @Override
    public String toString() {
        return "StreamName";
    }
}
