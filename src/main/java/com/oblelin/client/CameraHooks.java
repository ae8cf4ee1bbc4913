/*
 * Each handler reads the current effect from CameraVisuals with the frame's partial tick and adds
 * it to the value the event already holds, so earlier changes to the camera and field of view are
 * kept.
 */
package com.oblelin.client;

import com.oblelin.ObleLinCommon;

import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The event handlers for the camera's visuals.
 *
 * <p>{@code CameraVisuals} holds the shake, the field of view kick and the flash.
 * These apply them: {@code ComputeCameraAngles} adds the shake to the camera,
 * {@code ComputeFov} adds the kick to the field of view, and a GUI layer draws
 * the flash over the screen.
 */
public final class CameraHooks {

	private CameraHooks() {
	}

	/** The shake, added onto wherever the camera already points. */
	public static void angles(ViewportEvent.ComputeCameraAngles event) {
		// Null means no shake is running, and the angles are left untouched.
		float[] twist = CameraVisuals.angles((float) event.getPartialTick());
		if (twist != null) {
			event.setYaw(event.getYaw() + twist[0]);
			event.setPitch(event.getPitch() + twist[1]);
			event.setRoll(event.getRoll() + twist[2]);
		}
	}

	/** The kick to the field of view. */
	public static void fov(ViewportEvent.ComputeFov event) {
		double kick = CameraVisuals.fov((float) event.getPartialTick());
		// Skips the setter when there is no kick.
		if (kick != 0)
			event.setFOV(event.getFOV() + kick);
	}

	/** The flash, registered above every other GUI layer. */
	public static void overlay(RegisterGuiLayersEvent event) {
		// Draws the flash across the full GUI size each frame.
		event.registerAboveAll(ObleLinCommon.id("flash"), (graphics, delta) -> CameraVisuals.drawFlash(graphics, graphics.guiWidth(), graphics.guiHeight(), delta.getGameTimeDeltaPartialTick(false)));
	}

}
