/*
 * Holds three independent timed effects as static state, each kept as a strength, a start tick and
 * a length. The starting calls write that state, and the per-frame readers work out what is left
 * from the game time plus the partial tick. With no level loaded, now returns -1 and every effect
 * stays quiet. An effect whose start tick lies ahead of the current game time is cleared when next
 * read.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The camera effects of the spells: a shake that weakens with the distance to where
 * it came from, a full-screen flash that fades out, and a kick to the field of view.
 * All are timed in game ticks and read back each frame by {@link CameraHooks}.
 */
public final class CameraVisuals {

	private CameraVisuals() {
	}

	/** Where the current shake came from. */
	private static Vec3 shakeOrigin = Vec3.ZERO;

	/** How strong the shake is, and how far it reaches. */
	private static float shakeAmount, shakeRange;

	/** When the shake began and how long it lasts, in game ticks. */
	private static long shakeStart;
	private static int shakeLength;

	/** The flash's strength, start and length. */
	private static float flashAmount;
	private static long flashStart;
	private static int flashLength;

	/** The field of view kick's strength, start and length. */
	private static float fovAmount;
	private static long fovStart;
	private static int fovLength;

	/**
	 * Only the strengths are zeroed; a zero strength is enough for every reader to return nothing.
	 */
	public static void reset() {
		shakeAmount = flashAmount = fovAmount = 0;
	}

	/**
	 * Starts a shake scaled by the client config. A shake weaker than the one still
	 * running is ignored.
	 *
	 * @param origin where the shake comes from, so the distance to the player weakens it
	 * @param strength how hard, before the config's scaling
	 * @param range how far it reaches before it is nothing
	 * @param ticks how long it lasts, before the config's scaling
	 */
	public static void shake(Vec3 origin, float strength, float range, int ticks) {
		// The length is scaled as a float, so shakeRaw does the rounding.
		shakeRaw(origin, strength * (float) ClientConfig.hollowPurpleShake(), range, ticks * (float) ClientConfig.hollowPurpleShakeSeconds());
	}

	/** Starts a shake with an already scaled strength and length in ticks. */
	public static void shakeRaw(Vec3 origin, float scaled, float range, float ticks) {
		if (scaled <= 0.001f || now() < 0)
			return;

		// Compared with what the player feels right now, after distance and decay, so a new shake
		// must beat the one still felt.
		float left = shakeNow(0);
		if (scaled < left)
			return;

		shakeOrigin = origin;
		shakeAmount = scaled;
		shakeRange = range;
		shakeStart = now();
		// At least 2 ticks; 7.6 ticks rounds to 8.
		shakeLength = Math.max(2, Math.round(ticks));
	}

	/**
	 * Starts a full-screen flash scaled by the client config and capped at 1. A flash
	 * weaker than the one still showing is ignored.
	 *
	 * @param strength how bright, where full is 1
	 * @param ticks how many ticks it takes to fade, before the config's scaling
	 */
	public static void flash(float strength, int ticks) {
		strength = Math.min(1f, strength * (float) ClientConfig.hollowPurpleFlash());
		// The check is made on the capped strength against what is left of the current flash.
		if (strength <= 0.01f || now() < 0 || strength < flashNow(0))
			return;

		flashAmount = strength;
		flashStart = now();
		// 10 ticks with a config value of 1.5 gives 15 ticks.
		flashLength = Math.max(2, Math.round(ticks * (float) ClientConfig.hollowPurpleFlashSeconds()));
	}

	/** Kicks the field of view by the given degrees, scaled by the client config. */
	public static void kick(float degrees, int ticks) {
		degrees *= (float) ClientConfig.hollowPurpleFov();
		if (degrees <= 0.01f || now() < 0)
			return;

		// A kick always replaces a running kick, whatever its strength, unlike shakes and flashes.
		fovAmount = degrees;
		fovStart = now();
		fovLength = Math.max(2, ticks);
	}

