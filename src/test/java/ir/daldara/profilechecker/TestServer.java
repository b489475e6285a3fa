package ir.daldara.profilechecker;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import example.NotificationServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Test helper: the server stand-in on files of the test's own, and waits for the app's background work.
public class TestServer {
    public static File website, list;
    private static HttpServer server;

    public static void start() throws Exception {
        // Each start gets a fresh temp directory. icon.png sits beside website.json because the
        // server answers other paths from that folder.
        File dir = Files.createTempDirectory("server").toFile();
        Files.copy(Paths.get("stubs/icon.png"), new File(dir, "icon.png").toPath());
        website = new File(dir, "website.json");
        list = new File(dir, "list.json");
        // Both files start as empty lists, so the app's start finds nothing to post.
        write(website, "[]");
        write(list, "[]");
        server = NotificationServer.start(website, list);
    }

    public static void stop() {
        server.stop(0);
    }

    public static void write(File file, String json) throws IOException {
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    // Waits for the website requests made so far and delivers their answers.
    public static void finishRequests() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // SERIAL_EXECUTOR runs tasks in order, so this latch opens only after the tasks queued
        // before it. The first idle lets pending execute() calls queue; the last delivers
        // onPostExecute.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // After 30 s it carries on without failing.
        done.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles the main looper for a while, long enough for a notification list poll (first after one second).
    public static void idleFor(long millis) throws InterruptedException {
        // Real time passes so background threads can progress. The looper is idled every 50 ms to
        // run what they post.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
