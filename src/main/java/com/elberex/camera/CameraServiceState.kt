/*
 * Lifecycle phases of the camera service, published through the app's cameraState.
 */
package com.elberex.camera

enum class CameraServiceState { STOPPED, STARTING, RUNNING, STOPPING, FAILED }