	/** Kicks the field of view by the given degrees, without the config's scaling. */
	public static void pulse(float degrees, int ticks) {
		if (degrees <= 0.01f || now() < 0)
			return;

		// Replaces any running kick the same way kick does.
		fovAmount = degrees;
		fovStart = now();
		fovLength = Math.max(2, ticks);
	}

	/**
	 * The yaw, pitch and roll the shake adds to the camera, in degrees, or null when there
	 * is no shake.
	 */
	public static float[] angles(float partial) {
		float left = shakeNow(partial);
		if (left <= 0.001f)
			return null;

		// Layered sine waves of differing speeds give an irregular shake.
		float t = (now() - shakeStart + partial) * 0.9f;
		// Yaw and pitch swing up to 1.12 times the remaining strength, roll up to 0.9 times.
		return new float[]{left * (Mth.sin(t * 3.1f) + 0.6f * Mth.sin(t * 7.3f + 1f)) * 0.7f, left * (Mth.sin(t * 2.7f + 2f) + 0.6f * Mth.sin(t * 6.1f)) * 0.7f, left * Mth.sin(t * 4.3f + 0.5f) * 0.9f};
	}

	/** The current kick to the field of view, in degrees. */
	public static double fov(float partial) {
		if (fovAmount <= 0f || now() < 0)
			return 0D;

		long age = now() - fovStart;
		// A start tick in the future clears the kick.
		if (age < 0) {
			fovAmount = 0f;
			return 0D;
		}

		// The fraction of its length that has passed; 1 or more means it is over.
		float worn = (age + partial) / fovLength;
		if (worn >= 1f)
			return 0D;

		// Rises over the first 12% of its length, then eases back out over the rest.
		float pull = Mth.clamp(worn / 0.12f, 0f, 1f), back = 1f - Mth.clamp((worn - 0.12f) / 0.88f, 0f, 1f);
		// Multiplied by the factor Comfort.fovEffects returns.
		return fovAmount * pull * back * back * Comfort.fovEffects();
	}

	/** The flash painted over the whole screen, fading out over its length. */
	public static void drawFlash(GuiGraphics graphics, int width, int height, float partial) {
		float veil = flashNow(partial);
		if (veil <= 0.01f || Comfort.flashesHidden())
			return;

		// The remaining strength becomes an alpha from 0 to 255.
		int alpha = Mth.clamp((int) (veil * 255), 0, 255);
		// The alpha goes in the top byte of a fixed colour.
		graphics.fill(0, 0, width, height, alpha << 24 | 0xF2E8FF);
	}

	private static float shakeNow(float partial) {
		if (shakeAmount <= 0f || now() < 0)
			return 0f;

		long age = now() - shakeStart;
		if (age < 0) {
			shakeAmount = 0f;
			return 0f;
		}

		float worn = (age + partial) / shakeLength;
		if (worn >= 1f)
			return 0f;

		Minecraft mc = Minecraft.getInstance();
		double distance = mc.player == null ? 0 : mc.player.position().distanceTo(shakeOrigin);
		// 1 at the origin and 0 at or beyond the range; a range below 1 counts as 1. At range 20
		// and distance 10 this gives 0.5, squared to 0.25.
		float felt = Mth.clamp(1f - (float) (distance / Math.max(1f, shakeRange)), 0f, 1f);
		// Weakens with the square of the time left, then is multiplied by the factor
		// Comfort.distortion returns.
		return shakeAmount * felt * felt * (1f - worn) * (1f - worn) * Comfort.distortion();
	}

	private static float flashNow(float partial) {
		if (flashAmount <= 0f || now() < 0)
			return 0f;

		long age = now() - flashStart;
		if (age < 0) {
			flashAmount = 0f;
			return 0f;
		}

		float worn = (age + partial) / flashLength;
		if (worn >= 1f)
			return 0f;

		// A cubic fade: halfway through, the flash is at an eighth of its strength.
		return flashAmount * (1f - worn) * (1f - worn) * (1f - worn);
	}

	private static long now() {
		ClientLevel level = Minecraft.getInstance().level;
		// -1 marks that there is no level.
		return level == null ? -1 : level.getGameTime();
	}
}
