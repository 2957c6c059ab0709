/*
 * Android lookup unchanged, but registered and configured under the ANDROID_TABLET name.
 */
package com.wellato.download.util.agents;

public class AndroidTabAgent extends AndroidAgent{
	
	@Override
	public String getPlatform(){
		return "ANDROID_TABLET";
	}
	

}
