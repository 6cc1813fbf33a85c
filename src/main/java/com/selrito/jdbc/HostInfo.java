/*
 * Pairs a host name with a port; both are set once by the constructor and afterwards only read.
 */
package com.selrito.jdbc;

class HostInfo {

	private String mHost;
	private int mPort;

	HostInfo(String aHost, int aPort) {
		mHost = aHost;
		mPort = aPort;
	}
	
	String getHost(){
		return mHost;
	}

	int getPort(){
		return mPort;
	}

}
