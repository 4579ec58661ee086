package net.elrelia.mcf2.model.internal;

/**
 * Name of the endpoint an MCF2 application context hosts; prefixes the listener threads.
 */
public class EndpointInfo {

    /**
     * Null until setEndpointName is called; no default name is supplied.
     */
    private String endpointName;

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }
}
