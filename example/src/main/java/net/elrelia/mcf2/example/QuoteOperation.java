/*
 * Prices a JAXB quote request at a fixed unit price and answers with a QuoteResponse, or throws a
 * functional fault when the item is blank.
 */
package net.elrelia.mcf2.example;

import java.math.BigDecimal;

import com.ixvoza.mcf2.ws.exception.FunctionalRuntimeException;
import com.ixvoza.mcf2.ws.model.impl.ServiceResponseSoap;
import com.ixvoza.mcf2.ws.service.SoapEndpoint;
import com.ixvoza.mcf2.ws.service.SoapOperation;

import net.elrelia.mcf2.example.model.QuoteRequest;
import net.elrelia.mcf2.example.model.QuoteResponse;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;

/**
 * Example SOAP operation "quote" (WS-Security checked): price = quantity x 2.50; an unknown item is a functional
 * SOAP fault.
 */
@SoapEndpoint(soapAction = "quote", schema = "schema/example-orders.xsd", context = "net.elrelia.mcf2.example.model",
        secure = true)
public class QuoteOperation implements SoapOperation<QuoteRequest, QuoteResponse> {

    /**
     * Built from a string so the value is exactly 2.50 with scale 2.
     */
    public static final BigDecimal UNIT_PRICE = new BigDecimal("2.50");

    public ServiceResponse<QuoteResponse> invoke(ServiceObjectEndpoint<QuoteRequest> service) {
        QuoteRequest request = service.getPayload();
        // trim makes a whitespace-only item such as " " count as empty.
        if (request.getItem().trim().isEmpty()) {
            throw new FunctionalRuntimeException("EX-001", "no item to quote");
        }
        QuoteResponse response = new QuoteResponse();
        // For quantity 4 this gives 2.50 × 4 = 10.00, keeping the unit price's two decimal places.
        response.setPrice(UNIT_PRICE.multiply(new BigDecimal(request.getQuantity())));
        return new ServiceResponseSoap<QuoteResponse>(response);
    }
}
