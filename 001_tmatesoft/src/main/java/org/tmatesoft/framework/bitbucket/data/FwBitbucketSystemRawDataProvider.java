/*
 * Reads and writes raw string values as JVM system properties named prefix + key, so they are
 * shared by the whole process.
 */
package org.tmatesoft.framework.bitbucket.data;

import org.tmatesoft.framework.scheduler.data.IFwRawDataProvider;

public class FwBitbucketSystemRawDataProvider implements IFwRawDataProvider<String> {

	private final String prefix;

	public FwBitbucketSystemRawDataProvider(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String getData(String key) {
		return System.getProperty(prefix + key);
	}

	@Override
	public void setData(String key, String value) {
		// A null value clears the property rather than setting it.
		if (value != null) {
			System.setProperty(prefix + key, value);
		} else {
			System.clearProperty(prefix + key);
		}
	}

}
