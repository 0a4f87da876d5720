/*
 * Replacement written for this project: a small stand-in for the ksoap2 class of this name, with
 * only what the app calls (the two SOAP version constants). Not the original library.
 */
package org.ksoap2;

/**
 * SOAP versions an envelope can be written in.
 */
public final class SoapEnvelope {
    // SOAP 1.1: namespace http://schemas.xmlsoap.org/soap/envelope/, SOAPAction header.
    public static final int VER11 = 110;
    // SOAP 1.2: namespace http://www.w3.org/2003/05/soap-envelope, action in the Content-Type.
    public static final int VER12 = 120;

    private SoapEnvelope() {
    }
}
