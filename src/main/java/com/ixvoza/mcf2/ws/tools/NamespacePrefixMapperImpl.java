/*
 * Tells the JAXB reference marshaller to write the schema-instance namespace as xsi and the ESB
 * base types namespace as base, and to keep the marshaller's own suggestion for every other
 * namespace; the schema-instance namespace is also declared up front on the root element.
 */
package com.ixvoza.mcf2.ws.tools;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

/**
 * NamespacePrefixMapperImpl
 */
public class NamespacePrefixMapperImpl extends NamespacePrefixMapper
{

	@Override
	public String getPreferredPrefix(String namespaceUri, String suggestion,
			boolean requirePrefix)
	{
		String prefix;
		if ("http://www.w3.org/2001/XMLSchema-instance".equals(namespaceUri)) {
			prefix = "xsi";
		} else if ("http://www.vodafone.de/ESB/Schema/Common/BaseTypes-ESB-001"
				.equals(namespaceUri)) {
			prefix = "base";
		} else {
			prefix = suggestion;
		}
		return prefix;
	}

	@Override
	public String[] getPreDeclaredNamespaceUris()
	{
		return new String[] { "http://www.w3.org/2001/XMLSchema-instance" };
	}

}
