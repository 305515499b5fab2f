/*
 * Opens connections for Net and VoiceCache. open follows the device's proxy settings (the
 * default ProxySelector) unless a direct connection has already worked for the host; openDirect
 * always bypasses any proxy. directOk records such a direct success, viaAnyProxy tells whether
 * open would go through a proxy, and proxyFail tells whether a failure came from the proxy.
 */
package pro.seldevan.app;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class NetProxy {
    private NetProxy() {}

    /** Hosts reached directly after the proxy failed them; open goes direct for these. */
    private static final Set<String> DIRECT = ConcurrentHashMap.newKeySet();

    static URLConnection open(URL u) throws IOException {
        return DIRECT.contains(u.getHost()) ? openDirect(u) : u.openConnection();
    }

    static URLConnection openDirect(URL u) throws IOException {
        return u.openConnection(Proxy.NO_PROXY);
    }

    static void directOk(URL u) {
        if (viaAnyProxy(u)) DIRECT.add(u.getHost());
    }

    static boolean viaAnyProxy(URL u) {
        if (DIRECT.contains(u.getHost())) return false;
        try {
            ProxySelector ps = ProxySelector.getDefault();
            if (ps == null) return false;
            for (Proxy p : ps.select(u.toURI())) if (p.type() != Proxy.Type.DIRECT) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /** A failure whose message, or a cause's message, names the proxy or its tunnel. */
    static boolean proxyFail(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String m = String.valueOf(t.getMessage()).toLowerCase(java.util.Locale.ROOT);
            if (m.contains("proxy") || m.contains("tunnel")) return true;
        }
        return false;
    }
}
