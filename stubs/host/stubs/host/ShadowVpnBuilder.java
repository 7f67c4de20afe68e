/*
 * The host's part of VpnService.Builder that Robolectric lacks: the real Builder parses addresses
 * with an Android-only InetAddress call and its establish() asks the system for a TUN device.
 * Here addresses are checked as numeric IPv4/IPv6 literals, and establish() gives a real file
 * descriptor (a file standing in for the TUN device) once the app holds VPN consent, null otherwise,
 * as the system does.
 */
package stubs.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject private VpnService.Builder real;
    private String address;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        check(address, prefixLength);
        this.address = address + "/" + prefixLength;
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        check(address, prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        check(address, 0);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** The address given to the last established interface, e.g. "10.26.1.2/32". */
    public String address() {
        return address;
    }

    private static void check(String address, int prefixLength) {
        boolean v4 = address.matches("(\\d{1,3})(\\.\\d{1,3}){3}");
        if (v4) {
            for (String part : address.split("\\.")) {
                if (Integer.parseInt(part) > 255) v4 = false;
            }
        }
        boolean v6 = !v4 && address.contains(":") && address.matches("[0-9a-fA-F:.]+");
        if (!(v4 || v6) || prefixLength < 0 || prefixLength > (v4 ? 32 : 128)) {
            throw new IllegalArgumentException("Bad address " + address + "/" + prefixLength);
        }
    }
}
