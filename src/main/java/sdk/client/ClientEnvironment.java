/*
 * Maps each environment constant to a classpath properties file and loads it; for example, QA
 * reads sdk/client/qa.properties, and a missing file gives an empty Properties object.
 */
package sdk.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public enum ClientEnvironment {
	DEV, QA, PROD;
	
	public Properties getProperties() {		
		Properties props = null;
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("sdk/client/" + name().toLowerCase() + ".properties")) {
			props = new Properties();
			if(is != null)
				props.load(is);			
		} catch (IOException e) {
			// Read failures become IllegalStateException, and try-with-resources closes the stream
			// either way.
			throw new IllegalStateException("Properties not found");
		}		
		
		return props;
	}
}
