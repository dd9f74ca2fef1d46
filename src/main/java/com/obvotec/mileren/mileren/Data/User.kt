/*
 * The signed-in user's profile, stored and read back as JSON.
 */
package com.obvotec.mileren.mileren.Data.User

class UserProfile(var email: String = "")
