/*
 * Stand-in for the client of an SMS gateway, com.simplewire.sms.SMS (no registry serves it). submit()
 * posts the message to the gateway URL named by the system property sms.gatewayUrl.
 */
package com.simplewire.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SMS {
    /** The system property naming the gateway's URL. */
    public static final String GATEWAY_PROPERTY = "sms.gatewayUrl";

    private String destinationAddr;
    private String sourceAddr;
    private String msgText;
    private int proxyType;
    private String proxyServer;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private boolean debugMode;
    private String errorCode;
    private String errorDesc;
    private String errorResolution;

    public void setDestinationAddr(String destinationAddr) {
        this.destinationAddr = destinationAddr;
    }

    public void setSourceAddr(String sourceAddr) {
        this.sourceAddr = sourceAddr;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    /** 0 for an HTTP proxy, any other value for a SOCKS proxy. */
    public void setProxyType(int proxyType) {
        this.proxyType = proxyType;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Posts source, destination and text as a form to the gateway; true when it answers 2xx, else false
     * with the error code, description and resolution filled.
     */
    public boolean submit() {
        String gateway = System.getProperty(GATEWAY_PROPERTY);
        if (gateway == null) {
            return fail("no-gateway", "No SMS gateway is set", "Set the system property " + GATEWAY_PROPERTY);
        }
        try {
            Proxy proxy = proxyServer == null ? Proxy.NO_PROXY
                    : new Proxy(proxyType == 0 ? Proxy.Type.HTTP : Proxy.Type.SOCKS, new InetSocketAddress(proxyServer, proxyPort));
            HttpURLConnection con = (HttpURLConnection) new URL(gateway).openConnection(proxy);
            if (proxyServer != null && proxyUsername != null) {
                String login = proxyUsername + ":" + (proxyPassword == null ? "" : proxyPassword);
                con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
            }
            String form = "source=" + encode(sourceAddr) + "&destination=" + encode(destinationAddr) + "&text=" + encode(msgText);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (debugMode) {
                System.out.println("SMS POST " + gateway + ": " + form);
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            InputStream body = status < 400 ? con.getInputStream() : con.getErrorStream();
            String answer = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
            if (debugMode) {
                System.out.println("SMS gateway answered " + status + ": " + answer);
            }
            if (status / 100 == 2) {
                return true;
            }
            return fail(String.valueOf(status), answer.isEmpty() ? con.getResponseMessage() : answer, "See the gateway's answer");
        } catch (IOException e) {
            return fail("io", e.toString(), "Check that the gateway " + gateway + " can be reached");
        }
    }

    private boolean fail(String code, String desc, String resolution) {
        errorCode = code;
        errorDesc = desc;
        errorResolution = resolution;
        return false;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public String getErrorResolution() {
        return errorResolution;
    }
}
