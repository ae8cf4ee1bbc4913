/*
 * Loads, once and on first use, a JSON resource that maps bone names to extra textured quads, plus
 * optional pivots per bone and a table of textures. get returns the shared instance, or null for
 * good if the read has ever failed. Each part stores its quads as one flat float array: per quad,
 * four corners of x, y, z, u, v, then one normal. drawPart walks that array and emits the
 * vertices, shifting v by a frame offset.
 */
package com.oblelin.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.ObleLinCommon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The extra pieces of the black form that the model does not hold. The
 * corners of every shape are written down in one file, grouped by the bone
 * that carries them.
 */
public final class BlackAstaParts {

	/**
	 * quads is a flat array holding QUAD_FLOATS numbers per quad, in the layout described by the
	 * constants below.
	 */
	public record Part(PartTexture texture, float[] quads) {}
	/**
	 * Both texture locations are derived from the table key; frameCount and glows are read as they
	 * are written in the file.
	 */
	public record PartTexture(ResourceLocation texture, ResourceLocation glowTexture, int frameCount, boolean glows) {}

	private static final ResourceLocation DATA = ObleLinCommon.id("black_asta/parts.json");
	private static final String GLOW = "_glow";
	private static final int CORNERS = 4;
	private static final int CORNER_FLOATS = 5;
	private static final int NORMAL_OFFSET = CORNERS * CORNER_FLOATS;
	/**
	 * Each corner holds 5 floats and there are 4 corners, so the normal starts at float 20 and a
	 * whole quad is 23 floats long.
	 */
	private static final int QUAD_FLOATS = NORMAL_OFFSET + 3;

	private static BlackAstaParts instance;
	/**
	 * Set after one failed read, so get stops opening the file and returns null from then on.
	 */
	private static boolean failed;

	private final Map<String, List<Part>> parts = new HashMap<>();
	private final Map<String, float[]> pivots = new HashMap<>();

	@Nullable
	public static BlackAstaParts get() {
		if (instance == null && !failed) {
			try (InputStream stream = Minecraft.getInstance().getResourceManager().open(DATA)) {
				instance = new BlackAstaParts(JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject());
			} catch (IOException | RuntimeException exception) {
				failed = true;
				ObleLinCommon.LOGGER.error("Could not read the parts of the black form", exception);
			}
		}
		return instance;
	}

	private BlackAstaParts(JsonObject data) {
		Map<String, PartTexture> textures = new HashMap<>();
		for (var entry : data.getAsJsonObject("textures").entrySet()) {
			JsonObject texture = entry.getValue().getAsJsonObject();
			String name = entry.getKey();
			// A key such as name yields textures/entity/black_asta/name.png and name_glow.png.
			textures.put(name, new PartTexture(
					ObleLinCommon.id("textures/entity/black_asta/" + name + ".png"),
					ObleLinCommon.id("textures/entity/black_asta/" + name + GLOW + ".png"),
					texture.get("frames").getAsInt(),
					texture.get("glow").getAsBoolean()));
		}
		// Pivots are optional; bones with no entry fall back to the origin in pivotOf.
		if (data.has("pivots"))
		 for (var entry : data.getAsJsonObject("pivots").entrySet()) {
			JsonArray at = entry.getValue().getAsJsonObject().getAsJsonArray("at");
			pivots.put(entry.getKey(), new float[] { at.get(0).getAsFloat(), at.get(1).getAsFloat(), at.get(2).getAsFloat() });
		}
		for (JsonElement element : data.getAsJsonArray("parts")) {
			JsonObject part = element.getAsJsonObject();
			JsonArray shapes = part.getAsJsonArray("quads");
			// The array is sized at 23 floats per shape, so a shape with more numbers overflows it
			// and fails the load, while one with fewer leaves trailing zeros.
			float[] quads = new float[shapes.size() * QUAD_FLOATS];
			int i = 0;
			for (JsonElement shape : shapes)
				for (JsonElement value : shape.getAsJsonArray())
					quads[i++] = value.getAsFloat();
			parts.computeIfAbsent(part.get("bone").getAsString(), key -> new ArrayList<>())
					.add(new Part(textures.get(part.get("texture").getAsString()), quads));
		}
	}

	/** The extra pieces that belong to a bone, empty if there are none. */
	public List<Part> partsOf(String bone) {
		return parts.getOrDefault(bone, List.of());
	}

	/** The pivot of the bone as read from the file, or the origin if none is given. */
	public float[] pivotOf(String bone) {
		// A missing bone gets a new zero array on each call, while stored pivots are returned as
		// the same array every time.
		return pivots.getOrDefault(bone, new float[3]);
	}

	public static void drawPart(Part part, PoseStack.Pose pose, VertexConsumer buffer, int light,
			float red, float green, float blue, float alpha, float frame) {
		float[] quads = part.quads();
		for (int offset = 0; offset < quads.length; offset += QUAD_FLOATS) {
			float nx = quads[offset + NORMAL_OFFSET];
			float ny = quads[offset + NORMAL_OFFSET + 1];
			float nz = quads[offset + NORMAL_OFFSET + 2];
			for (int corner = 0; corner < CORNERS; corner++) {
				int at = offset + corner * CORNER_FLOATS;
				VertexHelper.vertex(buffer, pose,
						quads[at], quads[at + 1], quads[at + 2],
						quads[at + 3], quads[at + 4] + frame,
						red, green, blue, alpha, light, nx, ny, nz);
			}
		}
	}
}
