/*
 * Sends raw bytes to a host and port over one TCP connection, checks whether a port accepts
 * connections, and lists the device's IPv4 addresses. Each send pairs a worker task on a cached
 * pool with a timer on a single-thread scheduler; the two share the socket and an AtomicBoolean.
 * Callbacks run on those pool threads, not on the caller's thread. shutdown() stops both pools.
 */
package sg.fenvatra.printersocket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The networking: a plain TCP socket to {host,port}, no printer-specific driver
 * layer.
 *
 * Every send runs under one overall watchdog that force-closes the socket
 * wherever it is parked. Completion is guarded by a single atomic flag — exactly
 * one of success/failure wins, even when the watchdog and the worker race.
 */
final class PrinterSocket {

    interface SendCallback {
        void onSuccess(int bytesSent);
        void onFailure(PrinterSocketError error);
    }

    interface ProbeCallback {
        /**
         * respondedInMs is null whenever reachable is false.
         */
        void onResult(boolean reachable, Integer respondedInMs);
    }

    static final class PrinterSocketError {
        final String code;
        final String message;

        PrinterSocketError(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * One thread runs the timeout of every send, so timeout callbacks run one after another on it.
     */
    private final ScheduledExecutorService watchdogs = Executors.newSingleThreadScheduledExecutor();

    void send(String host, int port, byte[] data, int connectTimeoutMs, int overallTimeoutMs, SendCallback callback) {
        Socket socket = new Socket();
        AtomicBoolean done = new AtomicBoolean(false);
        // The timer is scheduled before the worker is queued, so the overall limit also covers
        // queueing, resolution and connect. If it fires first, closing the socket makes the
        // worker's blocked call throw, and the worker's own failure is then dropped because the
        // flag is already set.
        ScheduledFuture<?> watchdog = watchdogs.schedule(() -> {
            if (done.compareAndSet(false, true)) {
                closeQuietly(socket); // unparks the blocked worker
                callback.onFailure(new PrinterSocketError("TIMEOUT", "operation exceeded " + overallTimeoutMs + "ms"));
            }
        }, overallTimeoutMs, TimeUnit.MILLISECONDS);

        workers.execute(() -> {
            boolean connected = false;
            try {
                // The host is resolved here in the constructor; an unresolved address becomes an
                // UnknownHostException, which mapError reports as a DNS failure.
                InetSocketAddress address = new InetSocketAddress(host, port);
                if (address.isUnresolved()) {
                    throw new UnknownHostException(host);
                }
                // Turns off Nagle buffering so small writes go out without waiting to be combined;
                // this is set before connect.
                socket.setTcpNoDelay(true);
                socket.connect(address, connectTimeoutMs);
                connected = true;
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                // Half-closes the connection, sending end-of-stream after the flushed bytes;
                // success is reported once this returns, not once the peer has handled the data.
                socket.shutdownOutput();
                if (done.compareAndSet(false, true)) {
                    // A watchdog that is already running is not interrupted, but it finds the flag
                    // taken and does nothing.
                    watchdog.cancel(false);
                    callback.onSuccess(data.length);
                }
            } catch (IOException e) {
                if (done.compareAndSet(false, true)) {
                    watchdog.cancel(false);
                    callback.onFailure(mapError(e, connected, connectTimeoutMs));
                }
            } finally {
                // This runs on every path; closing a socket the watchdog already closed does
                // nothing.
                closeQuietly(socket);
            }
        });
    }

    /** Reachability probe: reports whether a connection succeeds and how long it took. */
    void probe(String host, int port, int timeoutMs, ProbeCallback callback) {
        workers.execute(() -> {
            Socket socket = new Socket();
            long start = System.nanoTime();
            try {
                InetSocketAddress address = new InetSocketAddress(host, port);
                if (address.isUnresolved()) {
                    callback.onResult(false, null);
                    return;
                }
                // There is no watchdog here; a timeoutMs of 0 lets connect wait without limit.
                socket.connect(address, timeoutMs);
                // The nanoTime difference is cut to whole milliseconds, so 42,700,000 ns gives 42.
                callback.onResult(true, (int) ((System.nanoTime() - start) / 1_000_000));
            } catch (IOException | RuntimeException e) {
                callback.onResult(false, null);
            } finally {
                closeQuietly(socket);
            }
        });
    }

    /** The device's current non-loopback IPv4 addresses, without duplicates. */
    List<String> getLocalIPv4() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped entirely; the loopback test
                // below covers addresses on the interfaces that remain.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress();
                        if (ip != null && !ip.isEmpty() && !out.contains(ip)) {
                            out.add(ip);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // The addresses collected so far are returned.
        }
        return out;
    }

    void shutdown() {
        workers.shutdownNow();
        // shutdownNow discards queued watchdogs, so a send still in flight can then settle only
        // through its own worker.
        watchdogs.shutdownNow();
    }

    /**
     * Maps an I/O failure to an error code; the raw message is kept in the text.
     */
    private static PrinterSocketError mapError(IOException e, boolean connected, int connectTimeoutMs) {
        String raw = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        String lower = raw.toLowerCase(Locale.ROOT);
        // The permission text is checked before the connected flag, so a message containing
        // "EACCES (Permission denied)" maps to LOCAL_NETWORK_DENIED whether it came from connect
        // or from write; a null message falls back to the class name.
        if (lower.contains("eperm") || lower.contains("eacces")
            || lower.contains("operation not permitted") || lower.contains("permission denied")) {
            return new PrinterSocketError("LOCAL_NETWORK_DENIED", "local network access may be denied (" + raw + ")");
        }
        // Before connect, a SocketTimeoutException gives CONNECT_TIMEOUT, the UnknownHostException
        // thrown above gives the DNS message, and anything else gives UNREACHABLE; after connect,
        // every remaining failure is SEND_FAILED.
        if (!connected) {
            if (e instanceof SocketTimeoutException) {
                return new PrinterSocketError("CONNECT_TIMEOUT", "connection did not become ready in " + connectTimeoutMs + "ms");
            }
            if (e instanceof UnknownHostException) {
                return new PrinterSocketError("UNREACHABLE", "DNS resolution failed");
            }
            return new PrinterSocketError("UNREACHABLE", "host unreachable (" + raw + ")");
        }
        return new PrinterSocketError("SEND_FAILED", "send failed: " + raw);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
