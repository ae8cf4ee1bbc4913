/*
 * Draws the Berserker rage sign on the HUD and a set of fullscreen mood overlays behind it, all
 * driven by static state read from BerserkerClient (clock, rage, berserk timer, bleed, pain debt,
 * madness, splint cooldown). renderUnder paints the screen-wide vignettes, burst, tunnel and gray
 * wash. render then places and scales the sign, sets up a pose in which everything is drawn in
 * unscaled 56x84 sign coordinates, and layers glow, splatter, madness ghosts, the sign, blood,
 * cracks, drips, the pip and the pain label in that back-to-front order. Both methods enable blend
 * on entry and reset colour and blend on exit, so later GUI draws are not tinted.
 */
package com.oblelin.client;

import com.oblelin.BerserkerConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.client.boss.Paint;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Berserker HUD: a sign whose blood fill tracks rage, the berserk timer or
 * the pain debt, with a brand glow, splatter, madness ghosts and cracks, drips,
 * the splint pip and a pain readout. {@link #renderUnder} draws the fullscreen
 * overlays (vignettes, break burst, tunnel and gray drain) beneath it.
 */
public final class BerserkerHud {
	private static final String FOLDER = "textures/gui/berserker/";
	private static final ResourceLocation SIGN = ObleLinCommon.id(FOLDER + "sign.png");
	/** rage fill, 16 animation frames side by side. */
	private static final ResourceLocation FILL_RAGE = ObleLinCommon.id(FOLDER + "fill_rage.png");
	/** hot overlay frames used while berserk and for the surface stripe. */
	private static final ResourceLocation FILL_HOT = ObleLinCommon.id(FOLDER + "fill_hot.png");
	private static final ResourceLocation FILL_BLOOD = ObleLinCommon.id(FOLDER + "fill_blood.png");
	private static final ResourceLocation GLOW = ObleLinCommon.id(FOLDER + "brand_glow.png");
	/** blood splatter over the sign, shown while pain debt exists. */
	private static final ResourceLocation SPLAT = ObleLinCommon.id(FOLDER + "splat.png");
	/** madness cracks, faded in as madness climbs. */
	private static final ResourceLocation CRACKS = ObleLinCommon.id(FOLDER + "cracks.png");
	/**
	 * Drop sprite: the left half is the growing bead, the right half the falling drop.
	 */
	private static final ResourceLocation DROP = ObleLinCommon.id(FOLDER + "drop.png");
	/**
	 * Pip sprite: the left half is the ready look, the right half the recharging look.
	 */
	private static final ResourceLocation PIP = ObleLinCommon.id(FOLDER + "pip.png");
	/**
	 * Soft round halo, used behind the sign and behind a ready pip.
	 */
	private static final ResourceLocation SOFT = ObleLinCommon.id(FOLDER + "glow.png");
	private static final ResourceLocation RAYS = ObleLinCommon.id(FOLDER + "rays.png");
	private static final ResourceLocation EDGE_RED = ObleLinCommon.id(FOLDER + "edge_red.png");
	private static final ResourceLocation EDGE_DARK = ObleLinCommon.id(FOLDER + "edge_dark.png");
	private static final ResourceLocation TUNNEL = ObleLinCommon.id(FOLDER + "tunnel.png");

	/** sign size in unscaled gui pixels. */
	private static final float WIDTH = 56;
	private static final float HEIGHT = 84;

	/** the fill spans the sign's texture rows: full meter reaches 8, empty
		sits at 122 (texture is 168 rows tall). */
	private static final float SIGN_TOP = 8;
	private static final float SIGN_BOTTOM = 122;

	/**
	 * Drip anchors in sign-texture pixels (twice the gui size). The first one
	 * is the large drip; more of the list is used the heavier the pour.
	 */
	private static final float[][] DRIPS_AT = {
			{56.0F, 156.0F},
			{47.5F, 130.0F},
			{64.0F, 123.0F},
			{31.0F, 112.0F},
			{83.0F, 105.0F},
			{31.0F, 61.0F},
			{81.0F, 66.0F},
			{45.0F, 70.0F},
			{67.0F, 62.0F},
			{47.0F, 93.0F},
			{66.0F, 98.0F}
	};

	/** the bright heart of the brand (#D21E26). */
	private static final int BLOOD_BRIGHT = 0xD21E26;

	/**
	 * Holds only static drawing helpers, so no instances are made.
	 */
	private BerserkerHud() {
	}

	/**
	 * Fullscreen overlays drawn below the sign: the red vignette while berserk
	 * or near full rage, the burst when berserk starts, the dark vignette,
	 * tunnel and gray drain under bleeding and madness.
	 */
	public static void renderUnder(GuiGraphics graphics, float partial) {
		final Minecraft minecraft = Minecraft.getInstance();
		// Overlays need a player, a visible GUI and an active Berserker state; otherwise nothing
		// is drawn and blend is left untouched.
		if (minecraft.player == null || minecraft.options.hideGui || !BerserkerClient.active()) {
			return;
		}
		// Adding the partial tick to the integer clock keeps pulses and fades smooth between
		// client ticks.
		final float time = BerserkerClient.clock + partial;
		final int width = graphics.guiWidth();
		final int height = graphics.guiHeight();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// --- red vignette: berserk, or worn with high rage ----------------
		// While berserk it fades in, pulses between 0.5 and 0.8 on the beat and
		// fades out with the timer; otherwise it only shows above 55 rage, at
		// most 0.25.
		float edge = 0;
		if (BerserkerClient.berserk > 0) {
			// screen ramps from 0 to 1 over 12 clock units after berserk starts, the beat has a
			// period of 18, and fade drops to 0 over the final 20 units of the berserk timer.
			final float screen = Mth.clamp((time - BerserkerClient.berserkAt) / 12f, 0, 1);
			final float beat = 0.5f + 0.5f * Mth.sin(time * Mth.TWO_PI / 18f);
			final float fade = Mth.clamp(BerserkerClient.berserk / 20f, 0, 1);
			edge = screen * (0.5f + 0.3f * beat * beat) * fade;
		} else if (BerserkerClient.worn) {
			// Example: rage 78 gives (78 - 55) / 45 = 0.51, so the edge alpha is about 0.13.
			final float nearness = Mth.clamp((BerserkerClient.rage - 55) / 45f, 0, 1);
			edge = nearness * 0.25f;
		}
		if (edge > 0.01f && BerserkerConfig.flag(BerserkerKey.VIGNETTE)) {
			graphics.setColor(1, 1, 1, edge);
			graphics.blit(EDGE_RED, 0, 0, 0, 0, 0, width, height, width, height);
		}
		// --- berserk start: ray burst with a brief dark red tint ----------
		final float since = time - BerserkerClient.berserkAt;
		if (since >= 0 && since < 12 && BerserkerConfig.flag(BerserkerKey.VIGNETTE)) {
			final float t = 1 - since / 12f;
			graphics.setColor(1, 1, 1, t * t);
			graphics.blit(RAYS, 0, 0, 0, 0, 0, width, height, width, height);
			// The colour is reset before the fill so the fill's own packed alpha sets the tint
			// strength instead of being scaled again by the ray alpha.
			graphics.setColor(1, 1, 1, 1);
			// t * 70 goes into the alpha byte, so the tint starts at alpha 70 and fades to 0 over
			// 12 units.
			graphics.fill(0, 0, width, height, ((int) (t * 70) << 24) | 0x300004);
		}
		// --- bleed / madness: dark vignette ------------------------------
		final float bleed = BerserkerClient.bleed > 0
				? Mth.clamp(BerserkerClient.bleed / (float) BerserkerClient.bleedTotal * 1.6f, 0, 1) : 0;
		final float insanity = BerserkerClient.madness / 100f;
		// The stronger of the two causes wins instead of summing, so bleed 0.8 against madness 50
		// gives max(0.6, 0.225) = 0.6.
		final float smother = Math.max(bleed * 0.75f, insanity * 0.45f);
		if (smother > 0.01f && BerserkerConfig.flag(BerserkerKey.VIGNETTE)) {
			graphics.setColor(1, 1, 1, smother);
			graphics.blit(EDGE_DARK, 0, 0, 0, 0, 0, width, height, width, height);
		}
		// --- tunnel vision, with a slow breathing second layer ------------
		final float tunnel = Math.max(bleed * 0.9f, Mth.clamp((insanity - 0.3f) / 0.7f, 0, 1) * 0.6f);
		if (tunnel > 0.01f && BerserkerConfig.flag(BerserkerKey.TUNNEL)) {
			final float heart = 1 + 0.06f * Mth.sin(time * 0.18f);
			graphics.setColor(1, 1, 1, Math.min(1, tunnel));
			graphics.blit(TUNNEL, 0, 0, 0, 0, 0, width, height, width, height);
			// The second layer appears only on the positive half of the slow sine and adds at most
			// 0.06 * 6 = 0.36 of the tunnel alpha.
			if (heart > 1) {
				graphics.setColor(1, 1, 1, Math.min(1, tunnel * (heart - 1) * 6));
				graphics.blit(TUNNEL, 0, 0, 0, 0, 0, width, height, width, height);
			}
		}
		// --- gray wash over the world -------------------------------------
		final float drain = Math.max(bleed * 0.22f, insanity * 0.2f);
		if (drain > 0.01f && BerserkerConfig.flag(BerserkerKey.DRAIN)) {
			// Example: drain 0.22 gives alpha byte 56 on the gray fill.
			graphics.setColor(1, 1, 1, 1);
			graphics.fill(0, 0, width, height, ((int) (drain * 255) << 24) | 0x5A5A5A);
		}
		graphics.setColor(1, 1, 1, 1);
		RenderSystem.disableBlend();
	}

	public static void render(GuiGraphics graphics, float partial) {
		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.options.hideGui
				|| !BerserkerConfig.flag(BerserkerKey.HUD)) {
			return;
		}
		final float time = BerserkerClient.clock + partial;
		// presence appears to be a 0..1 fade value; near zero the whole sign is skipped.
		final float show = BerserkerClient.presence(partial);
		if (show <= 0.001f) {
			return;
		}
		// shrink the sign (down to 0.35) rather than let it reach the hotbar
		final float eased = 1 - (1 - show) * (1 - show);
		final float wanted = (float) BerserkerConfig.number(BerserkerKey.HUD_SCALE) * 0.9f;
		final boolean toRight = BerserkerConfig.flag(BerserkerKey.HUD_RIGHT);
		final float anchor = (float) BerserkerConfig.number(BerserkerKey.HUD_X);
		// notchLeft is 99 gui pixels left of screen centre, and the sign may only grow to fill the
		// room between its anchor and that point.
		final float notchLeft = graphics.guiWidth() / 2f - 91 - 8;
		final float room = notchLeft - anchor;
		// Example: guiWidth 240 and anchor 10 give room 11, and 11 / 56 = 0.2 is raised to the
		// 0.35 floor; at guiWidth 427 the room allows 1.87, so the configured scale wins.
		final float scale = Math.min(wanted, Math.max(0.35f, room / WIDTH));
		final float baseX = toRight
				? graphics.guiWidth() - anchor - WIDTH * scale
				: anchor;
		final float baseY = graphics.guiHeight() - (float) BerserkerConfig.number(BerserkerKey.HUD_Y) - HEIGHT * scale;
		// slide in from the screen edge as presence rises
		// At show 0 the sign sits one scaled width plus 24 pixels further toward its own screen
		// edge (negative x for left, positive for right).
		final float x = baseX + (1 - eased) * (WIDTH * scale + 24) * (toRight ? 1 : -1);
		final float y = baseY;

		final boolean savage = BerserkerClient.berserk > 0;
		final boolean bleeding = !savage && BerserkerClient.bleed > 0;
		final float heartbeat = savage ? Mth.sin(time * Mth.TWO_PI / 18f) : 0;
		// jolt decays from 1 to 0 over 16 units after berserk starts, driving the shake and
		// extra swelling of the sign.
		final float jolt = Mth.clamp(1 - (time - BerserkerClient.berserkAt) / 16f, 0, 1);
		final float kickX = jolt * Mth.sin(time * 3.7f) * 3.0f * scale;
		final float kickY = jolt * Mth.sin(time * 4.9f + 1) * 2.2f * scale;
		final float bulge = savage ? (1 + 0.035f * (0.5f + 0.5f * heartbeat) + 0.12f * jolt)
				: (1 + 0.02f * jolt);
		final float meter = Mth.clamp(BerserkerClient.rage / 100f, 0, 1);
		// The meter shows the berserk time left while berserk, the pain debt fraction while
		// bleeding, and rage otherwise; subtracting partial lets the countdown drain smoothly.
		final float fill = savage
				? Mth.clamp((BerserkerClient.berserk - partial) / BerserkerClient.berserkTotal, 0, 1)
				: (bleeding ? Mth.clamp(BerserkerClient.debt / BerserkerClient.debtCap, 0, 1) : meter);
		final float smear = Mth.clamp(BerserkerClient.debt / BerserkerClient.debtCap, 0, 1);
		final float breaking = Mth.clamp(BerserkerClient.madness / 100f, 0, 1);

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		final var pose = graphics.pose();
		pose.pushPose();
		// Translating to the sign's centre, scaling, then translating back by half the unscaled
		// size makes the bulge and scale grow around the centre, not the top-left corner.
		pose.translate(x + kickX + WIDTH * scale / 2, y + kickY + HEIGHT * scale / 2, 0);
		pose.scale(scale * bulge, scale * bulge, 1);
		pose.translate(-WIDTH / 2, -HEIGHT / 2, 0);

		// --- brand glow: pulses with the heartbeat while berserk ----------
		final float glow = bleeding ? 0.12f
				: savage ? (0.55f + 0.2f * heartbeat)
				: (0.12f + 0.4f * fill);
		// The halo is 28 wider and 20.16 taller than the sign and offset by half of each, so it
		// stays centred.
		Paint.quad(graphics, SOFT, -14, -10.08f, WIDTH + 28, HEIGHT + 20.16f,
				0, 0, 1, 1, 0, 0.42f * show);
		Paint.quad(graphics, GLOW, 0, 0, WIDTH, HEIGHT, 0, 0, 1, 1, BLOOD_BRIGHT, glow * show);

		// --- blood splatter while pain debt exists ------------------------
		if (smear > 0.02f || bleeding) {
			// Example: smear 0.1 while bleeding gives min(1, 0.3 + 0.4) = 0.7 alpha.
			Paint.quad(graphics, SPLAT, 0, 0, WIDTH, HEIGHT, 0, 0, 1, 1, 0xFFFFFF,
					Math.min(1, smear * 3 + (bleeding ? 0.4f : 0)) * show);
		}
		// --- madness: two drifting tinted ghosts of the blood fill --------
		if (breaking > 0.25f) {
			// Rescales madness 25..100 to 0..1 for the ghosts.
			final float insanity = (breaking - 0.25f) / 0.75f;
			final float driftX = Mth.sin(time * 0.9f) * 1.6f * insanity;
			final float driftY = Mth.cos(time * 1.3f) * 1.0f * insanity;
			// Both ghosts use only the first of the 16 frames and drift in opposite directions,
			// with different tints.
			Paint.quad(graphics, FILL_BLOOD, driftX, driftY, WIDTH, HEIGHT, 0, 0, 1 / 16f, 1,
					0xFF4040, 0.32f * insanity * show);
			Paint.quad(graphics, FILL_BLOOD, -driftX, -driftY, WIDTH, HEIGHT, 0, 0, 1 / 16f, 1,
					0x6060FF, 0.18f * insanity * show);
		}
		// --- the sign itself ----------------------------------------------
		Paint.quad(graphics, SIGN, 0, 0, WIDTH, HEIGHT, 0, 0, 1, 1, 0xFFFFFF, show);
		// --- the blood fill -----------------------------------------------
		blood(graphics, fill, time, savage, bleeding, heartbeat, show);
		// --- cracks, fading in from 0.12 madness --------------------------
		if (breaking > 0.12f) {
			Paint.quad(graphics, CRACKS, 0, 0, WIDTH, HEIGHT, 0, 0, 1, 1, 0xFFFFFF,
					Mth.clamp((breaking - 0.12f) / 0.6f, 0, 1) * show);
		}
		// --- drips ---------------------------------------------------------
		drips(graphics, fill, smear, bleeding, savage, time, show);
		// --- splint pip -----------------------------------------------------
		pip(graphics, time, show);
		// --- pain readout ---------------------------------------------------
		label(graphics, bleeding, show);
		pose.popPose();
		graphics.setColor(1, 1, 1, 1);
		RenderSystem.disableBlend();
	}

	/**
	 * The splint pip at the bottom centre of the sign: the ready half of the
	 * sprite with a pulsing glow (flashing right after it became ready), or the
	 * recharging half with a seconds countdown beside it.
	 */
	private static void pip(GuiGraphics graphics, float time, float show) {
		// A splint value of zero or below means ready.
		final boolean ready = BerserkerClient.splint <= 0;
		final float sz = 7;
		// 28 is half the sign width, so the pip is centred horizontally and sits 0.5 above the
		// bottom edge.
		final float px = 28 - sz / 2f;
		final float py = HEIGHT - sz - 0.5f;
		Paint.quad(graphics, PIP, px, py, sz, sz,
				ready ? 0 : 0.5f, 0, ready ? 0.5f : 1, 1, 0xFFFFFF, show);
		if (ready) {
			final float t = time - BerserkerClient.splintAt;
			// For 24 units after the pip becomes ready, a flash is added to the glow that fades
			// linearly.
			final float surge = t >= 0 && t < 24 ? 1 - t / 24f : 0;
			final float breathe = 0.35f + 0.2f * Mth.sin(time * 0.12f);
			Paint.quad(graphics, SOFT, px - sz, py - sz, sz * 3, sz * 3,
					0, 0, 1, 1, BLOOD_BRIGHT,
					Mth.clamp(breathe + surge, 0, 1) * show);
		} else {
			// remaining recharge in seconds (ticks rounded up), m:ss from a minute
			final int secs = (BerserkerClient.splint + 19) / 20;
			final String count = secs >= 60 ? (secs / 60) + ":" + String.format("%02d", secs % 60) : String.valueOf(secs);
			final PoseStack pose = graphics.pose();
			pose.pushPose();
			pose.translate(px + sz + 2.5f, py + 0.5f, 0);
			pose.scale(0.6f, 0.6f, 1);
			graphics.drawString(Minecraft.getInstance().font, count, 0, 0,
					0xFF8A8A92, true);
			pose.popPose();
		}
	}

	/**
	 * The animated blood fill up to {@code fill}, cut from the sign texture's
	 * rows between {@link #SIGN_BOTTOM} and {@link #SIGN_TOP}. While berserk a
	 * second hot frame is layered on the beat; outside bleeding a thin hot
	 * stripe marks the surface.
	 */
	private static void blood(GuiGraphics graphics, float fill, float time,
									  boolean savage, boolean bleeding, float heartbeat, float show) {
		if (fill <= 0.003f) {
			return;
		}
		// Example: fill 0.5 gives y0 = 122 - 0.5 * 114 = 65, so v0 is about 0.387 and the blood
		// starts 32.5 gui pixels down the sign.
		final float y0 = SIGN_BOTTOM - fill * (SIGN_BOTTOM - SIGN_TOP);
		final float v0 = y0 / 168f;
		// The frame rate depends on the state: 0.7 while berserk, 0.18 while bleeding, and from
		// 0.28 up to 0.58 as rage fills; modulo 16 wraps it into the strip of frames.
		final int frame = (int) (time * (savage ? 0.7f : (bleeding ? 0.18f : 0.28f + 0.3f * fill))) % 16;
		final float u0 = frame / 16f;
		final float u1 = (frame + 1) / 16f;
		// base fill: blood sheet while bleeding, rage sheet otherwise
		final ResourceLocation sprite = bleeding ? FILL_BLOOD : FILL_RAGE;
		// The quad covers the same fraction of the sign height as the texture rows it samples, so
		// the blood lines up with the sign art.
		Paint.quad(graphics, sprite, 0, v0 * HEIGHT, WIDTH, (1 - v0) * HEIGHT, u0, v0, u1, 1, 0xFFFFFF, show);
		// berserk: a second, offset hot frame pulsing with the heartbeat
		if (savage) {
			// Offsetting by 7 frames keeps the hot layer out of step with the base frame.
			final int other = (frame + 7) % 16;
			Paint.quad(graphics, FILL_HOT, 0, v0 * HEIGHT, WIDTH, (1 - v0) * HEIGHT, other / 16f, v0, (other + 1) / 16f, 1,
					0xFFFFFF, (0.45f + 0.35f * heartbeat) * show);
		}
		// the wobbling surface stripe, hidden when full or bleeding
		if (fill < 0.995f && !bleeding) {
			final float stripe = v0 * HEIGHT;
			final float bias = Mth.sin(time * 0.35f) * 0.4f;
			// The 1.2-pixel stripe is centred on the surface, sways by up to 0.4 and samples a
			// thin band just below v0 from the hot sheet.
			Paint.quad(graphics, FILL_HOT, 0, stripe - 0.6f + bias, WIDTH, 1.2f, u0, v0, u1, v0 + 0.004f,
					0xFFFFFF, 0.55f * show);
		}
	}

	/**
	 * Drips at the {@link #DRIPS_AT} anchors: more of them and faster the
	 * heavier the fill, debt, bleeding or berserk. Each cycles through growing
	 * on its anchor and then falling while it fades.
	 */
	private static void drips(GuiGraphics graphics, float fill, float smear, boolean bleeding,
									  boolean savage, float time, float show) {
		// No drips when meter and debt are near empty, unless bleeding.
		if (fill <= 0.02f && smear <= 0.02f && !bleeding) {
			return;
		}
		// Debt counts fully but fill only at 60%, so a full rage meter alone pours less heavily
		// than full debt.
		final float heavy = Math.max(fill * 0.6f, smear);
		final float pour = Mth.clamp(0.15f + 0.85f * heavy
				+ (bleeding ? 0.4f : 0) + (savage ? 0.3f : 0), 0, 1.2f);
		// Example: pour 0.15 uses 2 + round(1.35) = 3 anchors; pour 1.2 would give 13, capped at
		// all 11.
		final int count = Math.min(DRIPS_AT.length, 2 + Math.round(pour * (DRIPS_AT.length - 2)));
		for (int i = 0; i < count; i++) {
			final float[] anchor = DRIPS_AT[i];
			// Anchors are in sign-texture pixels, so halving converts them to gui pixels.
			final float x = anchor[0] / 2;
			final float y = anchor[1] / 2;
			final float speed = 0.012f + 0.014f * heavy + (bleeding ? 0.012f : 0);
			// Each drip's phase is offset by 0.337 per index so the drips don't move in lockstep.
			final float life = (time * speed + i * 0.337f) % 1;
			final float size = i == 0 ? 3.4f : 2.2f;
			if (life < 0.45f) {
				// the bead grows on its anchor
				final float amount = life / 0.45f;
				Paint.quad(graphics, DROP, x - size * 0.5f * (0.5f + amount * 0.5f), y - 1,
						size * (0.5f + amount * 0.5f), size * 1.5f * (0.5f + amount * 0.5f),
						0, 0, 0.5f, 1, 0xFFFFFF, show);
			} else {
				// falling: quadratic acceleration while it fades out
				final float amount = (life - 0.45f) / 0.55f;
				final float alpha = (1 - amount * amount) * show;
				final float fall = i == 0 ? 36 : 24;
				// The large first drip falls 36 pixels and the others 24, following the square of
				// the fall progress.
				Paint.quad(graphics, DROP, x - size * 0.5f, y + amount * amount * fall,
						size, size * 1.7f, 0.5f, 0, 1, 1, 0xFFFFFF, alpha);
			}
		}
	}

	/** Right-aligned pain readout (debt halved) at the sign's lower right. */
	private static void label(GuiGraphics graphics, boolean bleeding, float show) {
		// Tiny debt values are hidden instead of showing 0.0.
		if (BerserkerClient.debt <= 0.05f) {
			return;
		}
		final var pose = graphics.pose();
		pose.pushPose();
		// (55, 78) is near the sign's lower-right corner; drawing at minus the text width
		// right-aligns the text to that point.
		pose.translate(55, 78, 0);
		pose.scale(0.6f, 0.6f, 1);
		final String tag = Component.translatable("hud.hyper_n_hieis_shenanigans.pain",
				String.format("%.1f", BerserkerClient.debt / 2)).getString();
		// fades with the sign; darker red while bleeding
		final int ink = ((int) (Mth.clamp(show, 0, 1) * 255) << 24)
				| (bleeding ? 0xB02020 : 0xC25050);
		graphics.drawString(Minecraft.getInstance().font, tag,
				-Minecraft.getInstance().font.width(tag), 0, ink, true);
		pose.popPose();
	}
}
