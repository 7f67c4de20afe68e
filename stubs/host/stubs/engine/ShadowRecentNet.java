/*
 * Robolectric shadow standing in for the natives of mivanor.RecentNet, the gomobile handle to a Go
 * struct describing a recently joined network: the fields live in this shadow instead of in Go.
 */
package stubs.engine;

import mivanor.RecentNet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RecentNet.class, isInAndroidSdk = false)
public class ShadowRecentNet {
    private String uuid;
    private String name;
    private long lastLink;

    @Implementation protected static int __New() { return ShadowMivanor.nextRefnum(); }

    @Implementation protected String getUuid() { return uuid; }
    @Implementation protected void setUuid(String v) { uuid = v; }
    @Implementation protected String getName() { return name; }
    @Implementation protected void setName(String v) { name = v; }
    @Implementation protected long getLastLink() { return lastLink; }
    @Implementation protected void setLastLink(long v) { lastLink = v; }
}
