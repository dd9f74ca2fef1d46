// Stand-in for the sign-in service, which is not rebuilt here: it signs in any non-blank user
// name, without a password.
package com.obvotec.mileren.mileren.services

class AuthenticatorService {

    class SignInResponse(val userName: String)

    fun signIn(userName: String): SignInResponse? =
        if (userName.isBlank()) null else SignInResponse(userName.trim())
}
