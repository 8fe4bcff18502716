/*
 * Tests the WSDL reader against small WSDL files written into a temporary directory, built by
 * joining the string fragments below. Each test writes one or two documents, reads them through
 * the read helper, and walks from a named port to its service name, address, binding and
 * per-operation extension. The failure cases expect a SAXException when a port names a binding
 * that is never defined and when the root element is not a WSDL definitions element.
 */
package com.raldevik.util.wsdl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class WSDLReaderTest {

    @TempDir
    Path dir;

    /**
     * Opens the definitions element and binds tns to urn:stock, the namespace used by every
     * qualified reference below. The root is left open, so each document must end with
     * "</definitions>".
     */
    private static final String HEAD =
        "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:tns='urn:stock'"
        + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:http='http://schemas.xmlsoap.org/wsdl/http/'"
        + " targetNamespace='urn:stock'>";

    /**
     * GetQuote has an input and an output while Notify has only an input; the first test expects
     * these to come back as REQUEST_RESPONSE and ONE_WAY.
     */
    private static final String PORT_TYPE =
        "<portType name='StockPT'>"
        + "<operation name='GetQuote'><input message='tns:Req'/><output message='tns:Resp'/></operation>"
        + "<operation name='Notify'><input message='tns:Req'/></operation>"
        + "</portType>";

    /**
     * Notify carries no soap:operation child, so its SOAP action must read back as null. The
     * transport attribute is the SOAP-over-HTTP URI, which the first test expects to surface as
     * the protocol name "HTTP".
     */
    private static final String SOAP_BINDING =
        "<binding name='StockSoap' type='tns:StockPT'>"
        + "<soap:binding transport='http://schemas.xmlsoap.org/soap/http' style='document'/>"
        + "<operation name='GetQuote'><soap:operation soapAction='urn:stock#GetQuote'/></operation>"
        + "<operation name='Notify'/>"
        + "</binding>";

    /**
     * The port refers to tns:StockSoap, so that binding must appear in the same document or in an
     * imported one. Without it the read fails, which portWithUndefinedBindingFails relies on.
     */
    private static final String SERVICE =
        "<service name='StockService'><port name='StockPort' binding='tns:StockSoap'>"
        + "<soap:address location='http://127.0.0.1:8080/stock'/></port></service>";

    /**
     * Uses a new reader on each call and resolves the file name against the temporary directory,
     * so tests share no parsed state.
     */
    private WSDLReader read(String name) throws Exception {
        WSDLReader reader = new WSDLReader();
        reader.read(dir.resolve(name).toString());
        return reader;
    }

    @Test
    void readsSoapPortBindingOperationsAndAddress() throws Exception {
        Files.writeString(dir.resolve("stock.wsdl"), HEAD + PORT_TYPE + SOAP_BINDING + SERVICE + "</definitions>");

        Port port = read("stock.wsdl").getPort("StockPort");

        assertEquals("StockService", port.getServiceName());
        assertEquals("http://127.0.0.1:8080/stock", port.getAddress().getLocation());
        Binding binding = port.getBinding();
        assertEquals("StockSoap", binding.getBindingName());
        assertEquals("HTTP", binding.getTransportProtocolName());
        assertTrue(binding.getExtension() instanceof SOAPBinding);

        // The cast fails the test if the reader returns some other extension type for a SOAP
        // binding operation.
        SOAPOperation quote = (SOAPOperation) binding.getOperationExtension("GetQuote");
        assertEquals("urn:stock#GetQuote", quote.getSOAPAction());
        assertSame(Operation.Type.REQUEST_RESPONSE, quote.getOperation().getType());
        assertSame(binding, quote.getBinding());

        SOAPOperation notify = (SOAPOperation) binding.getOperationExtension("Notify");
        assertNull(notify.getSOAPAction());
        assertSame(Operation.Type.ONE_WAY, notify.getOperation().getType());
    }

    @Test
    void aDoctypeNamingAnAbsentDtdIsRead() throws Exception {
        // wsdl.dtd is never written, so this passes only if the reader does not fail on a DOCTYPE
        // whose external DTD is absent.
        Files.writeString(dir.resolve("stock.wsdl"), "<!DOCTYPE definitions SYSTEM 'wsdl.dtd'>"
            + HEAD + PORT_TYPE + SOAP_BINDING + SERVICE + "</definitions>");

        assertEquals("StockSoap", read("stock.wsdl").getPort("StockPort").getBinding().getBindingName());
    }

    @Test
    void resolvesBindingFromImportedDocument() throws Exception {
        Files.writeString(dir.resolve("binding.wsdl"), HEAD + PORT_TYPE + SOAP_BINDING + "</definitions>");
        // service.wsdl defines no binding of its own. The relative location 'binding.wsdl' has to
        // be resolved against the importing file's directory, where both files live.
        Files.writeString(dir.resolve("service.wsdl"),
            HEAD + "<import namespace='urn:stock' location='binding.wsdl'/>" + SERVICE + "</definitions>");

        Port port = read("service.wsdl").getPort("StockPort");

        assertEquals("StockSoap", port.getBinding().getBindingName());
    }

    @Test
    void readsHttpBinding() throws Exception {
        // The GET verb is declared once on http:binding, but the test reads it from the operation
        // extension. The operation therefore has to carry the verb of its binding together with
        // its own location.
        Files.writeString(dir.resolve("http.wsdl"), HEAD + PORT_TYPE
            + "<binding name='StockHttp' type='tns:StockPT'><http:binding verb='GET'/>"
            + "<operation name='GetQuote'><http:operation location='/quote'/></operation></binding>"
            + "<service name='S'><port name='P' binding='tns:StockHttp'>"
            + "<http:address location='http://127.0.0.1:8080'/></port></service></definitions>");

        Port port = read("http.wsdl").getPort("P");

        assertTrue(port.getAddress() instanceof HTTPAddress);
        HTTPOperation op = (HTTPOperation) port.getBinding().getOperationExtension("GetQuote");
        assertEquals("GET", op.getVerb());
        assertEquals("/quote", op.getLocation());
    }

    @Test
    void portWithUndefinedBindingFails() throws Exception {
        // SERVICE is included without SOAP_BINDING. The error message must name the missing
        // binding in {namespace}local form, here {urn:stock}StockSoap.
        Files.writeString(dir.resolve("bad.wsdl"), HEAD + PORT_TYPE + SERVICE + "</definitions>");

        SAXException e = assertThrows(SAXException.class, () -> read("bad.wsdl"));
        assertTrue(e.getMessage().contains("{urn:stock}StockSoap"), e.getMessage());
    }

    @Test
    void nonWsdlDocumentFails() throws Exception {
        // A well-formed document whose root is an XML Schema element, not definitions.
        Files.writeString(dir.resolve("x.xml"), "<schema xmlns='http://www.w3.org/2001/XMLSchema'/>");

        assertThrows(SAXException.class, () -> read("x.xml"));
    }
}
