/*
 * Endpoint contract for fault replies. EndpointMapping sets the correlation id, the ESBException
 * (possibly null) and the JMS message before Spring-WS calls invoke.
 */
package com.ixvoza.mcf2.ws.addon;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;

import javax.jms.TextMessage;
import javax.xml.transform.Source;

import org.springframework.ws.server.endpoint.PayloadEndpoint;

public interface FaultResponseHandler extends PayloadEndpoint {

  @Override
  Source invoke(final Source request) throws Exception;

  void setCorrelationId(String correlationId);

  void setEsbException(ESBException esbException);

  void setTextMessage(TextMessage jmsMessage);

}
