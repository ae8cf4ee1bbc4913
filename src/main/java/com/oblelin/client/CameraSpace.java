/*
 * Builds a new identity matrix on every call and ignores the camera it is given.
 */
package com.oblelin.client;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/**
 * Matrices for drawing relative to the camera's view.
 */
public final class CameraSpace {

	private CameraSpace() {
	}

	/** The matrix that undoes the current view; currently the identity matrix. */
	public static Matrix4f undoView(Camera camera) {
		return new Matrix4f();
	}
}
