/*
 * Builds an OkHttpClient whose TLS layer accepts any server certificate chain. A trust manager
 * with empty checks is installed into a new TLS SSLContext, whose socket factory goes to the
 * builder together with that same manager.
 */
package net.ixbedor.sensorrecording.stacks;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * The client the weather download uses after the user chose to ignore TLS certificates: it
 * trusts every certificate; the host name is still checked.
 */
public class UnsafeOkHttpClient {
    public static OkHttpClient getUnsafeOkHttpClient() {
        try {
            final X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                @Override
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{}; }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new java.security.SecureRandom());
            // OkHttp takes the trust manager beside the socket factory, and both must come from
            // the same context.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .build();
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked, so callers get an exception instead of a
            // client.
            throw new RuntimeException(e);
        }
    }
}
