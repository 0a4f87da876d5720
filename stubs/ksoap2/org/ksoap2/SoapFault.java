/*
 * Replacement written for this project: a small stand-in for the ksoap2 class of this name.
 * Not the original library.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * Thrown by the transport when the server answers with a SOAP Fault. getMessage() is exactly the
 * fault text: faultstring in SOAP 1.1, Reason/Text in SOAP 1.2.
 */
public class SoapFault extends IOException {

    public SoapFault(String message) {
        super(message);
    }
}
