/*
 * Stores the text of each notification that the endpoint passes to invoke in a thread-safe queue,
 * where a caller such as ExampleMain polls it with a timeout to see that the oneway call arrived.
 */
package net.elrelia.mcf2.example;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.ixvoza.mcf2.ws.service.OnewaySoapOperation;
import com.ixvoza.mcf2.ws.service.SoapEndpoint;

import net.elrelia.mcf2.example.model.Notification;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;

/**
 * Example oneway SOAP operation "notify": keeps each notification's text, answers nothing.
 */
@SoapEndpoint(soapAction = "notify", schema = "schema/example-orders.xsd", context = "net.elrelia.mcf2.example.model")
public class NotifyOperation implements OnewaySoapOperation<Notification> {

    /**
     * Unbounded LinkedBlockingQueue, so add never blocks or fails for lack of room.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public void invoke(ServiceObjectEndpoint<Notification> service) {
        received.add(service.getPayload().getText());
    }

    public BlockingQueue<String> getReceived() {
        return received;
    }
}
