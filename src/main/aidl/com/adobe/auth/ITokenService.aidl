package com.adobe.auth;

/**
 * Bound by the app that signs the user in, to hand over the user's token.
 */
interface ITokenService {
	void setUserInfo(String username, String token);
	void logout();
}
