/*
 * Serves the corresponding-source archive over plain HTTP on the loopback address, so the page can
 * link to it. The constructor binds a free port and starts a daemon accept thread; each connection
 * gets its own daemon thread. A GET for the archive path answers with the length from the source
 * and a fresh stream from open(); every other request gets 404. close stops accepting and may be
 * called more than once.
 */
package ru.bradarex.tv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class SourceServer {
    interface InputSource {
        long length();
        InputStream open() throws IOException;
    }

    private static final String PATH = "/corresponding-source.tar.gz";
    private final InputSource source;
    private final ServerSocket server;

    SourceServer(InputSource source) throws IOException {
        this.source = source;
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "BradaRex-sources");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    String url() { return "http://127.0.0.1:" + server.getLocalPort() + PATH; }

    void close() {
        try { server.close(); } catch (IOException ignored) {}
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread worker = new Thread(() -> serve(client), "BradaRex-sources-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                // accept throws once close() has closed the socket, which ends the loop.
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(15000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = reader.readLine();
            String line;
            // Headers are read up to the blank line and not used.
            while ((line = reader.readLine()) != null && !line.isEmpty()) { }
            String[] parts = request == null ? new String[0] : request.split(" ");
            OutputStream output = socket.getOutputStream();
            if (parts.length < 2 || !parts[0].equals("GET") || !parts[1].equals(PATH)) {
                output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (InputStream body = source.open()) {
                output.write(("HTTP/1.1 200 OK\r\nContent-Type: application/gzip\r\nContent-Length: " + source.length()
                        + "\r\nContent-Disposition: attachment; filename=\"bradarex-tv-native-source.tar.gz\"\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                byte[] chunk = new byte[65536];
                int count;
                while ((count = body.read(chunk)) != -1) output.write(chunk, 0, count);
            }
            output.flush();
        } catch (IOException ignored) {
            // A client that goes away mid-transfer only ends its own connection.
        }
    }
}
