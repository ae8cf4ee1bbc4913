/*
 * Draws and runs a full-screen ritual menu: a catalogue page on the left and a tilted panel on the
 * right, where an animated figure hangs from two ropes under three talismans. Input methods (mouse
 * clicks, keys, tear, showTab, begin) only change a few tick-stamped fields: torn, tornAt,
 * mendedAt, tabAt, shakeAt and beginAt. tick counts ticks and drives the figure and the wheel.
 * render turns those stamps into eased animation, using a smooth time value interpolated between
 * ticks. Once begin has stamped beginAt, input is locked out; after BEGIN_TICKS the screen closes
 * and reports the chosen difficulty through begun.
 */
package com.oblelin.client.boss;

import com.oblelin.boss.Difficulty;
import com.oblelin.boss.MahoragaMove;
import com.oblelin.boss.SummonInfo;
import com.oblelin.boss.Technique;
import com.oblelin.client.Comfort;
import com.oblelin.registry.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/**
 * The Mahoraga summoning screen.
 *
 * A page of vows, techniques and spoils sits beside a tilted panel where the
 * sealed figure hangs on two ropes under three talismans. Tearing talismans
 * chooses the difficulty; beginning the ritual burns the rest away, fades the
 * screen out and closes it.
 */
public class SummonScreen extends Screen {

    // Everything is laid out on a 1920 by 1080 canvas, scaled to fit the window.
    private static final float WIDTH = 1920f;
    /**
     * All layout below is in these canvas units. render works out one uniform scale and a centring
     * offset, so hit tests must first map window coordinates back into canvas units.
     */
    private static final float HEIGHT = 1080f;

    /**
     * The page rectangle in canvas units. drawPage slides it in from 90 units further left while
     * the screen opens.
     */
    private static final float PAGE_X = 100f;
    private static final float PAGE_Y = 60f;
    private static final float PAGE_W = 870f;
    private static final float PAGE_H = 940f;

    /**
     * The panel rectangle. drawPanel rotates it by PANEL_TURN about its centre, and toPanel
     * applies the inverse rotation for hit tests.
     */
    private static final float PANEL_X = 950f;
    private static final float PANEL_Y = 50f;
    private static final float PANEL_W = 870f;
    private static final float PANEL_H = 980f;
    /** Degrees. The panel hangs tilted. */
    private static final float PANEL_TURN = -1.2f;

    // The figure, in panel coordinates.
    /** Where the sealed figure is drawn on the panel, and its size. */
    private static final float HANG_X = 435f, HANG_Y = 742f;
    /**
     * Passed as the size argument when the sealed figure is rendered.
     */
    private static final float HANG_SIZE = 98f;

    /** Marks a moment that has not happened. Far enough back to read as "never". */
    private static final float NEVER = -10000f;
    /**
     * How long a talisman's tear animation runs. Once this many ticks have passed since tornAt,
     * drawSeal treats the talisman as gone. heat also uses it as the span over which each tear
     * adds its share.
     */
    private static final float TEAR_TICKS = 18f;
    /**
     * Ticks from begin to closing the screen. The full-screen fade runs from 14 to 3 ticks before
     * this mark, so it is fully covered just before the close.
     */
    private static final float BEGIN_TICKS = 58f;

    /** Tabs along the catalogue. */
    private static final String[] TABS = {"vows", "techniques", "spoils"};

    // The model points the three talismans are pinned to.
    private static final String[] SEAL_ON = {"wheel_spin", "chest_point", "head_point"};
    /** Where each talisman rests until the model reports its point (panel coordinates). */
    private static final float[][] SEAL_REST = {
            {435f, 190f}, {435f, 440f}, {435f, 330f}
    };
    /**
     * Per-talisman offsets from its model point. drawSeal adds dx but subtracts dy, so a positive
     * dy lifts the talisman. onSeal builds its hit box from the same four numbers, so drawing and
     * clicking stay in step.
     */
    private static final float[][] SEAL_SITS = {
            // dx, dy, roll in degrees, scale
            { -36f, 6f, -9f, 0.50f }, // 1st, over the wheel
            { 46f, 14f, 17f, 0.56f }, // 2nd, over the chest
            { 0f, 50f, 2f, 0.62f }    // 3rd, over the head
    };

    /** Where the two ropes are tied at the top of the panel (panel coordinates). */
    private static final float[][] ROPE_FROM = {{142f, 10f}, {728f, 10f}};
    /** Ticks after the ritual begins that each rope gives way. */
    private static final float[] ROPE_HOLDS = {20f, 28f};

    /** What the figure does while it is still wearing its bindings. */
    private static final MahoragaMove[] HANGING = {
            MahoragaMove.SEALED, MahoragaMove.SEALED_STIR,
            MahoragaMove.SEALED_STRAIN, MahoragaMove.SEALED_THRASH
    };

    /**
     * Read-only data for the menu: whether a ritual is already running, whether the player has the
     * scroll, seen techniques, reward pouches, chances, clear counts and the bound players.
     */
    private final SummonInfo info;
    /**
     * The animated figure. It is ticked every tick and told which move to play. It is rendered on
     * the panel and asked for named model points, which place the talismans and rope ends.
     */
    private final SealedView sealed = new SealedView();
    /**
     * Either stack may be empty if its item cannot be resolved. Every draw of these stacks checks
     * isEmpty first.
     */
    private final ItemStack scroll;
    private final ItemStack wheel;

    /**
     * Counts tick calls. Zero means the first tick has not run, which is when the opening sound
     * plays. Every "…At" field stores a value of this counter.
     */
    private int ticks;
    /**
     * Wall-clock time of the last tick. render measures the fraction of a 50 ms tick since then to
     * get the smooth time value.
     */
    private long tickedAt = Util.getMillis();
    private float time;

    // Page state.
    private int tab;
    /**
     * Tick when the current tab opened. It starts at zero, so the first tab's underline and body
     * fade in during the screen's first few ticks.
     */
    private float tabAt;

