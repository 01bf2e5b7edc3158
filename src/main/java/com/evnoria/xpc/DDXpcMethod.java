/*
 * Records a method's name and plug-in class name, both fixed at construction, with a snapshot flag
 * that starts false and may be set later.
 */
package com.evnoria.xpc;

public class DDXpcMethod {
	String name;
	String pluginClass;
	boolean useSnapshot;
	
	public DDXpcMethod(String name, String pluginClass) {
		this.name = name;
		this.pluginClass = pluginClass;
	}
	
	public boolean useSnapshot() {
		return useSnapshot;
	}
	
	public void setUseSnapshot(boolean enable) {
		this.useSnapshot = enable;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPluginClass() {
		return pluginClass;
	}
}
