package pro.seldevan.app;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Starts stubs/Servers.java on 127.0.0.1:8765 for the tests when it is not running yet. */
final class Stub {
    static final String URL = "http://127.0.0.1:8765", BRIDGE = URL + "/dwrapp/bridge";

    private Stub() {}

    static synchronized void up() throws Exception {
        if (open()) return;
        Process p = new ProcessBuilder("java", "stubs/Servers.java", "8765")
            .redirectErrorStream(true).redirectOutput(new File("target/stubs.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 300 && !open(); i++) Thread.sleep(100);
    }

    private static boolean open() {
        try (Socket s = new Socket("127.0.0.1", 8765)) { return true; } catch (IOException e) { return false; }
    }
}