    // Presentation timings, in ticks. NEVER means "has not happened".
    private int torn;
    /**
     * Tick at which each talisman's tear starts. It may lie a few ticks in the future, because
     * tear staggers them. NEVER means the talisman is not torn.
     */
    private final float[] tornAt = {NEVER, NEVER, NEVER};
    /** When each talisman was last mended. */
    private final float[] mendedAt = {NEVER, NEVER, NEVER};
    /** Where the seals hang on the figure, read off the model as it hangs. */
    private final float[][] sealAt = new float[3][2];
    /** Where the two ropes end, following the figure's wrists. */
    private final float[][] ropeTo = {{220f, 268f}, {650f, 268f}};
    /**
     * Time at which each rope was let go. It is set once per rope, and from then on the rope
     * swings instead of following a wrist.
     */
    private final float[] ropeLoose = {NEVER, NEVER};
    /**
     * Last time the panel was jolted: a tear or the start of the ritual. Being NEVER, the time
     * since it is huge and the shake works out to zero.
     */
    private float shakeAt = NEVER;
    /**
     * Tick at which the ritual began. Once it is set, tearing, mending, tab clicks and the begin
     * button all stop answering, and tick counts down to closing.
     */
    private float beginAt = NEVER;
    /**
     * The wheel angle after and before the latest tick. drawPanel interpolates between them by the
     * tick fraction, so the spin looks smooth between ticks.
     */
    private float wheelTurn, wheelTurnBefore;

    // Geometry for the current frame.
    private float scale = 1f;
    /** Window pixels per canvas unit, for text that has to read at any size. */
    private float unit = 1f;
    /**
     * Window-space offset of the canvas's top-left corner. It is recomputed each frame, and
     * mouseClicked reuses the last frame's values.
     */
    private float left, top;
    /**
     * Mouse position in canvas units for this frame, used by the hover checks in the draw methods.
     */
    private float mouseX, mouseY;
    /**
     * Tooltip text, cleared at the start of each frame. Whichever draw method sees a hover sets
     * it, and render draws it last so it sits above everything.
     */
    private Component tip;

    /**
     * The talisman positions start at their rest points, so hit tests work before the figure has
     * reported any model point.
     */
    public SummonScreen(SummonInfo info) {
        super(Component.translatable("entity.hyper_n_hieis_shenanigans.mahoraga"));
        this.info = info;
        this.scroll = new ItemStack(item("hyper_n_hieis_shenanigans:ten_shadows_scroll"));
        this.wheel = new ItemStack(item("hyper_n_hieis_shenanigans:mahoraga_wheel"));
        for (int i = 0; i < 3; i++) {
            sealAt[i][0] = SEAL_REST[i][0];
            sealAt[i][1] = SEAL_REST[i][1];
        }
    }

