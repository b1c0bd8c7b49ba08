/*
 * Runs a one-shot WHOIS server on a thread and checks the order of WhoisClient's queries. After
 * one answer asks for the "=" form and another rejects the "domain " prefix, the client must have
 * sent three queries in that order and kept only the final answer as its response.
 */
package app.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** WhoisClient's query variations, against a WHOIS server on another loopback address. */
public class WhoisClientTest {

    @Test
    public void retriesWithDomainThenEqualsForm() throws Exception {
        List<String> queries = new ArrayList<>();
        // The client is given this address, and WHOIS uses port 43, so this socket receives its
        // connections.
        try (ServerSocket server = new ServerSocket(43, 5, InetAddress.getByName("127.0.0.2"))) {
            Thread thread = new Thread(() -> {
                // Serves exactly three connections, one for each expected query; a fourth would
                // find no listener.
                for (int i = 0; i < 3; i++) {
                    try (Socket socket = server.accept()) {
                        String query = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        queries.add(query);
                        // The bare name gets the "=" hint, the "domain " form gets a syntax error,
                        // and anything else gets a record.
                        String answer = query.equals("x.com") ? "Several matches. Look one up with \"=xxx\".\n"
                                : query.equals("domain x.com") ? "Syntax error\n" : "Domain Name: X.COM\n";
                        socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            thread.start();
            // The constructor finishes the whole exchange before it returns, so queries is already
            // filled when it is checked.
            WhoisClient client = new WhoisClient("127.0.0.2", "x.com", "$");
            assertEquals(List.of("x.com", "domain x.com", "=x.com"), queries);
            assertEquals("Domain Name: X.COM\n", client.response);
        }
    }
}
