/*
 * Tests reading input over HTTP. Setup writes a two-story text file and a PDF into a "served"
 * folder and serves that folder from a JDK HttpServer on a loopback port chosen by the system. It
 * then passes the server's root address to ClientHarness.start as the client's input. One test
 * drives the "open" command twice and checks the filer dialog text, the story counts, the window
 * title and the story panes. The other calls HttpFiler directly, first against the live server and
 * then against a raw socket whose listing stops partway through. Both tests use the static server
 * and address fields set by the @BeforeClass method.
 */
package com.fenrevia.storypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.fenrevia.utils.gui.HttpFiler;

/**
 * input over http: the client started with an http address as its input; a JDK http server on
 * loopback serves a folder (an Apache-style listing with an img tag before each file link)
 */
public class ClientHttpTest {

    private static HttpServer server;
    /**
     * Root URL with a trailing slash, so a file name appended to it gives that file's URL, as in
     * the title check "Decoding " + address + "wire.txt".
     */
    private static String address;

    @BeforeClass
    public static void startClient() throws Exception {
        ClientHarness.makeConfig();
        final File served = new File(ClientHarness.dir, "served");
        served.mkdirs();
        ClientHarness.makeText(new File(served, "wire.txt"), new String[][]{{"Storm hits coast", "By Ann Smith", "Rain fell all night."},
                {"Bridge closed", "By Bob Jones", "The old bridge shut."}});
        ClientHarness.makePdf(new File(served, "page.pdf"));
        // Port 0 lets the system pick a free port, which is read back for the address. A backlog
        // of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                // The root path gets a generated listing of the served folder. Any other path is
                // read as a file under served, with its leading slash removed.
                if (path.equals("/")) {
                    StringBuffer listing = new StringBuffer("<html><body><h1>Index of /</h1>\n");
                    String[] names = served.list();
                    for (int i = 0; i < names.length; i++)
                        listing.append("<img src=\"/icons/text.gif\" alt=\"[   ]\"> <a href=\"").append(names[i]).append("\">")
                                .append(names[i]).append("</a><br>\n");
                    body = listing.append("</body></html>\n").toString().getBytes("UTF-8");
                } else
                    body = Files.readAllBytes(new File(served, path.substring(1)).toPath());
                // A positive length sends a Content-Length header. A zero length would make
                // HttpServer use chunked encoding instead.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                // Closing the response body ends the exchange.
                out.close();
            }
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ClientHarness.start(address, "wd");
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void httpFilerListsAndChosenFileDecodes() throws Exception {
        // Opens wire.txt through the HTTP filer; the test expects the command to return null.
        assertEquals(null, ClientHarness.command("open", new String[]{"wire.txt"}));

        // The most recently recorded dialog is taken as the filer, whose text lists the address
        // and then the file names.
        String filer = (String) ClientHarness.dialogs.get(ClientHarness.dialogs.size() - 1);
        assertTrue(filer, filer.startsWith("Http Filer: " + address + " page.pdf wire.txt"));
        // Two stories, one for each row written into wire.txt.
        assertEquals(2, ClientHarness.stories(0).size());
        assertTrue(ClientStandard.main_frame.getTitle(), ClientStandard.main_frame.getTitle().indexOf("Decoding " + address + "wire.txt") != -1);
        // Selects the second entry of list 0, which the next assertion expects to be the "Bridge
        // closed" story.
        ClientHarness.click(0, 1);
        assertTrue(ClientHarness.panes().toString(), ClientHarness.panes().contains("HEADLINE=Bridge closed"));

        //a second file from the same server
        assertEquals(null, ClientHarness.command("open", new String[]{"page.pdf"}));
        filer = (String) ClientHarness.dialogs.get(ClientHarness.dialogs.size() - 1);
        assertTrue("second open lists the server's folder: " + filer, filer.startsWith("Http Filer: " + address + " page.pdf wire.txt"));
        // After the second open, list 0 holds five entries.
        assertEquals(5, ClientHarness.stories(0).size());
        assertTrue(new File(DecoderPaths.temp_dir, "page.pdf").isFile()); //copied to temp to decode
    }

    /** the filer gives no file when Open is pressed with nothing selected, also after a listing broken off midway */
    @Test
    public void httpFilerWithoutSelectionOrWithBrokenListingGivesNoFile() throws Exception {
        // Against the live server, answering Open with nothing selected must return null.
        assertNull(chosen(address));

        // A one-connection socket on loopback that sends a deliberately incomplete response.
        final ServerSocket broken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket socket = broken.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads request lines up to the empty line that ends the HTTP headers, so the
                    // reply goes out only after the whole request has been received.
                    while (request.readLine().length() > 0)
                        ;
                    // Declares chunked encoding, then sends a chunk size of 9 (hex) followed by
                    // the 9 characters "<img src=". The socket then closes without the chunk's
                    // CRLF or the terminating zero-size chunk.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\n<img src=".getBytes());
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        assertNull(chosen("http://127.0.0.1:" + broken.getLocalPort() + "/"));
        broken.close();
    }

    /** the file the http filer returns for folder when its dialog is answered with Open */
    private static String chosen(final String folder) throws Exception {
        // Starts as a non-null marker, so if the runnable never assigns the result, the caller's
        // assertNull fails.
        final String[] file = {"none returned"};
        // Runs the filer on the Swing event thread with "Open" as the dialog answer. The test
        // expects onEDT to return null.
        assertNull(ClientHarness.onEDT(new Runnable() {
            public void run() {
                file[0] = new HttpFiler().getHttpFile(folder);
            }
        }, new String[]{"Open"}));
        return file[0];
    }
}
