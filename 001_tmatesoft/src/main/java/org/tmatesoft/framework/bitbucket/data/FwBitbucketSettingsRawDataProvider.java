/*
 * Exposes one PluginSettings object as a raw string provider, with every key stored under an
 * optional prefix.
 */
package org.tmatesoft.framework.bitbucket.data;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import org.tmatesoft.framework.scheduler.data.IFwRawDataProvider;

public class FwBitbucketSettingsRawDataProvider implements IFwRawDataProvider<String> {

	private final PluginSettings settings;
	private final String prefix;

	public FwBitbucketSettingsRawDataProvider(String prefix, PluginSettings settings) {
		this.settings = settings;
		this.prefix = prefix;
	}

	@Override
	public String getData(String key) {
		// A null prefix uses the key as given; otherwise the prefix is joined directly, so "x."
		// and "k" give "x.k".
		String fullKey = prefix == null ? key : prefix + key;
		Object value = settings.get(fullKey);
		// Stored values that are not strings read as null.
		if (value instanceof String) {
			return (String) value;
		} else {
			return null;
		}
	}

	@Override
	public void setData(String key, String value) {
		String fullKey = prefix == null ? key : prefix + key;
		// A null value removes the entry instead of storing null.
		if (value != null) {
			settings.put(fullKey, value);
		} else {
			settings.remove(fullKey);
		}
	}

}
