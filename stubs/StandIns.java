/*
 * Stand-in for the app's web service (https://service.example: auth, lookup page, watchlist sync,
 * stylesheets) and for the WHOIS servers it names (port 43). Neither can be had here. JDK only:
 * `java stubs/StandIns.java WORKDIR`. It makes its own TLS key and a trust store for the test JVM
 * in WORKDIR, writes WORKDIR/ready (or WORKDIR/failed), logs to WORKDIR/stand-ins.log and exits
 * with the process that started it.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {

    static final String PASSWORD = "changeit";
    static final Path STUBS = Path.of(System.getProperty("user.dir"), "stubs");
    static final SecureRandom RANDOM = new SecureRandom();

    /** Accounts by private key: the synced watchlist of each. */
    static final Map<String, TreeSet<String>> ACCOUNTS = new ConcurrentHashMap<>();
    /** Private key of each session id handed out. */
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        File work = new File(args[0]);
        work.mkdirs();
        System.setOut(new PrintStream(new File(work, "stand-ins.log")));
        System.setErr(System.out);
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        try {
            SSLContext tls = makeTls(work);
            InetAddress local = InetAddress.getByName("127.0.0.1");
            ServerSocket https = tls.getServerSocketFactory().createServerSocket(443, 50, local);
            ServerSocket whois = new ServerSocket(43, 50, local);
            serve(https, StandIns::http);
            serve(whois, StandIns::whois);
            Files.writeString(work.toPath().resolve("ready"), "ready\n");
            System.out.println("listening on 127.0.0.1:443 and 127.0.0.1:43");
        } catch (Exception e) {
            e.printStackTrace();
            Files.writeString(work.toPath().resolve("failed"), e + "\n");
            System.exit(1);
        }
    }

    interface Handler {
        void handle(Socket socket) throws Exception;
    }

    static void serve(ServerSocket server, Handler handler) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) {
                            handler.handle(socket);
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }).start();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }).start();
    }

    /** A key pair for service.example made by keytool, and a trust store holding its certificate. */
    static SSLContext makeTls(File work) throws Exception {
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        File keys = new File(work, "server.p12"), cert = new File(work, "server.crt"), trust = new File(work, "truststore.p12");
        keys.delete();
        cert.delete();
        trust.delete();
        run(keytool, "-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=service.example", "-ext", "SAN=dns:service.example",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "service", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                "-rfc", "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "service", "-file", cert.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }

    // ---- WHOIS: one query line in, the record of the name (or a no-match line) out.

    static void whois(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String line = in.readLine();
        String[] words = line == null ? new String[] {""} : line.trim().split("\\s+");
        // "NAME", "domain NAME" and "=NAME" all ask for NAME.
        String name = words[words.length - 1].replaceFirst("^=", "").toLowerCase();
        String answer = records().getOrDefault(name, "No match for \"" + name.toUpperCase() + "\".\n");
        System.out.println("whois " + line + " -> " + name);
        OutputStream out = socket.getOutputStream();
        out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** stubs/whois-records.txt: records separated by blank lines, each led by "Domain Name: NAME". */
    static Map<String, String> records() throws Exception {
        Map<String, String> records = new HashMap<>();
        for (String record : Files.readString(STUBS.resolve("whois-records.txt")).split("\n\\s*\n")) {
            Matcher m = Pattern.compile("Domain Name:\\s*(\\S+)").matcher(record);
            if (m.find()) {
                records.put(m.group(1).toLowerCase(), record.strip() + "\n");
            }
        }
        return records;
    }

    // ---- HTTPS: one request per connection.

    static void http(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        // Only a Content-Length body is read, so a chunked request body, which HTTP/1.1 servers
        // accept, is taken as empty here.
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String method = request[0], target = request[1];
        String path = target.replaceFirst("\\?.*", ""), query = target.contains("?") ? target.replaceFirst("^[^?]*\\?", "") : "";
        System.out.println(method + " " + target);

        Map<String, String> responseHeaders = new LinkedHashMap<>();
        responseHeaders.put("Access-Control-Allow-Origin", "*");
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] answer;
        if (path.equals("/app/auth") && method.equals("POST")) {
            type = "application/json";
            answer = auth(form(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/app/lookup")) {
            type = "text/html; charset=utf-8";
            answer = lookupPage(form(query).getOrDefault("q", "")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/app/watchlist/sync") && method.equals("POST")) {
            String key = account(cookies(headers.getOrDefault("cookie", "")));
            if (key == null) {
                status = 403;
                answer = "UNKNOWN_ACCOUNT".getBytes(StandardCharsets.UTF_8);
            } else {
                sync(ACCOUNTS.get(key), form(new String(body, StandardCharsets.UTF_8)));
                String session = newToken();
                SESSIONS.put(session, key);
                responseHeaders.put("Set-Cookie", "SESSID=" + session + "; Path=/");
                answer = "ALL_OK".getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.startsWith("/design/") && Files.isRegularFile(STUBS.resolve(path.substring(1)))) {
            type = "text/css";
            answer = Files.readAllBytes(STUBS.resolve(path.substring(1)));
        } else {
            status = 404;
            answer = "not found".getBytes(StandardCharsets.UTF_8);
        }

        ByteArrayOutputStream head = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(head, false, StandardCharsets.UTF_8);
        // Unlike a standard server, every status other than 200 is sent with the reason phrase
        // "Error", and each connection carries just one response before it closes.
        out.print("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
        out.print("Content-Type: " + type + "\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n");
        responseHeaders.forEach((name, value) -> out.print(name + ": " + value + "\r\n"));
        out.print("\r\n");
        out.flush();
        socket.getOutputStream().write(head.toByteArray());
        socket.getOutputStream().write(answer);
        socket.getOutputStream().flush();
    }

    /**
     * The loader's connection check. A device without a known key gets a new account (holding the
     * watchlist it sent) and key; a known key gets its account's synced watchlist.
     */
    static String auth(Map<String, String> params) {
        String key = params.getOrDefault("priv_key", "");
        if (!ACCOUNTS.containsKey(key)) {
            key = newToken();
            TreeSet<String> domains = new TreeSet<>();
            Matcher m = Pattern.compile("\"domain\"\\s*:\\s*\"([^\"]*)\"").matcher(params.getOrDefault("domain_list", ""));
            while (m.find()) {
                domains.add(m.group(1));
            }
            ACCOUNTS.put(key, domains);
        }
        String session = newToken();
        SESSIONS.put(session, key);
        StringBuilder list = new StringBuilder();
        for (String domain : ACCOUNTS.get(key)) {
            list.append(list.length() == 0 ? "" : ",").append("{\"domain\":").append(jsString(domain)).append("}");
        }
        return "{\"cookie\":\"" + newToken() + "\",\"session_id\":\"" + session + "\",\"priv_key\":\"" + key
                + "\",\"domain_list\":[" + list + "]}";
    }

    /** The account named by the cookies: the private key, or the key behind the session id. */
    static String account(Map<String, String> cookies) {
        String key = cookies.getOrDefault("priv_key", "");
        if (ACCOUNTS.containsKey(key)) {
            return key;
        }
        return SESSIONS.get(cookies.getOrDefault("SESSID", ""));
    }

    /** domains[i] with domain_statuses[i]: Y adds the name to the account, N removes it. */
    static void sync(TreeSet<String> account, Map<String, String> params) {
        for (int i = 0; params.containsKey("domains[" + i + "]"); i++) {
            String domain = params.get("domains[" + i + "]");
            if ("N".equals(params.get("domain_statuses[" + i + "]"))) {
                account.remove(domain);
            } else {
                account.add(domain);
            }
        }
    }

    /** The lookup page: it asks the app for the WHOIS query of its domain and shows the answer. */
    static String lookupPage(String domain) {
        String tld = domain.substring(domain.lastIndexOf('.') + 1).toLowerCase();
        String request = "{\"domain\":" + jsString(domain) + ",\"whois_server\":" + jsString("whois.nic." + tld + ".example")
                + ",\"whois_server_argument\":\"$\"}";
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n"
                + "<link rel=\"stylesheet\" href=\"https://service.example/design/lookup.css\">\n"
                + "<script>\n"
                + "function queryDomainResult(data) {\n"
                + "    document.getElementById('server').textContent = data.whoisServer;\n"
                + "    document.getElementById('result').textContent = data.whoisResult;\n"
                + "    var watched = JSON.parse(Android.getStoredWatchList()).domain_list.some(function (d) { return d.domain == data.domain; });\n"
                + "    Android.loadDone('lookup');\n"
                + "    Android.saveToRecent(data.domain);\n"
                + "    Android.showWatchButton();\n"
                + "    Android.inFavList(watched ? '1' : '0');\n"
                + "    Android.lookupComplete();\n"
                + "}\n"
                + "function __inFavList(n) { document.getElementById('watched').style.display = n == 1 ? 'block' : 'none'; }\n"
                + "function clear_lookup() { document.body.innerHTML = ''; }\n"
                + "</script></head>\n"
                + "<body><h1 id=\"domain\"></h1><p id=\"watched\" style=\"display:none\">On your watchlist</p>\n"
                + "<p id=\"server\"></p><pre id=\"result\">Looking up&hellip;</pre>\n"
                + "<script>\n"
                + "document.getElementById('domain').textContent = " + jsString(domain) + ";\n"
                + "Android.clientWhois(JSON.stringify(" + request + "));\n"
                + "</script></body></html>\n";
    }

    static String jsString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.append('"').toString();
    }

    static String newToken() {
        return String.format("%032x", new java.math.BigInteger(128, RANDOM));
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new HashMap<>();
        for (String cookie : header.split(";")) {
            int eq = cookie.indexOf('=');
            if (eq > 0) {
                cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
