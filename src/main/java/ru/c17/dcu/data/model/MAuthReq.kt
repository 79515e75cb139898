/*
 * Login request body that Gson serializes under JSON keys "email" and "password".
 */
package ru.c17.dcu.data.model

import com.google.gson.annotations.SerializedName

data class MAuthReq(
    @SerializedName("email")
    val email:String,
    @SerializedName("password")
    val password:String?,
)
