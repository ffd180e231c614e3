// A stand-in for the university's REST web service that the app se.hj.jumobile calls.
// This file: the server (com.sun.net.httpserver on loopback, port 8765 by default), serving the
// app's base URL http://localhost:8765/ and the test-mode one http://localhost:8765/test/, and the
// static hooks tests use to start, reset and stop it in-process.
//
// Start it from the project root:
//   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=webservice.WebServiceStandIn
// (an optional port: -Dexec.args=9000). The data set is read from stubs/webservice/data.json relative
// to the working directory, or from the file named by -Dwebservice.data=<path>.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import webservice.Http.HandledError;
import webservice.Http.Reply;
import webservice.Http.Request;

/** The stand-in web service: main class and test hooks. */
public final class WebServiceStandIn {

    public static final int DEFAULT_PORT = 8765;
    public static final String DATA_PROPERTY = "webservice.data";
    public static final String DEFAULT_DATA = "stubs/webservice/data.json";

    private static WebServiceStandIn running;
    private static volatile Duration confirmPasswordAfter = Duration.ofMinutes(60);
    private static volatile Clock clock = Clock.systemDefaultZone();
    private static volatile boolean quiet = Boolean.getBoolean("webservice.quiet");

    private final HttpServer server;
    private final ExecutorService executor;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile Service service;

    private WebServiceStandIn(int port) throws IOException {
        this.service = new Service(loadData());
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        this.executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "webservice-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : DEFAULT_PORT;
        WebServiceStandIn s = start(port);
        System.out.println("Web-service stand-in listening on http://localhost:" + s.server.getAddress().getPort()
                + "/ and http://localhost:" + s.server.getAddress().getPort() + "/test/ (Ctrl-C stops it)");
        s.stopped.await();
    }

    // ----- test hooks -------------------------------------------------------------------------

    /** Starts the stand-in on port 8765, or returns the one already running in this JVM. */
    public static WebServiceStandIn start() {
        return start(DEFAULT_PORT);
    }

    /** Starts the stand-in on loopback at the port (0 = any free port), or returns the running one. */
    public static synchronized WebServiceStandIn start(int port) {
        if (running == null) {
            try {
                running = new WebServiceStandIn(port);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot start the web-service stand-in on port " + port, e);
            }
        }
        return running;
    }

    /** Stops the running stand-in, if any; its state is lost. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running.stopped.countDown();
            running = null;
        }
    }

    public static synchronized boolean isRunning() {
        return running != null;
    }

    /** The port the running stand-in listens on, or -1. */
    public static synchronized int port() {
        return running == null ? -1 : running.server.getAddress().getPort();
    }

    /** The app's base URL for the running stand-in, e.g. "http://localhost:8765/". */
    public static String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    /** Forgets all state (sessions, bookings, registrations, devices, languages) and re-reads the data set. */
    public static synchronized void reset() {
        if (running != null) {
            running.service = new Service(loadData());
        }
    }

    /** How long after the password was given registrations and my bookings ask for it again (401); 60 minutes by default. */
    public static void setConfirmPasswordAfter(Duration d) {
        confirmPasswordAfter = d;
    }

    public static Duration getConfirmPasswordAfter() {
        return confirmPasswordAfter;
    }

    /** Makes every open session of the user re-confirm its password before registrations and my bookings answer again. */
    public static synchronized void requirePasswordConfirm(String userId) {
        if (running != null) {
            running.service.requirePasswordConfirm(userId);
        }
    }

    /** The push device ids registered and not unregistered for the user. */
    public static synchronized Set<String> registeredDevices(String userId) {
        return running == null ? Set.of() : running.service.devicesOf(userId);
    }

    /** The language (SWE or ENG) the service keeps for the user: the data set's until the app sets another. */
    public static synchronized String language(String userId) {
        return running == null ? null : running.service.languageOf(userId);
    }

    /**
     * The clock behind "now" (past periods, confirm windows, open exams). The data set's dates count
     * from the clock's day when it is read: call reset() after changing the day.
     */
    public static void setClock(Clock c) {
        clock = c == null ? Clock.systemDefaultZone() : c;
    }

    public static Clock clock() {
        return clock;
    }

    /** Runs the action while the service answers nothing: a request made meanwhile waits until it ends. */
    public static void whileHeld(Runnable action) {
        synchronized (running.service) {
            action.run();
        }
    }

    /** No request log on standard output (also -Dwebservice.quiet=true). */
    public static void setQuiet(boolean q) {
        quiet = q;
    }

    // ----- serving ----------------------------------------------------------------------------

    private static DataSet loadData() {
        Path file = Path.of(System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
        try {
            LocalDateTime now = LocalDateTime.now(clock);
            return DataSet.load(file, now.toLocalDate(), now);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the data set " + file.toAbsolutePath(), e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request req = Request.from(ex);
            try {
                reply = service.handle(req);
            } catch (HandledError e) {
                reply = Reply.text(e.status, e.getMessage());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.text(500, "Internal error in the stand-in: " + e);
        }
        if (!quiet) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            out.write(reply.body);
        } finally {
            ex.close();
        }
    }
}
