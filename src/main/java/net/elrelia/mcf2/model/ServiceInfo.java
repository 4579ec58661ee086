/*
 * Mutable holder for a service's name, version, originator and Java package, with a static factory
 * that derives all four from a JAXBElement payload.
 */
package net.elrelia.mcf2.model;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import net.elrelia.mcf2.util.ReflectionUtils;

import org.springframework.util.StringUtils;

/**
 * 
 * ServiceInfo
 * 
 */
public class ServiceInfo {

    private String serviceName;

    private String serviceVersion;

    private String serviceOriginator;

    private String javaPackage;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getServiceOriginator() {
        return serviceOriginator;
    }

    public void setServiceOriginator(String serviceOriginator) {
        this.serviceOriginator = serviceOriginator;
    }

    public String getJavaPackage() {
        return javaPackage;
    }

    public void setJavaPackage(String javaPackage) {
        this.javaPackage = javaPackage;
    }

    /**
     * Retrieves service information from the payload.
     * 
     * @param payload
     * @return the collected service information
     */
    static public ServiceInfo retrieveServiceInfo(JAXBElement<?> payload) {
        // The payload and its value must be non-null, because the value's class is used below.
        Object serviceInstance = payload.getValue();
        ServiceInfo serviceInfo = new ServiceInfo();

        // serviceName
        QName qname = payload.getName();
        // The element's local name is preferred. Without one, the value's simple class name with
        // its first letter lower-cased is used; for example, OrderRequest becomes "orderRequest".
        if (qname != null && StringUtils.hasText(qname.getLocalPart())) {
            String elementServiceName = qname.getLocalPart();
            serviceInfo.setServiceName(elementServiceName);
        } else {
            String serviceName = serviceInstance.getClass().getSimpleName();
            serviceInfo.setServiceName(serviceName.substring(0, 1).toLowerCase() + serviceName.substring(1));
        }

        // serviceVersion
        String serviceVersion = ReflectionUtils.invokeMethod("getVersion", serviceInstance, "retrieveServiceInfo");
        // A missing or blank version falls back to "001".
        if (!StringUtils.hasText(serviceVersion)) {
            serviceVersion = "001";
        }
        serviceInfo.setServiceVersion(serviceVersion);

        // serviceOriginator
        serviceInfo.setServiceOriginator(ReflectionUtils.invokeMethod("getOriginator", serviceInstance,
                "retrieveServiceInfo"));

        // javaPackage
        serviceInfo.setJavaPackage(serviceInstance.getClass().getPackage().getName());

        return serviceInfo;
    }

}
