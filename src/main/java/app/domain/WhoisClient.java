/*
 * Performs a blocking whois lookup over TCP port 43 inside its constructor and leaves the text in
 * response. It first sends the caller's template with each $ replaced by the query. If that reply
 * contains a fixed marker string past its first character, it retries with a "domain " prefix. If
 * that reply contains "error" past position 0, it retries once more with an "=" prefix.
 */
package app.domain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

public class WhoisClient {

    public String response = "";
    public String query;
    public String queryTemplate;
    public String server;
    public Integer port;
    public Socket socket;

    public WhoisClient(String server, String query, String argument) {

        this.response = "";
        this.server = server;
        this.queryTemplate = argument;
        this.port = 43;
        this.socket = null;
        this.query = query;

        // Query variations
        this.sendQuery(0);

        // response accumulates with +=, so it is emptied before each retry to keep only the newest
        // reply.
        if (this.response.indexOf("\"=xxx\"") > 0) {
            this.response = "";
            this.sendQuery(1);

            if (this.response.indexOf("error") > 0) {
                this.response = "";
                this.sendQuery(2);
            }
        }
    }

    /**
     * A non-null socket makes the call return at once; both the normal path and the IOException
     * path reset it to null. The connect and each read time out after 10 seconds, and a read
     * timeout ends the reply with the lines received so far. ISO-8859-1 maps every byte to one
     * char. On an IOException, the partial response is kept.
     */
    public final void sendQuery(Integer queryType) {
        if (this.socket != null) {
            return;
        }

        try {
            System.out.println("begin -- " + (new Date()).toString());

            InetAddress serverAddress = InetAddress.getByName(this.server);

            this.socket = new Socket();
            this.socket.connect(new InetSocketAddress(serverAddress, this.port), 10000);
            this.socket.setSoTimeout(10000);

            PrintWriter out = new PrintWriter(this.socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "ISO-8859-1"));

            String query = "";
            if (queryType == 0) {
                query += this.queryTemplate.replace("$", this.query);
                query += "\r\n";

                out.write(query);
                out.flush();
            }
            else if (queryType == 1) {
                query = "domain " + this.query;
                query += "\r\n";

                out.write(query);
                out.flush();
            }
            else if (queryType == 2) {
                query = "=" + this.query;
                query += "\r\n";

                out.write(query);
                out.flush();
            }

            while (!this.socket.isInputShutdown()) {
                String line;
                try {
                    if ((line = in.readLine()) != null) {
                        this.response += line + "\n";
                    } else {
                        break;
                    }
                } catch (SocketTimeoutException ex) {
                    break;
                }
            }

            if (!this.socket.isClosed())
                this.socket.close();

            out.close();
            in.close();

            this.socket = null;

        } catch (IOException ex) {
            try {
                if (this.socket != null)
                    this.socket.close();
            } catch (IOException ignored) { }
            this.socket = null;
            return;
        }
    }
}
