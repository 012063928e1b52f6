package live.playerlts;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for runs and tests: Picasso's content provider, and the network: the server stand-in on
 * this machine, the JVM's http proxy pointed at it, and https sent to it as http (these machines reach no
 * outside host).
 */
final class TestHost {
    private static boolean started;

    static synchronized void start() {
        // Each test is a new app process: no static state left from the one before, and the content
        // providers of the manifest started (Picasso's gives it its context).
        ThemeHelper.prefs = null;
        MainActivity.channelAdapter = null;
        MainActivity.movieAdapter = null;
        MainActivity.mediaAdapter = null;
        MainActivity.msgType = 0;
        System.clearProperty("standin.data");
        Robolectric.setupContentProvider(PicassoProvider.class);
        if (started) {
            return;
        }
        started = true;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8780");
        try {
            server.StandInServer.start(8780);
        } catch (IOException alreadyRunning) {
            // a server from the README command, or from an earlier sandbox, already answers there
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM
        }
    }

    /**
     * Points the server stand-in at a copy of its data folder in which one file holds the text, or is
     * missing when the text is null, so that the answers that read it fail.
     */
    static void serve(String file, String text) throws IOException {
        Path from = Paths.get("stubs/server/data"), data = Files.createTempDirectory("standin");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, data.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (text == null) {
            Files.delete(data.resolve(file));
        } else {
            Files.writeString(data.resolve(file), text);
        }
        System.setProperty("standin.data", data.toString());
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds (answers from
     * the server arrive as posted tasks), for at most ten seconds; returns whether it held.
     */
    static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Idles the main looper for a while, for answers nothing on screen waits for.
     */
    static void idleFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }
}
