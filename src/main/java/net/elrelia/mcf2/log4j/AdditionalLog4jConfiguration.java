/*
 * Applies an additional log4j XML configuration as soon as Spring injects the required configFile
 * property, after checking that the path is non-blank and is not the literal unresolved
 * placeholder.
 */
package net.elrelia.mcf2.log4j;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.Assert;

public class AdditionalLog4jConfiguration {

    private static final Log log = LogFactory.getLog(AdditionalLog4jConfiguration.class);

    @Required
    public void setConfigFile(String configFile) {
        log.info("AdditionalLog4jConfiguration: " + configFile);
        Assert.hasText(configFile, "'configFile' must not be empty");
        // reject an unresolved property placeholder
        Assert.isTrue(!configFile.equals("${mcf.appmon.log4jconfigfile}"),
                "unresolved configuration variable (placeholder): 'mcf.appmon.log4jconfigfile'");

        // The configuration is applied inside the setter, so it takes effect while the bean is
        // being created.
        DOMConfigurator.configure(configFile);
    }
}
