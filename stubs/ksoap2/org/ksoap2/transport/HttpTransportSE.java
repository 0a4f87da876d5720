/*
 * Replacement written for this project: a small stand-in for the ksoap2 class of this name, with
 * only the members the app calls. It posts the envelope with java.net.HttpURLConnection; HTTPS
 * trust comes from the JVM's (or the device's) default settings. Not the original library.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Sends one SOAP call over HTTP or HTTPS. Connection errors (ConnectException,
 * UnknownHostException, SocketTimeoutException) reach the caller as the JDK throws them.
 */
public class HttpTransportSE {
    /** When true, requestDump keeps the request XML of the last call. */
    public boolean debug;
    public String requestDump;

    private final String url;
    private final int timeout;

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Posts the envelope and parses the answer into it. SOAP 1.1 sends the action in a quoted
     * SOAPAction header, SOAP 1.2 in the Content-Type. An HTTP 500 carrying a Fault throws
     * SoapFault with the fault text; any other failing status throws IOException.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers)
            throws IOException {
        String request = envelope.createRequest();
        if (debug) {
            requestDump = request;
        }
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            if (envelope.version == SoapEnvelope.VER12) {
                connection.setRequestProperty("Content-Type",
                        "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            } else {
                connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
                connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            }
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                InputStream error = connection.getErrorStream();
                if (error != null) {
                    try {
                        envelope.parseResponse(error);
                    } catch (SoapFault fault) {
                        throw fault;
                    } catch (IOException notSoap) {
                        // Not a SOAP answer: reported as the status below.
                    } finally {
                        error.close();
                    }
                }
                throw new IOException("HTTP " + status);
            }
            // getInputStream throws IOException for any other failing status.
            InputStream in = connection.getInputStream();
            try {
                envelope.parseResponse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
