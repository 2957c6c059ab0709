package com.wellato.download.core.bbplaybook;

import java.io.File;

/**
 * What DeployerUtil needs to install a bar file: the device login, the bar file and the host of
 * the tablet.
 */
public class Deployable {

	private String username;
	private String password;
	private File deployableBar;
	private String targetHost;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public File getDeployableBar() {
		return deployableBar;
	}

	public void setDeployableBar(File deployableBar) {
		this.deployableBar = deployableBar;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}
}
