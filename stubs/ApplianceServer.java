/*
 * Stand-in for the appliance's web server, which can't be had here. It serves the applet
 * (www/updater.jnlp, target/updater.jar, www/closew.html and two update files) and does the work
 * of the CGIs the applet calls: language strings from lang/<lang>.properties, downloads copied in
 * the background, their sizes, the log and the install check. The modem and the web server
 * restart belong to the host: plain stand-ins that answer and note the call in the log.
 *
 * Start from the project folder: java stubs/ApplianceServer.java [port]    (port 8080 by default)
 * With -Ddialup=fail before the file name updialup.sh answers DERROR, as a line that won't come up.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ApplianceServer {

    public final HttpServer server;
    /** Lines of updater-log.cgi, oldest first. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Destination of each download asked for: bytes copied, or -1 while running or after a failure. */
    private final Map<String, Long> downloads = new ConcurrentHashMap<String, Long>();

    public ApplianceServer(int port, final boolean dialupFails) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.createContext("/cgi-bin/getlang.cgi", ex -> reply(ex, languageStrings(body(ex))));
        server.createContext("/cgi-bin/updater.cgi", ex -> reply(ex, startDownload(body(ex))));
        server.createContext("/cgi-bin/updater-len.cgi",
                ex -> reply(ex, new File(body(ex).trim()).length() + "\n"));
        server.createContext("/cgi-bin/updater-log.cgi", ex -> {
            String lines;
            synchronized (log) { lines = String.join("", log); }
            reply(ex, lines);
        });
        server.createContext("/cgi-bin/install.cgi", ex -> reply(ex, install()));
        server.createContext("/cgi-bin/updialup.sh", ex -> reply(ex, dialupFails
                ? note("DERROR", "modem: dial-up failed") : note("DOK", "modem: dial-up connected")));
        server.createContext("/cgi-bin/downdialup.sh", ex -> reply(ex, note("DOK", "modem: hung up")));
        server.createContext("/cgi-bin/apache-restart.cgi", ex -> reply(ex, note("", "web server restart asked for")));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ApplianceServer(port, "fail".equals(System.getProperty("dialup")));
        System.out.println("Serving http://localhost:" + port + "/updater.jnlp");
    }

    /** Body "LANGTEXT=<lang>|<section>|KEY|...|": one line for each key, in the order asked. */
    private String languageStrings(String body) throws IOException {
        String[] asked = body.trim().substring("LANGTEXT=".length()).split("\\|");
        File table = new File("stubs/lang/" + asked[0] + ".properties");
        if (!table.exists())
            table = new File("stubs/lang/en.properties");
        Properties strings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(table), StandardCharsets.UTF_8)) {
            strings.load(in);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 2; i < asked.length; i++)
            out.append(strings.getProperty(asked[1] + "." + asked[i], asked[i])).append('\n');
        return out.toString();
    }

    /** Body "<source URL> <destination path>": copies in the background and answers at once. */
    private String startDownload(String body) {
        final String[] job = body.trim().split(" ", 2);
        downloads.put(job[1], -1L);
        new Thread(() -> {
            try (InputStream in = new URL(job[0]).openStream()) {
                Path dst = Paths.get(job[1]).toAbsolutePath();
                Files.createDirectories(dst.getParent());
                downloads.put(job[1], Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING));
                note("", "downloaded " + job[0] + " to " + job[1]);
            } catch (IOException e) {
                note("", "download of " + job[0] + " failed: " + e);
            }
        }).start();
        return "";
    }

    /** UPDATEOK when every download ended and its file still holds all the bytes copied. */
    private String install() {
        for (Map.Entry<String, Long> download : downloads.entrySet()) {
            if (download.getValue() < 0 || new File(download.getKey()).length() != download.getValue())
                return note("ERROR", "install: " + download.getKey() + " is not complete");
        }
        return note("UPDATEOK", "install: " + downloads.size() + " files installed");
    }

    private String note(String answer, String line) {
        log.add(line + "\n");
        System.out.println(line);
        return answer + "\n";
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = path.equals("/updater.jar") ? new File("target/updater.jar") : new File("stubs/www", path);
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (path.endsWith(".jnlp"))
            ex.getResponseHeaders().set("Content-Type", "application/x-java-jnlp-file");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
