/*
 * Active Objects entity for the SETTINGS table, looked up by scope id and indexed setting type;
 * data holds serialized settings bytes and may be null.
 */
package org.tmatesoft.framework.bitbucket.settings;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("SETTINGS")
public interface GxBitbucketAOSettingsRecord extends Entity {
	
	@NotNull
	long getScopeId();
	
	@Indexed
	@NotNull
	int getType();
	
	byte[] getData();
	
	void setData(byte[] data);
	
}
