/*
 * Persists JSON settings for each pair of scope and setting type in the SETTINGS Active Objects
 * table, stored as text bytes in the utility's default encoding. It also loads per-type defaults
 * from classpath resources. loadData and writeData both find the row by the scope's encoded id and
 * the type, and use only the first match. writeData updates that row, or creates one when none
 * exists.
 */
package org.tmatesoft.framework.bitbucket.settings;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketAppInfo;
import org.tmatesoft.framework.json.GxJsonService;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeService;
import org.tmatesoft.framework.settings.json.GxJsonSettingsService;
import org.tmatesoft.util.GxUtil;

@Component
public class GxBitbucketSettingsService extends GxJsonSettingsService {
	
	private final GxBitbucketAppInfo appInfo;
	
	private final GxJsonService jsonService;
	private final ActiveObjects ao;
	
	@Autowired
	public GxBitbucketSettingsService(GxBitbucketAppInfo appInfo,
									  GxJsonService jsonService,
									  GxScopeService scopeService,
									  @ComponentImport ActiveObjects ao) {
		super(scopeService);
		this.appInfo = appInfo;
		this.jsonService = jsonService;
		this.ao = ao;
	}
	
	protected GxJsonService getJsonService() {
		return jsonService;
	}
	
	/**
	 * Returns null when no row exists, when the stored bytes are null or empty, or when they parse
	 * to a JSON null, so callers only ever see one absent case.
	 */
	protected JsonElement loadData(GxScopeId scope, int scopeType) {
		GxBitbucketAOSettingsRecord[] records = this.ao.find(
				GxBitbucketAOSettingsRecord.class,
				Query.select().where("SCOPE_ID = ? AND TYPE = ?", scope.encoded(), scopeType)
		);
		
		if (records == null || records.length < 1) {
			return null;
		}
		
		byte[] data = records[0].getData();
		if (data == null || data.length == 0) {
			return null;
		}
		
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		JsonElement element = getJsonService().read(
				new InputStreamReader(bis, GxUtil.DEFAULT_ENCODING),
				JsonElement.class
		);
		if (element != null && element.isJsonNull()) {
			element = null;
		}
		return element;
	}
	
	protected JsonElement loadDefaultData(int scopeType) {
		// The type code is formatted as a character, so scope type 'R' reads a file ending in
		// defaults.R.json under the app's properties namespace.
		String path = String.format("data/org/tmatesoft/%s/data/defaults.%s.json", this.appInfo.getPropertiesNamespace(), (char) scopeType);
		InputStream is = getClass().getClassLoader().getResourceAsStream(path);
		// A missing resource means there are no defaults, and an empty JSON object is returned
		// instead of null.
		if (is == null) {
			return new JsonObject();
		}
		
		try (Reader reader = new InputStreamReader(is, GxUtil.DEFAULT_ENCODING)) {
			return getJsonService().read(
					reader,
					JsonElement.class
			);
		} catch (IOException e) {
			// An IOException is logged and also yields an empty JSON object.
			log.error("error reading default data", e);
			return new JsonObject();
		}
	}
	
	/**
	 * Null or JSON-null data is written as null bytes, which keeps or creates the row rather than
	 * deleting it.
	 */
	protected void writeData(GxScopeId scope, int scopeType, JsonElement data) {
		byte[] raw;
		if (data == null || data.isJsonNull()) {
			raw = null;
		} else {
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				// The writer is closed before toByteArray so its buffered characters are flushed
				// into the byte stream; reading the bytes any earlier could lose the tail.
				try (OutputStreamWriter writer = new OutputStreamWriter(bos, GxUtil.DEFAULT_ENCODING)) {
					getJsonService().write(data, writer);
				}
				raw = bos.toByteArray();
			} catch (IOException e) {
				log.error("error serializing json data", e);
				// On a serialization error nothing is written, and any stored row stays unchanged.
				return;
			}
		}
		
		GxBitbucketAOSettingsRecord[] records = this.ao.find(
				GxBitbucketAOSettingsRecord.class,
				Query.select().where("SCOPE_ID = ? AND TYPE = ?", scope.encoded(), scopeType)
		);
		
		if (records == null || records.length == 0) {
			this.ao.create(
					GxBitbucketAOSettingsRecord.class,
					new DBParam("SCOPE_ID", scope.encoded()),
					new DBParam("TYPE", scopeType),
					new DBParam("DATA", raw)
			);
		} else {
			records[0].setData(raw);
			records[0].save();
		}
	}
	
}
