package net.elrelia.mcf2.monitoring;

/**
 * Status of a process as sent in the monitorStatus of an sBusProzessStatusEvent.
 */
public enum ProcessStatus {

    START("1", "started"),
    STOP("2", "stopped"),
    ALARM("3", "alarm");

    /**
     * Numeric text; sendMonitorMessage parses it with new BigInteger, so it must stay digits only.
     */
    private final String statusCode;
    private final String description;

    private ProcessStatus(String statusCode, String description) {
        this.statusCode = statusCode;
        this.description = description;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getDescription() {
        return description;
    }
}
