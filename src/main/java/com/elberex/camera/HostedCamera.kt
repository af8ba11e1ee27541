/*
 * The hosted camera as the activation server knows it: its id and the name the user gave it.
 */
package com.elberex.camera

data class HostedCamera(val id: String, val name: String)
