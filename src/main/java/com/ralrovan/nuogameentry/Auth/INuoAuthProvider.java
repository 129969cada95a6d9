/*
 * Declares the operations a store-specific sign-in backend must supply; NuoAuthApi loads one by
 * reflection and forwards its static calls to it.
 */
package com.ralrovan.nuogameentry.Auth;

public interface INuoAuthProvider {
	public void initialize();
	public void login();
	public void logout();
	public boolean isAvailable();
	public void setRoleData(String roleID, String roleName, String serverID, String serverName, String roleLevel);
	public String getChannelID();
	public boolean isKnownChannelID(String channelID);
	public void requestNewAuthentication();
	public void requestShutdown();
}
