/*
 * Reuses the iPhone lookup unchanged under the platform name IPAD.
 */
package com.wellato.download.util.agents;

public class IPadAgent extends IPhoneAgent{
	
	@Override
	public String getPlatform(){
		return "IPAD";
	}

}
