// Stand-in for the delivery framework (almerix.lib.delivery): TLS settings, accepted and ignored (the stand-in transport is plain TCP).
package almerix.lib.delivery.api;

public class SslConfig {

    public void setEnableSelfSignedCert(boolean enableSelfSignedCert) {
    }
}
