/*
 * Builds an order confirmation from the JAXB request and returns it in a new OrderService that
 * carries the request's version. Before answering it may send an echoXml event; that needs both an
 * injected event sender and an eventTo in the request's event template, and without setEventSender
 * the event step is always skipped.
 */
package net.elrelia.mcf2.example;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.example.model.ObjectFactory;
import net.elrelia.mcf2.example.model.OrderService;
import net.elrelia.mcf2.example.model.OrderServiceInput;
import net.elrelia.mcf2.example.model.OrderServiceOutput;
import net.elrelia.mcf2.model.ServiceEventTemplate;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.sender.MessageSender;
import net.elrelia.mcf2.service.EndpointService;
import net.elrelia.mcf2.service.Service;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Example JAXB service "orderService,001" on schema/example-orders.xsd: confirms the ordered quantity and item,
 * and, where the request names an eventTo, tells the echoXml service about it with an event made from the
 * request's ServiceEventTemplate.
 */
@EndpointService(serviceName = "orderService,001", schema = "schema/example-orders.xsd",
        context = "net.elrelia.mcf2.example.model")
public class OrderEndpointService implements Service {

    private MessageSender eventSender;

    public ServiceResponse<?> execute(ServiceObjectEndpoint<?> serviceObject) {
        // The payload must be a JAXBElement holding an OrderService, otherwise this cast throws
        // ClassCastException.
        OrderService request = (OrderService) ((JAXBElement<?>) serviceObject.getPayload()).getValue();
        OrderServiceInput input = request.getOrderServiceInput();
        // For quantity 3, item "apple" and originator "example" this gives "3 x apple for
        // example".
        String confirmation = input.getQuantity() + " x " + input.getItem() + " for " + request.getOriginator();

        OrderServiceOutput output = new OrderServiceOutput();
        output.setConfirmation(confirmation);
        OrderService response = new OrderService();
        response.setVersion(request.getVersion());
        response.setOrderServiceOutput(output);

        ServiceEventTemplate eventTemplate = serviceObject.createEventTemplate();
        if (eventSender != null && eventTemplate.getEventTo() != null) {
            // The confirmation is escaped so that characters such as & or < in the item keep the
            // event XML well-formed.
            eventSender.sendEvent(eventTemplate.createEvent("echoXml", "001",
                    "<event><text>ordered " + StringEscapeUtils.escapeXml10(confirmation) + "</text></event>"));
        }
        return serviceObject.createResponse(new ObjectFactory().createOrderService(response));
    }

    public void setEventSender(MessageSender eventSender) {
        this.eventSender = eventSender;
    }
}
