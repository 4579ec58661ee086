package com.ixvoza.mcf2.ws.utils;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;
import de.vodafone.esb.schema.common.basetypes_esb_001.ErrorDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.FunctionalESBException;
import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

import java.util.Iterator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.SoapFaultDetailElement;
import org.springframework.ws.soap.client.SoapFaultClientException;

public abstract class ESBExceptionUtils {
	public static final String PACKAGE = "de.vodafone.esb.schema.common.basetypes_esb_001";

	/**
	 * Fault detail entries are recognised only under these two qualified names.
	 */
	public static final QName FUNCTIONAL_ESB_EXCEPTION =
			new QName("http://www.vodafone.de/ESB/Schema/Common/BaseTypes-ESB-001", "functionalESBException");
	public static final QName TECHNICAL_ESB_EXCEPTION =
			new QName("http://www.vodafone.de/ESB/Schema/Common/BaseTypes-ESB-001", "technicalESBException");

	private static final Log log = LogFactory.getLog(ESBExceptionUtils.class);

	/**
	 * Returns null when the fault carries no detail or no recognised entry.
	 */
	public static ESBException getESBException(SoapFaultClientException soapFaultClientException) {
		SoapFault soapFault = soapFaultClientException.getSoapFault();
		return resolveSoapFaultDetail(soapFault.getFaultDetail());
	}

	/**
	 * Returns the first detail entry that matches either qualified name; entries before it are
	 * skipped. Returns null for a null detail, a match that cannot be resolved, or no match at
	 * all.
	 */
	public static ESBException resolveSoapFaultDetail(SoapFaultDetail soapFaultDetail) {
		if (soapFaultDetail == null) {
			return null;
		}
		Iterator<SoapFaultDetailElement> it = soapFaultDetail.getDetailEntries();
		while (it.hasNext()) {
			SoapFaultDetailElement element = it.next();
			QName qname = element.getName();
			log.debug("SoapFaultDetailElement: " + qname);

			if (qname.equals(ESBExceptionUtils.FUNCTIONAL_ESB_EXCEPTION)
					|| qname.equals(ESBExceptionUtils.TECHNICAL_ESB_EXCEPTION)) {
				ESBException esbException = resolveESBException(element.getSource());
				log.debug("got ESBException: " + esbException);

				return esbException;
			}
		}

		return null;
	}

	/**
	 * A new JAXBContext is built for PACKAGE on every call. Returns null if the result is not a
	 * JAXBElement, if the payload is neither functional nor technical, or if unmarshalling fails;
	 * a failure is logged, not thrown.
	 */
	public static ESBException resolveESBException(Source source) {
		try {
			JAXBContext ctx = JAXBContext.newInstance(PACKAGE);
			Unmarshaller unmarshaller = ctx.createUnmarshaller();

			Object faultDetail = unmarshaller.unmarshal(source);
			if (!(faultDetail instanceof JAXBElement)) {
				return null;
			}

			Object faultPayload = ((JAXBElement<?>) faultDetail).getValue();
			if (!(faultPayload instanceof FunctionalESBException) && !(faultPayload instanceof TechnicalESBException)) {
				return null;
			}

			ESBException esbException = (ESBException) faultPayload;
			ErrorDetailsType details = esbException.getErrorDetails();
			if (log.isDebugEnabled()) {
				log.debug("ErrorCode:        " + details.getErrorCode());
				log.debug("ErrorType:        " + details.getErrorType());
				log.debug("ErrorSystem:      " + details.getErrorSystem());
				log.debug("ErrorSeverity:    " + details.getErrorSeverity());
				log.debug("ErrorMessage:     " + details.getErrorMessage());
				log.debug("ErrorDescription: " + details.getErrorDescription());
				log.debug("ErrorInformation: " + details.getErrorInformation());
				log.debug("ErrorApplication: " + details.getErrorApplication());
				log.debug("ErrorTimestamp:   " + details.getErrorTimestamp());
				log.debug("ErrorSubsystem:   " + details.getErrorSubsystem());
				log.debug("ErrorClass:       " + details.getErrorClass());
			}

			return esbException;
		} catch (JAXBException jaxbEx) {
			log.error("unmarshal failed", jaxbEx);
		}

		return null;
	}
	
	/**
	 * Only the error code and message are set; all other error detail fields stay unset.
	 */
	public static TechnicalESBException createTechnicalESBException(String errorCode, String errorMessage) {
		ErrorDetailsType details = new ErrorDetailsType();
		details.setErrorCode(errorCode);
		details.setErrorMessage(errorMessage);

		TechnicalESBException technicalESBException = new TechnicalESBException();
		technicalESBException.setErrorDetails(details);
		
		return technicalESBException;
	}

	/**
	 * Same as the technical variant: only the code and message are filled.
	 */
	public static FunctionalESBException createFunctionalESBException(String errorCode, String errorMessage) {
		ErrorDetailsType details = new ErrorDetailsType();
		details.setErrorCode(errorCode);
		details.setErrorMessage(errorMessage);

		FunctionalESBException functionalESBException = new FunctionalESBException();
		functionalESBException.setErrorDetails(details);
		
		return functionalESBException;
	}
}
