/*
 * Replacement written for this project: a small stand-in for the ksoap2 class of this name, with
 * only the members the app calls plus the two the transport uses to write the request and read
 * the answer. Not the original library.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SOAP 1.1 or 1.2 envelope: the request object and header elements going out, and the parsed
 * result of the answer coming back.
 */
public class SoapSerializationEnvelope {
    private static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** SoapEnvelope.VER11 or SoapEnvelope.VER12. */
    public final int version;
    /** Kept only as a setting; the request is written the same way either way. */
    public boolean dotNet;
    /** Elements written inside the envelope's Header. */
    public Element[] headerOut;

    private SoapObject bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        this.bodyOut = soapObject;
    }

    /**
     * The parsed first child of the OPERATIONResponse element: a Vector for an array, a
     * SoapObject for an element with children (or none at all), a SoapPrimitive for text; null
     * when the response element is empty or the result is xsi:nil.
     */
    public Object getResponse() {
        return response;
    }

    ///region Writing the request

    /**
     * The request XML: the operation element in its namespace (prefix n0) with one unqualified
     * child per property, in the order they were added.
     */
    public String createRequest() {
        StringBuilder sb = new StringBuilder();
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:v=\"")
                .append(version == SoapEnvelope.VER12 ? ENV12 : ENV11).append("\">");
        sb.append("<v:Header>");
        if (headerOut != null) {
            for (Element element : headerOut) {
                if (element != null) {
                    writeElement(sb, element, "");
                }
            }
        }
        sb.append("</v:Header><v:Body>");
        if (bodyOut != null) {
            sb.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"")
                    .append(escape(bodyOut.namespace)).append("\">");
            writeProperties(sb, bodyOut);
            sb.append("</n0:").append(bodyOut.name).append('>');
        }
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject soapObject) {
        for (PropertyInfo info : soapObject.properties) {
            writeValue(sb, info.name, info.value);
        }
    }

    /**
     * null is written as an empty element with i:nil="true"; a SoapObject or KvmSerializable as
     * an element holding its items; anything else as its String.valueOf text.
     */
    @SuppressWarnings("rawtypes")
    private static void writeValue(StringBuilder sb, String name, Object value) {
        if (value == null) {
            sb.append('<').append(name).append(" i:nil=\"true\" />");
            return;
        }
        sb.append('<').append(name).append('>');
        if (value instanceof SoapObject) {
            writeProperties(sb, (SoapObject) value);
        } else if (value instanceof KvmSerializable) {
            KvmSerializable kvm = (KvmSerializable) value;
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, new Hashtable(), info);
                writeValue(sb, info.name, kvm.getProperty(i));
            }
        } else {
            sb.append(escape(String.valueOf(value)));
        }
        sb.append("</").append(name).append('>');
    }

    /**
     * A kdom element with its attributes, child elements and text. Its namespace is declared as
     * the default one wherever it differs from the parent's.
     */
    private static void writeElement(StringBuilder sb, Element element, String parentNamespace) {
        String namespace = element.getNamespace() == null ? "" : element.getNamespace();
        sb.append('<').append(element.getName());
        if (!namespace.equals(parentNamespace)) {
            sb.append(" xmlns=\"").append(escape(namespace)).append('"');
        }
        for (int i = 0; i < element.getAttributeCount(); i++) {
            sb.append(' ').append(element.getAttributeName(i)).append("=\"")
                    .append(escape(element.getAttributeValue(i))).append('"');
        }
        sb.append('>');
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.getType(i) == Element.ELEMENT) {
                writeElement(sb, element.getElement(i), namespace);
            } else if (element.isText(i)) {
                sb.append(escape(element.getText(i)));
            }
        }
        sb.append("</").append(element.getName()).append('>');
    }

    // Text and attribute values: &, <, >, " and the carriage return (which a parser would
    // otherwise normalise away).
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    //endregion

    ///region Reading the answer

    /**
     * Reads the answer envelope. A Fault in the Body throws SoapFault with its text; otherwise
     * the response becomes the parsed first child of the Body's first element.
     */
    public void parseResponse(InputStream in) throws IOException {
        response = null;
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse errors are thrown, not printed.
            builder.setErrorHandler(new DefaultHandler());
            document = builder.parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid SOAP answer: " + e.getMessage(), e);
        }
        org.w3c.dom.Element body = child(document.getDocumentElement(), "Body");
        if (body == null) {
            throw new IOException("SOAP answer without a Body");
        }
        org.w3c.dom.Element first = child(body, null);
        if (first == null) {
            return;
        }
        if ("Fault".equals(localName(first))) {
            throw new SoapFault(faultText(first));
        }
        org.w3c.dom.Element result = child(first, null);
        if (result != null) {
            response = parse(result);
        }
    }

    // SOAP 1.1: faultstring; SOAP 1.2: Reason/Text.
    private static String faultText(org.w3c.dom.Element fault) {
        org.w3c.dom.Element text = child(fault, "faultstring");
        if (text == null) {
            org.w3c.dom.Element reason = child(fault, "Reason");
            text = reason == null ? null : child(reason, "Text");
        }
        return text == null ? "SOAP Fault" : text.getTextContent();
    }

    private static Object parse(org.w3c.dom.Element element) {
        String type = attribute(element, XSI, "type");
        if (type.endsWith(":Array") || type.equals("Array") || hasArrayType(element)) {
            Vector<Object> items = new Vector<>();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    items.add(parse((org.w3c.dom.Element) n));
                }
            }
            return items;
        }
        if (child(element, null) != null) {
            SoapObject soapObject = new SoapObject(element.getNamespaceURI(), localName(element));
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    soapObject.addProperty(localName(n), parse((org.w3c.dom.Element) n));
                }
            }
            return soapObject;
        }
        String text = element.getTextContent();
        if (!text.isEmpty()) {
            return new SoapPrimitive(text);
        }
        if ("true".equals(attribute(element, XSI, "nil"))) {
            return null;
        }
        // No content at all: the empty text when it has a simple xsi:type, else an empty object.
        if (!type.isEmpty()) {
            return new SoapPrimitive("");
        }
        return new SoapObject(element.getNamespaceURI(), localName(element));
    }

    private static boolean hasArrayType(org.w3c.dom.Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            if ("arrayType".equals(localName(attributes.item(i)))) {
                return true;
            }
        }
        return false;
    }

    private static String attribute(org.w3c.dom.Element element, String namespace, String name) {
        String value = element.getAttributeNS(namespace, name);
        return value == null ? "" : value;
    }

    // The first child element with this local name, or the first child element when name is null.
    private static org.w3c.dom.Element child(org.w3c.dom.Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
                return (org.w3c.dom.Element) n;
            }
        }
        return null;
    }

    private static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    //endregion
}
