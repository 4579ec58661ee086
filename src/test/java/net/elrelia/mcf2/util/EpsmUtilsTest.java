/*
 * Builds an OrderService JAXB element through EpsmUtils and reads it back with ServiceInfo,
 * checking name, version, originator and Java package, then checks the refusal and null cases of
 * the factory method.
 */
package net.elrelia.mcf2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;

import net.elrelia.epsm_basetypes_001.ProviderService;
import net.elrelia.mcf2.example.model.OrderService;
import net.elrelia.mcf2.example.model.OrderServiceInput;
import net.elrelia.mcf2.model.ServiceInfo;

import org.junit.Test;

/**
 * EpsmUtils builds ProviderService elements, ServiceInfo reads name, version and originator.
 */
public class EpsmUtilsTest {

    @Test
    public void buildsAProviderServiceElementWhoseServiceInfoItCarries() {
        OrderServiceInput input = new OrderServiceInput();
        input.setItem("nut");
        input.setQuantity(BigInteger.TEN);

        JAXBElement<? extends ProviderService> element = EpsmUtils.createEpsmJAXBElement(OrderService.class, input, "002");
        // The originator is set after creation so that the ServiceInfo read next can report it.
        element.getValue().setOriginator("shop");
        ServiceInfo info = ServiceInfo.retrieveServiceInfo(element);

        assertEquals("nut", ((OrderService) element.getValue()).getOrderServiceInput().getItem());
        assertEquals("orderService", info.getServiceName());
        assertEquals("002", info.getServiceVersion());
        assertEquals("shop", info.getServiceOriginator());
        assertEquals("net.elrelia.mcf2.example.model", info.getJavaPackage());

        // With the version cleared, ServiceInfo reports 001 instead of the 002 passed at creation.
        element.getValue().setVersion(null);
        assertEquals("001", ServiceInfo.retrieveServiceInfo(element).getServiceVersion());
    }

    @Test
    public void refusesMissingInputAndAnswersNullWithoutAnObjectFactory() {
        try {
            // The overload without a version rejects null input with IllegalArgumentException;
            // reaching fail means no exception was thrown.
            EpsmUtils.createEpsmJAXBElement(OrderService.class, null);
            fail("no input");
        } catch (IllegalArgumentException expected) {
        }
        // Passing String.class as the last argument, where no object factory exists, yields null
        // rather than an exception.
        assertNull(EpsmUtils.createEpsmJAXBElement(OrderService.class, new OrderServiceInput(), "001", String.class));
    }
}
