/*
 * Runs the node stub server as a child process and shares one base URL across all tests in the
 * same JVM. The first call to url() starts the server and reads the port from its first output
 * line. Later calls return the cached URL, and a shutdown hook kills the process when the JVM
 * exits. The static block runs before any test can reach Retrofit, so Retrofit picks its platform
 * while the VM name is overridden.
 */
package app.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts stubs/server on a free port of this machine for the tests that need the chat server.
 */
public final class StubServer {
    private static Process process;
    private static String url;

    static {
        // Retrofit hands its callbacks to the main looper, as the screens expect, only when it runs
        // on Dalvik.
        String vm = System.getProperty("java.vm.name");
        // The override lasts only while retrofit2.Platform is being loaded, and loading that class
        // is what makes it read the property.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            // The real name is put back in finally, so the rest of the run sees the true VM even
            // when the class cannot be found.
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * Synchronized so that two tests asking at once cannot start two servers.
     */
    public static synchronized String url() throws IOException {
        if (process == null) {
            ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
            // PORT 0 lets the operating system pick a free port. The server then prints the port
            // it actually bound.
            builder.environment().put("PORT", "0");
            process = builder.start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // If the process exits before printing anything, readLine gives null and
            // String.valueOf turns it into the text "null". That text has no port in it, so the
            // IOException below is thrown instead of a NullPointerException.
            Matcher port = Pattern.compile("port (\\d+)").matcher(String.valueOf(out.readLine()));
            if (!port.find()) throw new IOException("stub server did not start");
            url = "http://127.0.0.1:" + port.group(1) + "/";
            // Without this hook the node process would outlive the test JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        return url;
    }
}
