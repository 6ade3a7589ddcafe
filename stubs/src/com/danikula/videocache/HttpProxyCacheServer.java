// Stand-in for the unserved AndroidVideoCache library (com.danikula.videocache.HttpProxyCacheServer):
// an HTTP server on 127.0.0.1 that serves a remote URL through a cache file. The first request
// for a URL downloads it once into the cache while the bytes already there are served (ranges
// too); listeners registered for the URL hear the percentage cached, on the main thread. A fully
// cached URL is handed out as a file URI.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpProxyCacheServer {

    private static final String HOST = "127.0.0.1";

    private final File cacheRoot;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<CacheListener>> listeners = new HashMap<>();
    private final Map<String, Download> downloads = new HashMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;
    private final int port;
    private volatile boolean running;

    public HttpProxyCacheServer(Context context) {
        // Nothing in this cache is ever evicted, so it grows without bound. A server built this
        // way in the library keeps its cache under a total size (512 MB by default) by deleting
        // the least recently used files.
        cacheRoot = new File(context.getCacheDir(), "video-cache");
        cacheRoot.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName(HOST));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open the local proxy", e);
        }
        port = serverSocket.getLocalPort();
        running = true;
        Thread acceptThread = new Thread(this::acceptLoop, "video-cache-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** A file URI for a fully cached URL, a proxy URL while the server runs, else url itself. */
    public String getProxyUrl(String url) {
        if (isCached(url)) {
            return Uri.fromFile(cacheFile(url)).toString();
        }
        // Only the running flag decides here. The library's server pings itself before it hands
        // out a proxy URL, and returns url when that ping fails.
        if (!running) {
            return url;
        }
        try {
            return "http://" + HOST + ":" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    public void registerCacheListener(CacheListener cacheListener, String url) {
        synchronized (listeners) {
            List<CacheListener> list = listeners.get(url);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                listeners.put(url, list);
            }
            if (!list.contains(cacheListener)) {
                list.add(cacheListener);
            }
        }
        if (isCached(url)) {
            report(url, cacheFile(url), 100);
        }
    }

    public void unregisterCacheListener(CacheListener cacheListener) {
        synchronized (listeners) {
            for (List<CacheListener> list : listeners.values()) {
                list.remove(cacheListener);
            }
        }
    }

    public boolean isCached(String url) {
        return url != null && cacheFile(url).exists();
    }

    /** Stops serving; downloads under way finish into the cache. */
    public void shutdown() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            closeQuietly(client);
        }
    }

    private File cacheFile(String url) {
        String name = md5(url);
        String path = Uri.parse(url).getLastPathSegment();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && path.length() - dot <= 5) {
                name += path.substring(dot);
            }
        }
        return new File(cacheRoot, name);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    private void report(String url, File file, int percents) {
        List<CacheListener> list;
        synchronized (listeners) {
            list = listeners.get(url);
        }
        if (list == null || list.isEmpty()) {
            return;
        }
        for (CacheListener listener : list) {
            mainHandler.post(() -> listener.onCacheAvailable(file, url, percents));
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread thread = new Thread(() -> serve(socket), "video-cache-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            long offset = 0;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String from = lower.substring(lower.indexOf("bytes=") + 6).split("-")[0].trim();
                    if (!from.isEmpty()) {
                        offset = Long.parseLong(from);
                    }
                }
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || parts[1].length() < 2) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            boolean head = "HEAD".equals(parts[0]);
            File complete = cacheFile(url);
            if (complete.exists()) {
                sendFile(out, complete, offset, head);
            } else {
                sendFromDownload(out, download(url), offset, head);
            }
            out.flush();
        } catch (IOException | NumberFormatException | InterruptedException e) {
            // the player went away, or the origin failed: the connection just ends
        } finally {
            clients.remove(socket);
            closeQuietly(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                return line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.length() > 0 ? line.toString() : null;
    }

    private static void writeHeaders(OutputStream out, long offset, long total, String contentType) throws IOException {
        StringBuilder headers = new StringBuilder();
        headers.append(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        headers.append("Accept-Ranges: bytes\r\n");
        if (contentType != null) {
            headers.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (total >= 0) {
            headers.append("Content-Length: ").append(total - offset).append("\r\n");
            if (offset > 0) {
                headers.append("Content-Range: bytes ").append(offset).append('-').append(total - 1).append('/').append(total).append("\r\n");
            }
        }
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void sendFile(OutputStream out, File file, long offset, boolean head) throws IOException {
        long total = file.length();
        writeHeaders(out, Math.min(offset, total), total, null);
        if (head) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(Math.min(offset, total));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = raf.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private void sendFromDownload(OutputStream out, Download download, long offset, boolean head) throws IOException, InterruptedException {
        synchronized (download) {
            while (!download.started && !download.failed) {
                download.wait();
            }
            if (download.failed && !download.started) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
        }
        writeHeaders(out, offset, download.total, download.contentType);
        if (head) {
            return;
        }
        long position = offset;
        byte[] buffer = new byte[8192];
        while (true) {
            RandomAccessFile source;
            long available;
            synchronized (download) {
                while (download.available <= position && !download.finished && !download.failed) {
                    download.wait();
                }
                available = download.available;
                if (available <= position) {
                    return;
                }
                source = new RandomAccessFile(download.finished ? download.target : download.partial, "r");
            }
            try (RandomAccessFile raf = source) {
                raf.seek(position);
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, available - position));
                if (read <= 0) {
                    return;
                }
                out.write(buffer, 0, read);
                position += read;
            }
        }
    }

    private Download download(String url) {
        synchronized (downloads) {
            Download download = downloads.get(url);
            if (download == null || download.failed) {
                download = new Download(url, cacheFile(url));
                downloads.put(url, download);
                Thread thread = new Thread(download, "video-cache-download");
                thread.setDaemon(true);
                thread.start();
            }
            return download;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** One fetch of the origin into the cache, shared by every request for the URL. */
    private class Download implements Runnable {
        final String url;
        final File target;
        final File partial;
        boolean started;
        boolean finished;
        boolean failed;
        long total = -1;
        long available;
        String contentType;

        Download(String url, File target) {
            this.url = url;
            this.target = target;
            this.partial = new File(target.getPath() + ".download");
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                synchronized (this) {
                    total = connection.getContentLengthLong();
                    contentType = connection.getContentType();
                    started = true;
                    notifyAll();
                }
                int lastPercents = -1;
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        out.flush();
                        synchronized (this) {
                            available += read;
                            notifyAll();
                        }
                        if (total > 0) {
                            int percents = (int) (available * 100 / total);
                            if (percents != lastPercents && percents < 100) {
                                lastPercents = percents;
                                report(url, partial, percents);
                            }
                        }
                    }
                }
                synchronized (this) {
                    if (!partial.renameTo(target)) {
                        throw new IOException("Cannot keep " + target);
                    }
                    finished = true;
                    notifyAll();
                }
                report(url, target, 100);
            } catch (IOException e) {
                synchronized (this) {
                    failed = true;
                    notifyAll();
                }
                partial.delete();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
