package net.elrelia.mcf2.model.internal;

import java.io.Serializable;

import javax.annotation.PostConstruct;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Konfiguration für das Applikations-Monitoring.
 */
public class AppMonInfo implements Serializable {

	// ***** Konstanten ******************************************************

	/** Serial Version UID */
	private static final long serialVersionUID = -8493426552065925989L;
	
	// ***** Member **********************************************************

	/** Der Komponenten-Name: hostname_endpoint */
	private String component = "undef_undef";
	
	/** Der Hostname */
	private String hostname;
	
	/** Der Endpoint z.B. SOAP */
	private String endpointname;

	
	// ***** Öffentliche Methoden ********************************************
	/**
	 * Setzt den Komponentennamen aus hostname und endpoint zusammen; leere
	 * Werte werden durch "undef" ersetzt.
	 */
	@PostConstruct 
	public void init() {
		
		// Runs after the container has called the setters. Since the setters reject blank input,
		// the "undef" fallback only applies to a value whose setter was never called.
		if (!StringUtils.hasText(hostname))
			hostname = "undef";
		
		if (!StringUtils.hasText(endpointname))
			endpointname = "undef";
		
		// Example: hostname "node_1/a" and endpoint "SOAP" give "node-1.a_SOAP". Because the
		// setters turn '_' into '-', the underscore added here is the only one in the name.
		component = hostname + "_" + endpointname;
	}

	/** @return Komponentenname */
	public String getComponent() {
		// Returns "undef_undef" until init has run.
		return component;
	}
	/**
	 * Setzt den Hostnamen, Unterstrich wird zu Bindestrich und Schrägstrich
	 * zu Punkt umgewandelt.
	 * 
	 * @param hostname Muss nicht-leer sein und darf nicht der unaufgelöste
	 * Spring-Konfigurations-Platzhalter sein.
	 * 
	 * @throws IllegalArgumentException wenn 'hostname' leer oder ein
	 * unaufgelöster Spring-Konfigurations-Platzhalter ist.
	 */
	public void setHostname(String hostname) {
		
		Assert.hasText(hostname, "'hostname' must not be empty");
		// Rejects the literal placeholder text, which arrives when the property is undefined and
		// the placeholder stays unresolved. Spring's Assert throws IllegalArgumentException.
		Assert.isTrue(!hostname.equals("${mcf.appmon.component.hostname}"), 
				"unresolved configuration variable (placeholder): 'mcf.appmon.component.hostname'");
		
		this.hostname = hostname.replace('_', '-').replace('/', '.');		
	}
	/**
	 * Setzt den Endpoint, Unterstrich wird zu Bindestrich und Schrägstrich
	 * zu Punkt umgewandelt.
	 *
	 * @param endpointname Muss nicht-leer sein und darf nicht der unaufgelöste
	 * Spring-Konfigurations-Platzhalter sein.
	 * 
	 * @throws IllegalArgumentException wenn 'endpointname' leer oder ein
	 * unaufgelöster Spring-Konfigurations-Platzhalter ist.
	 */
	public void setEndpointname(String endpointname) {
		
		Assert.hasText(endpointname, "'endpointname' must not be empty");
		// Same placeholder check as for the hostname.
		Assert.isTrue(!endpointname.equals("${mcf.appmon.component.endpointname}"), 
			"unresolved configuration variable (placeholder): 'mcf.appmon.component.endpointname'");

		this.endpointname = endpointname.replace('_', '-').replace('/', '.');
	}
}
