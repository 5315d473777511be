/*
 * What the process tells the security description server about itself when it connects: the
 * description source, the detail levels it supplies, and the computer and user it runs as. The
 * endpoint serialises it with Gson into the Authenticate message.
 */
package com.garnenex.bondpub.websocket;

import com.garnenex.commons.model.DetailLevel;

import java.util.Arrays;

public class AuthorizationCredentials {
	private final String source;
	private final DetailLevel[] detailLevels;
	private final String computerName;
	private String userName;

	public AuthorizationCredentials(String source, DetailLevel[] detailLevels, String computerName) {
		this.source = source;
		this.detailLevels = detailLevels;
		this.computerName = computerName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		return "AuthorizationCredentials{source='" + source + "', detailLevels=" + Arrays.toString(detailLevels)
				+ ", computerName='" + computerName + "', userName='" + userName + "'}";
	}
}
