/*
 * Robolectric shadow standing in for the natives of mivanor.Mivanor, the gomobile entry point of
 * the Go engine: _init does nothing, and newEngine returns a real mivanor.Engine handle whose
 * shadow (ShadowEngine) is backed by a fresh EngineStandIn.
 */
package stubs.engine;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import mivanor.Engine;
import mivanor.EventSink;
import mivanor.Mivanor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = Mivanor.class, isInAndroidSdk = false)
public class ShadowMivanor {
    /** Reference numbers for the Java handles (Engine), as Go would hand them out. */
    private static final AtomicInteger refnums = new AtomicInteger(1);

    static int nextRefnum() { return refnums.getAndIncrement(); }

    @Implementation
    protected static void _init() {}

    @Implementation
    protected static Engine newEngine(String dataDir, String version, String instID, EventSink sink)
            throws Exception {
        Engine engine = ReflectionHelpers.callConstructor(Engine.class,
                ClassParameter.from(int.class, nextRefnum()));
        ShadowEngine shadow = Shadow.extract(engine);
        shadow.setStandIn(new EngineStandIn(new File(dataDir), version, instID, sink));
        return engine;
    }
}