    /**
     * A malformed id makes tryParse return null, which becomes air, an empty stack. Callers skip
     * or hide any empty stack.
     */
    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null
                ? Items.AIR
                : BuiltInRegistries.ITEM.get(key);
    }

    /**
     * Returning false keeps the game running behind the menu instead of pausing it.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Each tick advances the counter, then the figure, then the wheel, and finally either the
     * ritual countdown or the figure's hanging move.
     */
    @Override
    public void tick() {
        // ticks is still zero only on the very first call, so the opening sound plays once.
        if (ticks == 0) {
            play(ModSounds.RITUAL_OPEN.get(), 1f);
        }
        ticks++;
        // Stamped after the increment, so render's interpolation restarts from the new tick.
        tickedAt = Util.getMillis();
        sealed.tick();

        // The wheel turns faster as more talismans are torn away.
        wheelTurnBefore = wheelTurn;
        // Spin added per tick, indexed by torn (0 to 3). With two talismans torn the wheel gains
        // 0.7 per tick, or 14 per second.
        wheelTurn += new float[] {0.05f, 0.3f, 0.7f, 1.6f}[torn];

        // Once the ritual is running the figure breaks free, and the screen
        // closes when the ritual is over.
        if (beginAt != NEVER) {
            // Ticks since the ritual began.
            float clock = ticks - beginAt;
            // From ten ticks in, the breaking move is requested on every tick instead of a hanging
            // move.
            if (clock >= 10) {
                sealed.play(MahoragaMove.SEALED_BREAK);
            }
            // The difficulty is read before onClose. begin requires torn > 0, and tear refuses
            // changes after begin, so torn stays between 1 and 3 here. begun is only called for a
            // non-null result.
            if (clock >= BEGIN_TICKS) {
                Difficulty begun = Difficulty.bySeals(torn);
                onClose();
                if (begun != null) {
                    begun(begun);
                }
            }
        } else {
            // Before the ritual, the move depends on how many talismans are torn: from SEALED with
            // none to SEALED_THRASH with three.
            sealed.play(HANGING[torn]);
        }
    }

    /**
     * Called after the screen has closed at the end of the ritual, with the
     * chosen difficulty. Does nothing here; subclasses may override it.
     */
    protected void begun(Difficulty difficulty) {
    }

    /** Changes the open page. */
    public void showTab(int index) {
        // Reselecting the open tab or passing an out-of-range index does nothing. A real change
        // restamps tabAt, which restarts the underline stroke and the body fade.
        if (index != tab && index >= 0 && index < TABS.length) {
            tab = index;
            tabAt = ticks;
            click(1.2f);
        }
    }

    /**
     * Sets how many talismans are torn. Tearing more starts the tears one after
     * another; tearing fewer mends the extra ones.
     */
    public void tear(int target) {
        // Keys and clicks can ask for any count. Clamping keeps torn a valid index into the
        // four-entry tables (wheel speed, colours, HANGING).
        target = Mth.clamp(target, 0, 3);
        // No change means no sound and no shake. After begin, the count is frozen.
        if (target == torn || beginAt != NEVER) {
            return;
        }
        // Tearing adds talismans in order. Mending takes them off the far end.
        for (int i = torn; i < target; i++) {
            // Newly torn talismans start four ticks apart. Going from 0 to 3 at tick 100 gives
            // tornAt values of 100, 104 and 108. Clearing mendedAt stops a half-finished mend
            // burst from showing.
            tornAt[i] = ticks + (i - torn) * 4f;
            mendedAt[i] = NEVER;
        }
        for (int i = target; i < torn; i++) {
            // Mended talismans are stamped now for drawSeal's grow-back burst. Going from 3 to 1
            // mends talismans 1 and 2.
            mendedAt[i] = ticks;
            tornAt[i] = NEVER;
        }
        // Only tearing shakes the panel; mending leaves shakeAt as it was.
        shakeAt = target > torn ? ticks : shakeAt;
        // Pitch rises with the new count: 0.9 for zero, up to 1.14 for three.
        play(target > torn ? ModSounds.RITUAL_TEAR.get() : ModSounds.RITUAL_MEND.get(),
                0.9f + 0.08f * target);
        // Assigned last, because both loops above need the old count.
        torn = target;
    }

    /**
     * The ritual can start only if none is already running, the player has the scroll, at least
     * one talisman is torn, and this screen has not already begun.
     */
    public boolean canBegin() {
        return !info.running && info.scroll && torn > 0 && beginAt == NEVER;
    }

    /** Starts the ritual, if it can begin. */
    public void begin() {
        // begin is also called from the button and the Enter key, so this check is what actually
        // gates them.
        if (!canBegin()) {
            return;
        }
        beginAt = ticks;
        // Beginning reuses the tear shake.
        shakeAt = ticks;
        play(ModSounds.RITUAL_BEGIN.get(), 1f);
    }

    /**
     * minecraft is null until the screen is initialised, so sounds requested earlier are dropped.
     */
    private void play(SoundEvent sound, float pitch) {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, 1f));
        }
    }

    private void click(float pitch) {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
        }
    }

    /**
     * Only left clicks before the ritual are handled. The click is mapped to canvas units and
     * tested in order: close cross, tabs, talismans, begin button. The hit boxes repeat the
     * geometry in the draw methods, but with the unslid positions, so they line up once the
     * opening slide has finished.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || beginAt != NEVER) {
            return super.mouseClicked(mx, my, button);
        }
        float x = ((float) mx - left) / scale;
        float y = ((float) my - top) / scale;
        if (inside(x, y, WIDTH - 110, 34, 64, 64)) {
            onClose();
            return true;
        }
        // Tab boxes are laid out exactly as drawPage lays them out: measured names, 46 units
        // apart.
        float tabAtX = PAGE_X + 78;
        for (int i = 0; i < TABS.length; i++) {
            float width = Paint.brushWidth(tabName(i), 24f);
            if (inside(x, y, tabAtX - 10, PAGE_Y + 258, width + 20, 52)) {
                showTab(i);
                return true;
            }
            tabAtX += width + 46;
        }
        // Checked from the last drawn seal down, so the one drawn on top of a
        // pile is the one that answers the click.
        float[] panel = toPanel(x, y);
        for (int i = 2; i >= 0; i--) {
            if (onSeal(i, panel[0], panel[1])) {
                // Clicking a torn talisman mends it and every talisman after it. Clicking an
                // intact one tears up to and including it. For example, with one torn, clicking
                // talisman 2 gives tear(3) and clicking talisman 0 gives tear(0).
                tear(i < torn ? i : i + 1);
                return true;
            }
        }
        // The button box is tested in untilted canvas coordinates, matching drawChoice, which is
        // drawn outside the panel's rotation.
        if (inside(x, y, PANEL_X + PANEL_W / 2f - 180, PANEL_Y + 868, 360, 76)) {
            begin();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Once the ritual runs, keys fall through to the default handling, so closing keys still
        // work.
        if (beginAt != NEVER) {
            return super.keyPressed(key, scan, mods);
        }
        // The GLFW digit codes are consecutive, so subtracting the code for 0 gives the requested
        // count directly.
        if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_0 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_3) {
            tear(key - org.lwjgl.glfw.GLFW.GLFW_KEY_0);
            return true;
        }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB) {
            // Tab cycles through the pages and wraps from the last back to the first.
            showTab((tab + 1) % TABS.length);
            return true;
        }
        // Enter begins the ritual, like the button.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            begin();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void render(GuiGraphics graphics, int screenX, int screenY, float partial) {
        // Ticks arrive 20 times a second; everything moves smoothly between them.
        float fraction = Mth.clamp((Util.getMillis() - tickedAt) / 50f, 0f, 1f);
        time = ticks + fraction;

        // The largest uniform scale that fits the canvas, with the rest split evenly as margins. A
        // 960 by 600 GUI area gives a scale of 0.5, left 0 and top 30.
        scale = Math.min(width / WIDTH, height / HEIGHT);
        left = (width - WIDTH * scale) / 2f;
        top = (height - HEIGHT * scale) / 2f;
        // Canvas scale times the GUI scale, passed to text drawing so it can size text in real
        // pixels.
        unit = scale * (float) minecraft.getWindow().getGuiScale();
        mouseX = (screenX - left) / scale;
        mouseY = (screenY - top) / scale;
        tip = null;

        // Cubic ease-out over nine ticks. At time 4.5, t is 0.5 and open is 1 − 0.125 = 0.875.
        float open = 1f - (float) Math.pow(1f - Mth.clamp(time / 9f, 0f, 1f), 3);
        // The rest of the world dims behind the page.
        Paint.fill(graphics, 0, 0, width, height, 0x05060A, 0.84f * Mth.clamp(time / 6f, 0f, 1f));

        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(left, top, 0);
        pose.scale(scale, scale, 1);
        drawPage(graphics, open);
        drawPanel(graphics, open, fraction);
        // Lifts everything after the panel to a higher depth, so the choice, the close cross and
        // the tooltip sit above the figure.
        pose.translate(0, 0, 600);
        drawChoice(graphics, open);
        boolean closable = inside(mouseX, mouseY, WIDTH - 110, 34, 64, 64);
        Paint.turned(graphics, "cross", WIDTH - 78, 66,
                closable ? 1.25f : 1.05f, 0f, closable ? Paint.PALE : 0xA09A8C, open);
        // Tooltips stop showing once the ritual has started.
        if (tip != null && beginAt == NEVER) {
            drawTip(graphics);
        }

        // Once the ritual begins the whole screen fades to white, or to the
        // dark backdrop when flashes are hidden.
        if (beginAt != NEVER) {
            int flash = Comfort.flashesHidden() ? 0x05060A : 0xFFFFFF;
            // The rectangle is given in canvas units but covers the whole window, margins
            // included. Its opacity eases from 0 at 44 ticks after begin to full at 55, three
            // ticks before the screen closes.
            Paint.fill(graphics, -left / scale, -top / scale, width / scale, height / scale, flash,
                    smooth(time - beginAt, BEGIN_TICKS - 14, BEGIN_TICKS - 3));
        }
        pose.popPose();
        graphics.flush();
    }

    // --- The page ---

    private void drawPage(GuiGraphics graphics, float open) {
        // Slides in from 90 units left as open reaches 1.
        float ox = PAGE_X - (1f - open) * 90;
        float oy = PAGE_Y;
        Paint.picture(graphics, Paint.PAGE, ox, oy, PAGE_W, PAGE_H, open);

        Paint.brush(graphics, I18n.get("boss.hyper_n_hieis_shenanigans.mahoraga.caption").toUpperCase(Locale.ROOT),
                ox + 78, oy + 50, 20, Paint.RED, open, Mth.clamp((time - 3) / 10f, 0f, 1f));
        Paint.part(graphics, "title", ox + 62, oy + 72, 1f, 1f, 0f,
                Mth.clamp((time - 5) / 11f, 0f, 1f), 0xFFFFFF, open);
        Paint.brush(graphics, I18n.get("boss.hyper_n_hieis_shenanigans.mahoraga.epithet").toUpperCase(Locale.ROOT),
                ox + 80, oy + 222, 14.5f, Paint.INK, open * 0.74f, Mth.clamp((time - 9) / 12f, 0f, 1f));

        // Tabs, then the page beneath them.
        float tabX = ox + 78;
        // Same spacing as the hit test in mouseClicked; change both together.
        for (int i = 0; i < TABS.length; i++) {
            String name = tabName(i);
            float width = Paint.brushWidth(name, 24f);
            boolean hovered = inside(mouseX, mouseY, tabX - 10, oy + 258, width + 20, 52);
            Paint.brush(graphics, name, tabX, oy + 270, 24f,
                    i == tab ? Paint.INK : hovered ? 0x3A302A : 0x7A6C5C, open, 1f);
            if (i == tab) {
                // The stroke draws in when the tab opens.
                Paint.part(graphics, "underline", tabX - 8, oy + 300, (width + 16) / 240f, 1f, 0f,
                        Mth.clamp((time - tabAt) / 5f, 0f, 1f), Paint.RED, open);
            } else if (hovered) {
                // A hovered tab that is not selected gets a faint, fully drawn stroke.
                Paint.part(graphics, "underline", tabX - 8, oy + 300, (width + 16) / 240f, 1f, 0f, 1f, Paint.INK, open * 0.35f);
            }
            tabX += width + 46;
        }

        // The page body fades in over four ticks after each tab change, on top of the screen's own
        // open fade.
        float body = open * Mth.clamp((time - tabAt) / 4f, 0f, 1f);
        switch (tab) {
            case 0 -> drawVows(graphics, ox + 78, oy + 338, body);
            case 1 -> drawTechniques(graphics, ox + 78, oy + 334, body);
            // Index 2, and any other index, shows the spoils.
            default -> drawSpoils(graphics, ox + 78, oy + 338, body);
        }
        drawStamps(graphics, ox + 78, oy + 858, open);
    }

    private void drawVows(GuiGraphics graphics, float x, float y, float open) {
        // Six vows from numbered keys. Each paragraph returns its height, and y moves down by that
        // height plus a gap of 10.
        for (int i = 1; i <= 6; i++) {
            Paint.turned(graphics, "bullet", x + 9, y + 13, 0.72f, 0f, Paint.RED, open);
            y += Paint.paragraph(graphics, Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.vow." + i),
                    x + 32, y, 690, unit, Paint.INK, open) + 10;
        }
    }

    private void drawTechniques(GuiGraphics graphics, float x, float y, float open) {
        Technique[] all = Technique.values();
        // Techniques fill two columns, the left one taking the odd extra. With seven, half is 4:
        // indices 0–3 go on the left and 4–6 in a column 366 units to the right, rows 47 units
        // apart.
        int half = (all.length + 1) / 2;
        for (int i = 0; i < all.length; i++) {
            float cx = x + (i / half) * 366;
            float cy = y + (i % half) * 47;
            String name = I18n.get(all[i].nameKey()).toUpperCase(Locale.ROOT);
            float width = Paint.brushWidth(name, 17f);
            boolean hovered = inside(mouseX, mouseY, cx - 6, cy, 350, 44);
            if (info.seen(all[i])) {
                Paint.brush(graphics, name, cx, cy + 12, 17f, hovered ? Paint.RED : Paint.INK, open, 1f);
                if (hovered) {
                    tip = Component.translatable(all[i].aboutKey());
                }
            } else {
                // Not yet seen: a blot of about the same length hides the name.
                float stretch = Mth.clamp((width + 26) / 210f, 0.55f, 1.6f);
                // The blot variant is fixed by position, not chosen at random, so it stays the
                // same every frame. Index 0 uses blot_3 and index 1 uses blot_2.
                Paint.part(graphics, "blot_" + ((i * 7 + 3) % 4), cx - 8, cy + 1, stretch, 0.92f, 0f, 1f,
                        Paint.INK, open * (hovered ? 1f : 0.92f));
                if (hovered) {
                    tip = Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.unseen");
                }
            }
        }
    }

    private void drawSpoils(GuiGraphics graphics, float x, float y, float open) {
        // With nothing torn there is no tier, so only a note is shown.
        if (torn == 0) {
            Paint.paragraph(graphics, Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.spoils.sealed"),
                    x, y, 720, unit, Paint.INK, open * 0.75f);
            return;
        }
        Difficulty tier = Difficulty.bySeals(torn);
        Paint.brush(graphics, I18n.get(tier.nameKey()).toUpperCase(Locale.ROOT), x, y, 22, Paint.RED, open, 1f);
        y += 44;
        y += Paint.paragraph(graphics, Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.spoils.pouch"),
                x, y, 720, unit, Paint.INK, open) + 16;

        float small = Paint.typeScale(unit);
        // One pouch per torn count, found at index torn − 1.
        for (SummonInfo.Reward reward : info.pouch.get(torn - 1)) {
            ItemStack stack = new ItemStack(item(reward.item()));
            // Rewards whose item id does not resolve are skipped, leaving no gap.
            if (stack.isEmpty()) {
                continue;
            }
            icon(graphics, stack, x + 6, y, 52, open);
            // Shows a single number when least equals most; otherwise a range such as "2 - 5".
            String count = reward.least() == reward.most()
                    ? Integer.toString(reward.least())
                    : reward.least() + " - " + reward.most();
            Paint.type(graphics, Component.literal(count + " x ").append(stack.getHoverName()),
                    x + 76, y + 26 - 4 * small, unit, Paint.INK, open);
            y += 60;
        }
        y += 8;
        Paint.part(graphics, "rule", x, y, 1f, 1f, 0f, 1f, Paint.INK, open * 0.5f);
        y += 22;
        if (!wheel.isEmpty()) {
            icon(graphics, wheel, x + 6, y, 52, open);
        }
        Paint.paragraph(graphics,
                Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.spoils.wheel", info.wheelChance[torn - 1]),
                x + 76, y + 26 - 4 * small, 640, unit, Paint.RED, open);
        // The second chance line appears only when its chance is positive. Its icon is left out if
        // that item is not present.
        if (info.slashChance[torn - 1] > 0) {
            y += 74;
            ItemStack paper = new ItemStack(item("irons_spellbooks:scroll"));
            if (!paper.isEmpty()) {
                icon(graphics, paper, x + 6, y, 52, open);
            }
            Paint.paragraph(graphics,
                    Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.spoils.slash", info.slashChance[torn - 1]),
                    x + 76, y + 26 - 4 * small, 640, unit, Paint.RED, open);
        }
    }

    /**
     * One stamp per difficulty, 232 units apart. clears is indexed in the same order as
     * Difficulty.values().
     */
    private void drawStamps(GuiGraphics graphics, float x, float y, float open) {
        Difficulty[] tiers = Difficulty.values();
        for (int i = 0; i < tiers.length; i++) {
            float sx = x + i * 232;
            int clears = info.clears[i];
            boolean hovered = inside(mouseX, mouseY, sx, y - 4, 210, 76);
            if (clears <= 0) {
                Paint.sprite(graphics, "stamp_empty", sx, y, 0.72f, 0xFFFFFF, open);
            } else {
                // Each stamp sits at its own slight angle.
                Paint.turned(graphics, "stamp_" + (i + 1), sx + 35, y + 35, 0.74f, -6 + i * 5, 0xFFFFFF, open * 0.95f);
                // Up to ten clears are shown as tally groups of five. Seven clears draw tally_5,
                // then tally_2. Above ten, a count such as "x12" is shown instead.
                if (clears <= 10) {
                    for (int tally = 0; tally * 5 < clears; tally++) {
                        Paint.sprite(graphics, "tally_" + Math.min(5, clears - tally * 5),
                                sx + 78 + tally * 44, y + 16, 0.82f, 0xFFFFFF, open * 0.9f);
                    }
                } else {
                    Paint.brush(graphics, "x" + clears, sx + 80, y + 22, 26f, Paint.INK, open, 1f);
                }
            }
            if (hovered) {
                Component name = Component.translatable(tiers[i].nameKey());
                // The stamp tooltip names the tier and, if it has been cleared, how many times.
                tip = clears > 0
                        ? Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.stamp", name, clears)
                        : Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.stamp.none", name);
            }
        }
    }

    // --- The panel and its figure ---

    private void drawPanel(GuiGraphics graphics, float open, float fraction) {
        var pose = graphics.pose();

        // Tearing a talisman or beginning the ritual shakes the panel briefly.
        float sincePull = Math.max(0f, 1f - (time - shakeAt) / 9f);
        float shake = sincePull * sincePull * 9f;
        float trembleX = Mth.sin(time * 2.9f) * shake;
        float trembleY = Mth.cos(time * 3.7f) * shake * 0.7f;
        pose.pushPose();
        // The panel rotates about its centre: move there, turn, then move back by half its size.
        // toPanel undoes exactly this, minus the shake and slide.
        pose.translate(PANEL_X + PANEL_W / 2f + (1f - open) * 90 + trembleX,
                PANEL_Y + PANEL_H / 2f + trembleY, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(PANEL_TURN));
        pose.translate(-PANEL_W / 2f, -PANEL_H / 2f, 0);

        // The panel, then the glow and the wheel behind the figure.
        float strain = heat();
        Paint.picture(graphics, Paint.PANEL, 0, 0, PANEL_W, PANEL_H, open);
        Paint.turned(graphics, "glow", HANG_X, 440f, 3.9f, 0f,
                0xFF3A22, open * 0.36f * strain);
        // The wheel angle is interpolated between ticks with the same fraction used for time.
        float wheelSpin = Mth.lerp(fraction, wheelTurnBefore, wheelTurn);
        Paint.turned(graphics, "wheel", HANG_X, 392f,
                1.32f + 0.05f * Mth.sin(time * 0.05f), wheelSpin,
                mix(Paint.PALE, 0xFF5A3C, strain * strain),
                open * (0.10f + 0.20f * strain));

        // The two ropes follow the figure's wrists until the ritual sets each
        // one loose; a loose rope swings about its anchor and settles.
        for (int rope = 0; rope < 2; rope++) {
            // Rope 0 ends at the right wrist and rope 1 at the left.
            Vector3f hand = sealed.point(rope == 0 ? "right_wrist_point" : "left_wrist_point");
            // Without a wrist point the rope keeps its last end.
            boolean slack = beginAt != NEVER && time - beginAt >= ROPE_HOLDS[rope];
            if (slack && ropeLoose[rope] == NEVER) {
                ropeLoose[rope] = time;
            } else if (!slack && hand != null) {
                ropeTo[rope][0] = hand.x;
                ropeTo[rope][1] = hand.y;
            }
            rope(graphics, rope, open);
        }

        graphics.flush();
        // The figure is not drawn until the screen is more than half open.
        if (open > 0.5f) {
            sealed.render(graphics, HANG_X, HANG_Y, HANG_SIZE, fraction);
        }

        // Depth is raised again so the talismans draw over the figure.
        pose.translate(0, 0, 600);
        for (int i = 0; i < 3; i++) {
            // Talisman anchors follow the model points every frame. If a point is missing, the
            // previous anchor, at first the rest point, is kept. onSeal uses these stored anchors,
            // so clicks test against the last drawn frame.
            Vector3f at = sealed.point(SEAL_ON[i]);
            if (at != null) {
                sealAt[i][0] = at.x;
                sealAt[i][1] = at.y;
            }
            drawSeal(graphics, i, open);
        }
        pose.popPose();
    }

    private void rope(GuiGraphics graphics, int rope, float open) {
        // The anchor is fixed at the top of the panel; the other end is the wrist or the last
        // remembered wrist position.
        float ax = ROPE_FROM[rope][0], ay = ROPE_FROM[rope][1];
        float wx = ropeTo[rope][0], wy = ropeTo[rope][1];

        // A loose rope swings about its anchor, the swing dying down over time.
        if (ropeLoose[rope] != NEVER) {
            float span = Mth.sqrt((wx - ax) * (wx - ax) + (wy - ay) * (wy - ay));
            float since = time - ropeLoose[rope];
            // atan2(dx, dy) is the rope's angle from straight down. Scaling it by a decaying
            // cosine makes the rope swing back and forth past vertical. At since = 0 the angle is
            // unchanged; as since grows it heads to 0, leaving the rope hanging straight down at
            // its full length.
            float angle = (float) (Math.atan2(wx - ax, wy - ay) * Math.exp(-0.05 * since) * Math.cos(0.22 * since));
            wx = ax + Mth.sin(angle) * span;
            wy = ay + Mth.cos(angle) * span;
        }
        // Fourteen points along the rope. sin(tπ) is zero at both ends, so the sway and the 5-unit
        // sag only bend the middle.
        int segments = 14;
        float[] xs = new float[segments];
        float[] ys = new float[segments];
        // Sway amplitude grows from 0.6 with no heat to 3.0 at full heat.
        float swayAmplitude = 0.6f + 2.4f * heat();
        for (int i = 0; i < segments; i++) {
            float t = (float) i / (segments - 1);
            float sway = Mth.sin(t * Mth.PI) * Mth.sin(time * (0.21f + 0.4f * heat()) + rope * 2.1f + t * 3f) * swayAmplitude;
            xs[i] = Mth.lerp(t, ax, wx) + sway;
            ys[i] = Mth.lerp(t, ay, wy) + Mth.sin(t * Mth.PI) * 5f;
        }
        Paint.ribbon(graphics, Paint.ROPE, xs, ys, 20f, 50f, 0xFFFFFF, open);

        // A paper shide hangs from each rope.
        float flutter = Mth.sin(time * 0.07f + rope) * (4f + 10f * heat());
        // The shide hangs from point 5 of 13, about two-fifths of the way down the rope.
        Paint.turned(graphics, "shide", xs[5] + (rope == 0 ? -4 : 4), ys[5] + 40, 0.8f, flutter, 0xFFFFFF, open);
    }

    /**
     * What is drawn depends on sinceTorn. Below 0 the talisman is intact or growing back. From 0
     * up to TEAR_TICKS the tear plays. From TEAR_TICKS on it is gone, apart from a hover ghost.
     */
    private void drawSeal(GuiGraphics graphics, int seal, float open) {
        float[] sits = SEAL_SITS[seal];
        float x = sealAt[seal][0] + sits[0];
        float y = sealAt[seal][1] - sits[1];
        float size = sits[3];
        boolean hovered = beginAt == NEVER && overSeal(seal);
        // Each talisman sways a little, more as the heat rises.
        float sway = sits[2] + Mth.sin(time * 0.06f + seal * 1.9f) * (1.5f + 3f * heat());

        var pose = graphics.pose();
        // −1 for an untorn talisman makes the intact branch run. A staggered future tear also
        // gives a negative value until its turn comes.
        float sinceTorn = tornAt[seal] == NEVER ? -1 : time - tornAt[seal];
        // Once the ritual begins, the untouched talismans burn one after another.
        if (beginAt != NEVER && seal >= torn) {
            sinceTorn = time - beginAt - 5 - seal * 2;
        }

        // An intact talisman; a freshly mended one grows back in with a burst.
        if (sinceTorn < 0) {
            // Grows from 0 to 1 over seven ticks after a mend. An unmended talisman has mendedAt
            // NEVER, so it is always 1.
            float healed = Mth.clamp((time - mendedAt[seal]) / 7f, 0f, 1f);
            // While nothing is torn, the talismans pulse gently.
            float idle = torn == 0
                    ? 0.025f * Mth.sin(time * 0.16f - seal * 0.9f)
                    : 0f;
            // A freshly mended talisman starts 20% larger and shrinks to size; hovering enlarges
            // it by 8%.
            float scale = (hovered ? 1.08f : 1f + idle) + (1f - healed) * 0.2f;
            pose.pushPose();
            pose.translate(x, y, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(sway + (hovered ? Mth.sin(time * 1.3f) * 1.6f : 0f)));
            // The sprite is shifted left by half of 84 × size, so the model point marks its top
            // centre, matching onSeal's box.
            Paint.sprite(graphics, "talisman", -42 * size * scale, 0, size * scale, 0xFFFFFF, open * healed);
            pose.popPose();
            if (healed < 1f) {
                Paint.turned(graphics, "burst", x, y + 100 * size, 0.5f + healed * 0.5f, time * 3,
                        Paint.PALE, (1f - healed) * 0.7f);
            }
            return;
        }
        if (sinceTorn >= TEAR_TICKS) {
            // Burnt away: a faint ghost shows under the cursor.
            if (hovered && seal < torn) {
                Paint.sprite(graphics, "talisman", x - 42 * size, y, size, 0xFFFFFF, open * 0.22f);
            }
            return;
        }

        // The tear: the top half chars in place, the bottom half falls away.
        float progress = sinceTorn / TEAR_TICKS;
        // The top half chars and fades between 4 and 15 ticks into the tear.
        float burnt = smooth(sinceTorn, 4, TEAR_TICKS - 3);

        // The top half darkens and fades.
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(sway));
        Paint.sprite(graphics, "talisman_top", -42 * size, 0, size,
                mix(0xFFFFFF, 0x3A2A22, burnt), open * (1f - burnt));
        pose.popPose();

        // The bottom half falls and spins away.
        float fall = sinceTorn * sinceTorn * 0.55f;
        pose.pushPose();
        // Talisman 1 drifts and spins one way; the others go the opposite way.
        pose.translate(x + sinceTorn * (seal == 1 ? -2.6f : 2.2f), y + fall, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(sinceTorn * (seal == 1 ? -7 : 6)));
        Paint.sprite(graphics, "talisman_bottom", -42 * size, 0, size,
                mix(0xFFFFFF, 0x4A2A1C, smooth(sinceTorn, 7, TEAR_TICKS)),
                open * (1f - smooth(sinceTorn, 7, TEAR_TICKS)));
        pose.popPose();

        // Where the paper tore, a stain spreads and a burst flares.
        float mx = x;
        float my = y + 92 * size;
        Paint.turned(graphics, "splat_" + seal, mx, my, 0.8f + progress * 0.5f, seal * 70,
                0x0A090C, open * (1f - progress) * 0.85f);
        // The burst fades over the first six ticks.
        float burst = Math.max(0f, 1f - sinceTorn / 6f);
        Paint.turned(graphics, "burst", mx, my, 0.5f + progress * 1.1f, sinceTorn * 5,
                0xFFE2B0, open * burst);

        // The tear catches fire shortly after.
        if (sinceTorn > 1.5f) {
            // Cycles through six flame frames at 0.9 frames per tick. The second flame is offset
            // by three frames so the two differ.
            int flick = (int) (time * 0.9f) % 6;
            // The flame fades in, then dies out as the paper is gone.
            float burn = (1f - smooth(sinceTorn, 10f, TEAR_TICKS)) * Mth.clamp((sinceTorn - 1.5f) / 3f, 0f, 1f);
            Paint.sprite(graphics, "flame_" + flick, mx - 30, my - 92, 0.85f, 0xFFFFFF, open * burn);
            Paint.sprite(graphics, "flame_" + ((flick + 3) % 6),
                    x + sinceTorn * (seal == 1 ? -2.6f : 2.2f) - 22, y + fall + 50 * size, 0.6f, 0xFFFFFF,
                    open * burn * 0.9f);
        }
        // Embers, drifting up out of the tear.
        for (int i = 0; i < 9; i++) {
            // A fixed hash of the talisman and ember index gives each ember a steady spread and
            // rise speed without stored state, so embers keep their paths from frame to frame.
            float seed = seal * 31.7f + i * 12.9898f;
            float dx = (Mth.frac(Mth.sin(seed) * 43758.547f) - 0.5f) * 2f;
            float rise = 0.5f + Mth.frac(Mth.sin(seed * 1.7f) * 24634.63f);
            float life = Mth.clamp(sinceTorn / (10f + 8f * rise), 0f, 1f);
            Paint.turned(graphics, "ember_" + (i % 4), mx + dx * (16 + sinceTorn * 3.2f),
                    my - sinceTorn * 4.4f * rise + life * life * 30, 1.3f - life * 0.6f, 0f,
                    0xFFFFFF, open * (1f - life));
        }
    }

    // --- Choice, difficulty and the ritual button ---

    private void drawChoice(GuiGraphics graphics, float open) {
        float ox = PANEL_X + (1f - open) * 90;
        float oy = PANEL_Y;
        Difficulty tier = Difficulty.bySeals(torn);
        // A null tier, the result when nothing is torn here, shows the sealed label.
        String name = I18n.get(tier == null ? "boss.hyper_n_hieis_shenanigans.mahoraga.difficulty.sealed" : tier.nameKey()).toUpperCase(Locale.ROOT);
        // Word colour by torn count, grey for none.
        int[] colour = {0x8E887A, Paint.PALE, Paint.GOLD, 0xFF5A3C};
        int hue = colour[torn];

        // The word pops in when the choice changes, and settles.
        float landed = torn == 0 ? 20 : time - tornAt[torn - 1];
        // landed counts ticks since the latest tear. With nothing torn it is fixed at 20, fully
        // settled. Three ticks in, settle is 0.5 and the word is 9% larger and raised 1.8 units.
        float settle = Math.max(0f, 1f - landed / 6f);
        float grow = 1f + 0.18f * settle;
        float wordY = oy + 730 - (grow - 1f) * 20;
        float width = Paint.brushCentered(graphics, name, ox + PANEL_W / 2f, wordY,
                40f * grow, hue, open, Mth.clamp(landed / 5f, 0f, 1f) + (torn == 0 ? 1f : 0f));
        Paint.part(graphics, "underline", ox + PANEL_W / 2f - width / 2f - 14, oy + 776, (width + 28) / 240f, 1.1f,
                0f, Mth.clamp(landed / 6f, 0f, 1f), torn == 0 ? 0x5A564E : Paint.RED, open);
        centered(graphics, Component.translatable(tier == null
                ? "boss.hyper_n_hieis_shenanigans.mahoraga.hint.sealed" : tier.hintKey()),
                ox + PANEL_W / 2f, oy + 798, 640, Paint.PALE, open * 0.86f);

        // The scroll slot and the begin button. It only answers once a seal is torn.
        float slotX = ox + PANEL_W / 2f - 276;
        float slotY = oy + 868;
        Paint.sprite(graphics, "slot", slotX, slotY, 1f, 0xC8C0AC, open);
        // Ticks since the ritual began, or 0 before it. The scroll icon disappears at 12 and the
        // flame tuft fades out from 12 to 22.
        float sinceBegin = beginAt == NEVER ? 0f : time - beginAt;
        if (!scroll.isEmpty() && sinceBegin < 12) {
            icon(graphics, scroll, slotX + 6, slotY + 6, 64, open);
            // A dimmed slot and a cross show that the player lacks the scroll.
            if (!info.scroll) {
                Paint.fill(graphics, slotX + 8, slotY + 8, 60, 60, 0x101014, open * 0.62f);
                Paint.turned(graphics, "cross", slotX + 38, slotY + 38, 0.9f, 0f, Paint.RED, open);
            }
        }
        if (beginAt != NEVER && sinceBegin < 22) {
            // A tuft of fire where the scroll vanished, already burning out.
            Paint.sprite(graphics, "flame_" + ((int) (time * 0.9f) % 6), slotX - 2, slotY - 44, 1.1f,
                    0xFFFFFF, open * (1f - smooth(sinceBegin, 12, 22)));
        }

        boolean ready = canBegin();
        // The button stays lit during the ritual even though canBegin is then false; hover only
        // counts while it can actually begin.
        boolean lit = ready || beginAt != NEVER;
        boolean hover = ready && inside(mouseX, mouseY, ox + PANEL_W / 2f - 180, oy + 868, 360, 76);
        // On begin the button dips 4 units and rises back over eight ticks.
        float kick = beginAt == NEVER ? 0f : Math.max(0f, 1f - (time - beginAt) / 8f);
        Paint.sprite(graphics, "swash", ox + PANEL_W / 2f - 180, oy + 868 + kick * 4, 0.79f,
                lit ? (hover ? 0xD03A2C : Paint.RED) : 0x3E3A36, open * (lit ? 1f : 0.9f));
        // The label reports the first reason, in order: ritual already running, missing scroll,
        // nothing torn. Otherwise it offers to begin.
        String label = I18n.get(info.running
                ? "boss.hyper_n_hieis_shenanigans.mahoraga.under_way"
                : !info.scroll
                ? "boss.hyper_n_hieis_shenanigans.mahoraga.needs_scroll"
                : torn == 0 && beginAt == NEVER
                ? "boss.hyper_n_hieis_shenanigans.mahoraga.needs_seal"
                : "boss.hyper_n_hieis_shenanigans.mahoraga.begin").toUpperCase(Locale.ROOT);
        // Long labels shrink to fit the button instead of running past it.
        float type = Math.min(hover ? 24f : 22.5f, 318f / Math.max(1f, Paint.brushWidth(label, 1f)));
        Paint.brushCentered(graphics, label, ox + PANEL_W / 2f, oy + 906 - type / 2f + kick * 4, type,
                lit ? Paint.PALE : 0x9A9486, open, 1);

        if (info.bound.isEmpty()) {
            return;
        }
        // The players bound to the ritual, listed on the panel.
        float columnX = PANEL_X + 54 + (1f - open) * 90;
        float columnY = oy + 336;
        float small = Paint.typeScale(unit);
        Paint.brush(graphics, I18n.get("boss.hyper_n_hieis_shenanigans.mahoraga.bound").toUpperCase(Locale.ROOT),
                columnX, columnY, 16, Paint.PALE, open * 0.75f, 1);
        Paint.part(graphics, "underline", columnX - 4, columnY + 20, 0.42f, 0.7f, 0f, 1f, Paint.RED, open * 0.9f);
        columnY += 38;
        // At most six names are listed, then a line giving how many more there are.
        int listed = Math.min(info.bound.size(), 6);
        for (int i = 0; i < listed; i++) {
            Paint.type(graphics, Component.literal(info.bound.get(i)), columnX, columnY, unit, Paint.PALE, open * 0.86f);
            columnY += 10.5f * small;
        }
        if (info.bound.size() > listed) {
            Paint.type(graphics, Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.bound.more", info.bound.size() - listed),
                    columnX, columnY, unit, Paint.PALE, open * 0.6f);
            columnY += 10.5f * small;
        }
        // The per-player figure only shows when more than one player is bound and a tier is
        // chosen.
        if (torn > 0 && info.bound.size() > 1) {
            Paint.type(graphics, Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.bound.each", info.perPlayer[torn - 1]),
                    columnX, columnY + 6, unit, 0xFF8A6A, open * 0.9f);
        }
    }

    // --- Small helpers ---

    private void centered(GuiGraphics graphics, Component text, float cx, float baseY, float wrap, int rgb, float alpha) {
        // The wrap width in canvas units is converted to font pixels, with at least 20, before
        // splitting. Each line is then centred on cx.
        float type = Paint.typeScale(unit);
        List<FormattedCharSequence> lines = font.split(text, Math.max(20, (int) (wrap / type)));
        for (int i = 0; i < lines.size(); i++) {
            Paint.type(graphics, lines.get(i), cx - font.width(lines.get(i)) * type / 2f,
                    baseY + i * 10.5f * type, unit, rgb, alpha);
        }
    }

    private void icon(GuiGraphics graphics, ItemStack stack, float x, float y, float size, float alpha) {
        // renderItem takes no alpha, so icons simply appear once the fade passes 0.05 instead of
        // fading.
        if (alpha <= 0.05f) {
            return;
        }
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(size / 16f, size / 16f, 1f);
        graphics.renderItem(stack, 0, 0);
        pose.popPose();
        // Flushed right away so the item is drawn in order with the surrounding sprites.
        graphics.flush();
    }

    private void drawTip(GuiGraphics graphics) {
        float type = Paint.typeScale(unit);
        // Tooltips wrap at 420 canvas units.
        List<FormattedCharSequence> lines = font.split(tip, (int) (420f / type));
        float widest = 0;
        for (FormattedCharSequence line : lines) {
            widest = Math.max(widest, font.width(line) * type);
        }
        float height = lines.size() * 10.5f * type;
        // Placed below and right of the cursor, but clamped so the box stays on the canvas. Near
        // the right edge it shifts left to fit.
        float x = Mth.clamp(mouseX + 26, 10, WIDTH - widest - 46);
        float y = Mth.clamp(mouseY + 30, 10, HEIGHT - height - 40);
        var pose = graphics.pose();
        pose.pushPose();
        // Raised above the other screen content so the box covers it.
        pose.translate(0, 0, 100);
        Paint.fill(graphics, x - 4, y - 4, widest + 36, height + 28, Paint.INK, 0.90f);
        Paint.fill(graphics, x, y, widest + 28, height + 20, Paint.PALE, 1f);
        Paint.fill(graphics, x, y, 5, height + 20, Paint.RED, 1f);
        for (int i = 0; i < lines.size(); i++) {
            Paint.type(graphics, lines.get(i), x + 16, y + 11 + i * 10.5f * type, unit, Paint.INK, 1f);
        }
        pose.popPose();
    }

    /**
     * Display names of the tabs, localised and uppercased.
     */
    private String tabName(int i) {
        return I18n.get("boss.hyper_n_hieis_shenanigans.mahoraga.tab." + TABS[i]).toUpperCase(Locale.ROOT);
    }

    /** How far the ritual has worked up, 0 to 1: torn seals, then the ritual itself. */
    private float heat() {
        float tears = 0f;
        for (int i = 0; i < 3; i++) {
            if (tornAt[i] != NEVER) {
                tears += smooth(time - tornAt[i], 0f, TEAR_TICKS);
            }
        }
        if (beginAt != NEVER) {
            return Math.min(1f, tears / 3f + smooth(time - beginAt, 0f, 14f));
        }
        return tears / 3f;
    }

    /** Whether a talisman is the topmost one under the cursor. */
    private boolean overSeal(int seal) {
        // Talismans with a higher index are drawn later, on top. If any of them covers the cursor,
        // this one is not the hovered one.
        float[] panel = toPanel(mouseX, mouseY);
        for (int i = 2; i > seal; i--) {
            if (onSeal(i, panel[0], panel[1])) {
                return false;
            }
        }
        return onSeal(seal, panel[0], panel[1]);
    }

    private boolean onSeal(int seal, float x, float y) {
        float[] sits = SEAL_SITS[seal];
        // The box from drawSeal's sprite, padded by 8 on every side. For talisman 2 at scale 0.62
        // it is about 68 wide and 146 tall.
        return inside(x, y, sealAt[seal][0] + sits[0] - 42 * sits[3] - 8,
                sealAt[seal][1] - sits[1] - 8, 84 * sits[3] + 16, 210 * sits[3] + 16);
    }

    /** Canvas coordinates into panel coordinates, undoing the panel's tilt. */
    private static float[] toPanel(float x, float y) {
        // The offset from the panel's centre is rotated by −PANEL_TURN, the inverse of the render
        // rotation, then moved to the panel's top-left origin. The canvas point at the panel's
        // centre maps to (435, 490).
        float dx = x - (PANEL_X + PANEL_W / 2f);
        float dy = y - (PANEL_Y + PANEL_H / 2f);
        float turn = (float) Math.toRadians(-PANEL_TURN);
        return new float[] {
                dx * Mth.cos(turn) - dy * Mth.sin(turn) + PANEL_W / 2f,
                dx * Mth.sin(turn) + dy * Mth.cos(turn) + PANEL_H / 2f
        };
    }

    private static boolean inside(float x, float y, float bx, float by, float w, float h) {
        // Half-open: points on the left and top edges count as inside, points on the right and
        // bottom edges do not.
        return x >= bx && y >= by && x < bx + w && y < by + h;
    }

    private static float smooth(float value, float from, float to) {
        // Smoothstep between from and to, flat at both ends. A quarter of the way gives 0.15625,
        // halfway gives 0.5.
        float t = Mth.clamp((value - from) / (to - from), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static int mix(int from, int to, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Blends each 8-bit channel separately and truncates; anything above 24 bits is dropped.
        // Mixing white with 0x3A2A22 at 0.5 gives red 156.
        int r = (int) Mth.lerp(t, from >> 16 & 0xFF, to >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, from >> 8 & 0xFF, to >> 8 & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return (r << 16) | (g << 8) | b;
    }
}
