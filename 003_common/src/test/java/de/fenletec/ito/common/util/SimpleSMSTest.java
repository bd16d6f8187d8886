/*
 * Sends SMS through SimpleSMS to a local HTTP server that plays the gateway, found through the
 * sms.gatewayUrl system property. The handler records the decoded request body and answers with
 * the status the test chooses.
 */
package de.fenletec.ito.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SMS through the gateway stand-in to a gateway on a loopback port. */
public class SimpleSMSTest {
    private HttpServer gateway;
    /**
     * received is written on the server's handler thread and read on the test thread, hence
     * volatile; answer is written by the test and read by the handler.
     */
    private volatile String received;
    private volatile int answer = 200;

    @Before
    public void startGateway() throws Exception {
        // Port 0 takes a free port, which is read back for the URL.
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/sms", exchange -> {
            // The whole form body is URL-decoded, so the assertion compares plain text with
            // spaces.
            received = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
            byte[] body = (answer == 200 ? "queued" : "unknown destination").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        System.setProperty("sms.gatewayUrl", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/sms");
    }

    @After
    public void stopGateway() {
        gateway.stop(0);
        System.clearProperty("sms.gatewayUrl");
    }

    @Test
    public void messageReachesTheGateway() throws Exception {
        new SimpleSMS("+4911", "+4922", "Server down").submit();

        assertEquals("source=+4911&destination=+4922&text=Server down", received);
    }

    @Test
    public void gatewayErrorIsReported() throws Exception {
        answer = 400;
        try {
            new SimpleSMS("+4911", "nobody", "Hi").submit();
            fail();
        } catch (SMSException e) {
            // A status other than 200 becomes an SMSException holding the status code and the
            // gateway's body text.
            assertEquals("ErrorCode:400 ErrorMessage:unknown destination", e.getMessage());
        }
    }
}
