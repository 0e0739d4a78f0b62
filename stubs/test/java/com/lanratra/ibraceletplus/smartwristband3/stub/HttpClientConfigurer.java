/*
 * Host plumbing (test side): Robolectric's class loading for this app, found by Robolectric through
 * META-INF/services/org.robolectric.config.AndroidConfigurer. The app carries httpclient, but
 * android-all still holds a few leftover org.apache.http classes (org.apache.http.conn.ssl.SSLSocketFactory
 * among them) that the sandbox would load in place of httpclient's, which breaks its https scheme. So the
 * sandbox leaves org.apache.http to the class path, where httpclient stands ahead of android-all (pom.xml).
 */
package com.lanratra.ibraceletplus.smartwristband3.stub;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

public class HttpClientConfigurer extends AndroidConfigurer {

    public HttpClientConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        // The stock Robolectric rules are applied first, and this subclass only adds the
        // org.apache.http exclusion on top of them.
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
