package net.elrelia.mcf2.example;

import org.springframework.oxm.Marshaller;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

import com.ixvoza.mcf2.ws.model.internal.SoapFallbackRegistry;
import com.ixvoza.mcf2.ws.service.GenericSoapOperation;

/**
 * Example SoapFallbackRegistry: SOAP actions that no @SoapEndpoint names but that start with "quote." (e.g. a
 * versioned "quote.v2") are served by the quote operation.
 */
public class QuoteFallbackRegistry implements SoapFallbackRegistry {

    private final QuoteOperation quoteOperation;

    private final Jaxb2Marshaller marshaller = new Jaxb2Marshaller();

    /**
     * The marshaller is created with new, not by the container, so it has to be initialised here.
     * A bad context path fails the constructor.
     */
    public QuoteFallbackRegistry(QuoteOperation quoteOperation) throws Exception {
        this.quoteOperation = quoteOperation;
        marshaller.setContextPath(ExampleMain.ORDERS_PACKAGE);
        marshaller.afterPropertiesSet();
    }

    public GenericSoapOperation getSoapOperation(String operationName) {
        // Plain "quote" has no dot and does not match; it belongs to the @SoapEndpoint operation.
        // Any other name gets null.
        return operationName.startsWith("quote.") ? quoteOperation : null;
    }

    public Marshaller getMarshaller(String marshallerName) {
        // The same prefix rule applies, so a fallback operation and its marshaller always come as
        // a pair.
        return marshallerName.startsWith("quote.") ? marshaller : null;
    }
}
