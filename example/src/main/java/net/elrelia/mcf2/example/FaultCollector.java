package net.elrelia.mcf2.example;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.TextMessage;
import javax.xml.transform.Source;

import com.ixvoza.mcf2.ws.addon.FaultResponseHandler;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;

/**
 * Example FaultResponseHandler: the addon EndpointMapping hands it each SOAP fault that comes back as an answer
 * to this endpoint; it keeps the fault's ESBException, or the fault's message where its detail holds none.
 */
public class FaultCollector implements FaultResponseHandler {

    private final BlockingQueue<ESBException> faults = new LinkedBlockingQueue<ESBException>();

    private final BlockingQueue<TextMessage> faultsWithoutDetail = new LinkedBlockingQueue<TextMessage>();

    /**
     * EndpointMapping sets these fields for each fault before it returns this handler, and invoke
     * reads the values set last.
     */
    private ESBException esbException;

    private TextMessage jmsMessage;

    /**
     * Returns null, so no answer is sent to the fault. A fault without a resolvable ESBException
     * goes to faultsWithoutDetail.
     */
    public Source invoke(Source request) {
        if (esbException != null) {
            faults.add(esbException);
        } else {
            faultsWithoutDetail.add(jmsMessage);
        }
        return null;
    }

    /**
     * The correlation id is not kept.
     */
    public void setCorrelationId(String correlationId) {
    }

    public void setEsbException(ESBException esbException) {
        this.esbException = esbException;
    }

    public void setTextMessage(TextMessage jmsMessage) {
        this.jmsMessage = jmsMessage;
    }

    public BlockingQueue<ESBException> getFaults() {
        return faults;
    }

    public BlockingQueue<TextMessage> getFaultsWithoutDetail() {
        return faultsWithoutDetail;
    }
}
