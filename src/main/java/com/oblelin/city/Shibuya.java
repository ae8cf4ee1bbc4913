/*
 * Builds a ruined city district for a seed as one CityPlan of blocks. plan() calls build(), which
 * runs its passes in a fixed order: ground, road paint, scars, buildings, ruin, altar, then street
 * dressing. The order matters because each pass reads blocks the earlier ones wrote. All passes
 * share the plan, one Dice and the built list; tower(), crownTower() and parking() fill that list,
 * and ruin(), traffic(), interiors(), roofs() and chests() read it back. The static tests plot(),
 * road() and walk() split the square from -50 to 50 into avenues, plots, alleys and pavements, and
 * every pass chooses its cells through them. Finished plans are cached for the two most recent
 * seeds.
 */
package com.oblelin.city;

import com.oblelin.block.Prop;
import com.oblelin.block.PropBlock;
import com.oblelin.boss.Altars;
import com.oblelin.registry.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A burned modern quarter: blocks laid out around a crossing, their walls and roofs ruined, the streets littered. */
public final class Shibuya {
    // The district is a plus of broad avenues; the plots between hold the buildings.
    static final int AVENUE = 7;     // half the trunk road, road centre to road edge
    static final int CROSSING = 17;  // reach of the crossing
    /**
     * road() treats a cell as crossing when both |x| and |z| are at most CROSSING and |x| + |z| is
     * at most this, which clips the square into an octagon: (17, 10) is road and (17, 11) is not.
     */
    static final int CORNER = 27;    // edge of the crossing, measured along the diagonal
    static final int PAVEMENT = 3;
    /**
     * The rows cover 11 to 28 (NEAR to MIDDLE) and 35 to 50 (FAR to EDGE) on each axis. The strip
     * from 8 to 10, between the avenue edge and NEAR, stays pavement.
     */
    static final int NEAR = 11;      // buildings begin here
    static final int MIDDLE = 28;
    /**
     * alley() takes 30 to 33, while row() excludes everything from 29 to 34. That leaves 29 and 34
     * as walkable strips on either side of each alley, and ropes() stands its posts on exactly
     * those.
     */
    static final int ALLEY = 30;     // the service lanes between the near and far rows
    static final int FAR = 35;       // the far row begins here
    /**
     * Half-width of the whole quarter. The ground and dressing loops run over this range, and
     * outlook() reports 0 beyond it.
     */
    private static final int EDGE = 50;
    /**
     * Caps tower roofs at EDGE - SHOP = 45 and sets the clear radius around the centre that
     * litter() keeps free.
     */
    private static final int SHOP = 5;

    /**
     * Insertion-ordered, so the first key is always the seed requested least recently. Only the
     * synchronized plan() touches it.
     */
    private static final Map<Long, CityPlan> PLANS = new LinkedHashMap<>();

    // ─── Palette ───
    private static BlockState of(Block block) { return block.defaultBlockState(); }
    /**
     * Also serves as the glass of the car-park look, and traffic(), interiors() and roofs() test
     * for it to tell car parks from other buildings.
     */
    private static final BlockState AIR = of(Blocks.AIR);
    private static final BlockState ASPHALT = of(Blocks.GRAY_CONCRETE);
    private static final BlockState WORN = of(Blocks.SMOOTH_BASALT);
    private static final BlockState TAR = of(Blocks.BLACK_CONCRETE);
    private static final BlockState PAINT = of(Blocks.WHITE_CONCRETE);
    private static final BlockState PAVING = of(Blocks.SMOOTH_STONE);
    private static final BlockState KERB = of(Blocks.STONE_BRICKS);
    private static final BlockState STUDS = of(Blocks.YELLOW_CONCRETE);
    private static final BlockState STONE = of(Blocks.STONE);
    private static final BlockState SOOT = of(Blocks.COAL_BLOCK);
    /**
     * Netherrack keeps a fire burning indefinitely, so burn() lays it under each flame it places.
     */
    private static final BlockState GLOW = of(Blocks.NETHERRACK);
    private static final BlockState FIRE = of(Blocks.FIRE);

    /**
     * heap() draws from these for every pile block that does not use the building's own block.
     */
    private static final BlockState[] RUBBLE = {
            of(Blocks.COBBLESTONE), of(Blocks.ANDESITE), of(Blocks.STONE_BRICKS),
            of(Blocks.CRACKED_STONE_BRICKS), of(Blocks.TUFF), of(Blocks.LIGHT_GRAY_CONCRETE),
            of(Blocks.GRAY_CONCRETE), of(Blocks.COBBLED_DEEPSLATE), of(Blocks.STONE)
    };
    /** Colours for the band above the street floor. */
    private static final BlockState[] BANDS = {
            of(Blocks.RED_CONCRETE), of(Blocks.ORANGE_TERRACOTTA), of(Blocks.YELLOW_TERRACOTTA),
            of(Blocks.CYAN_CONCRETE), of(Blocks.MAGENTA_TERRACOTTA), of(Blocks.BLUE_TERRACOTTA),
            of(Blocks.GREEN_TERRACOTTA), of(Blocks.WHITE_CONCRETE), of(Blocks.RED_TERRACOTTA)
    };

    // ─── Facades ───
    // Facade kinds: a glass curtain, punched windows, ribbon windows round the floor, or a window grid.
    private static final int GLASS = 0, PUNCHED = 1, RIBBON = 2, GRID = 3;

    /**
     * storey is the height of one floor in blocks, and bay is the step between window lines along
     * a face. kind selects one of the four facade patterns that face() draws.
     */
    private record Look(BlockState wall, BlockState trim, BlockState glass, int kind, int storey, int bay) {}

    // Looks for the landmark towers on the inner plots.
    private static final Look[] TOWERS = {
            new Look(of(Blocks.GRAY_CONCRETE), of(Blocks.BLACK_CONCRETE), of(Blocks.GRAY_STAINED_GLASS), GLASS, 4, 3),
            new Look(of(Blocks.LIGHT_GRAY_CONCRETE), of(Blocks.GRAY_CONCRETE), of(Blocks.LIGHT_BLUE_STAINED_GLASS), GLASS, 4, 4),
            new Look(of(Blocks.WHITE_CONCRETE), of(Blocks.LIGHT_GRAY_CONCRETE), of(Blocks.BLACK_STAINED_GLASS), GLASS, 4, 2),
            new Look(of(Blocks.CYAN_TERRACOTTA), of(Blocks.GRAY_CONCRETE), of(Blocks.LIGHT_GRAY_STAINED_GLASS), RIBBON, 4, 3),
    };
    // Looks for the ordinary blocks.
    private static final Look[] BLOCKS = {
            new Look(of(Blocks.WHITE_CONCRETE), of(Blocks.LIGHT_GRAY_CONCRETE), of(Blocks.GRAY_STAINED_GLASS_PANE), PUNCHED, 4, 3),
            new Look(of(Blocks.LIGHT_GRAY_CONCRETE), of(Blocks.STONE_BRICKS), of(Blocks.GLASS_PANE), PUNCHED, 4, 4),
            new Look(of(Blocks.STONE_BRICKS), of(Blocks.POLISHED_ANDESITE), of(Blocks.BLACK_STAINED_GLASS_PANE), GRID, 4, 2),
            new Look(of(Blocks.SMOOTH_STONE), of(Blocks.POLISHED_ANDESITE), of(Blocks.LIGHT_BLUE_STAINED_GLASS_PANE), RIBBON, 4, 3),
            new Look(of(Blocks.BRICKS), of(Blocks.STONE_BRICKS), of(Blocks.GLASS_PANE), GRID, 4, 2),
            new Look(of(Blocks.GRAY_CONCRETE), of(Blocks.LIGHT_GRAY_CONCRETE), of(Blocks.GRAY_STAINED_GLASS_PANE), PUNCHED, 4, 3),
            new Look(of(Blocks.POLISHED_ANDESITE), of(Blocks.ANDESITE), of(Blocks.GLASS_PANE), GRID, 4, 2),
            new Look(of(Blocks.CYAN_TERRACOTTA), of(Blocks.LIGHT_GRAY_CONCRETE), of(Blocks.WHITE_STAINED_GLASS_PANE), RIBBON, 4, 3),
            new Look(of(Blocks.POLISHED_DIORITE), of(Blocks.LIGHT_GRAY_CONCRETE), of(Blocks.GRAY_STAINED_GLASS_PANE), RIBBON, 4, 3),
            new Look(of(Blocks.MUD_BRICKS), of(Blocks.STONE_BRICKS), of(Blocks.GLASS_PANE), PUNCHED, 4, 3),
            new Look(of(Blocks.POLISHED_DEEPSLATE), of(Blocks.DEEPSLATE_TILES), of(Blocks.LIGHT_GRAY_STAINED_GLASS_PANE), GRID, 4, 2),
    };

    /** One plot to build on: an axis-aligned rectangle, the inner ones with the corner toward the crossing cut off. */
    private record Plot(int fromX, int fromZ, int toX, int toZ, boolean inner) {
        /**
         * Inner plots also drop every cell with |x| + |z| of 30 or less. For the plot 11..28 by
         * 11..28 that removes the triangle from (11, 11) to (11, 19) and (19, 11), leaving a
         * slanted face where the sum is 31.
         */
        boolean holds(int x, int z) {
            return x >= fromX && x <= toX && z >= fromZ && z <= toZ
                    && (!inner || Math.abs(x) + Math.abs(z) > 30);
        }
        /**
         * Sign of the summed bounds: a plot on 11..28 gives 1 and one on -28..-11 gives -1. Plots
         * never straddle an axis, so the result is never 0.
         */
        int east() { return Integer.signum(fromX + toX); }   // which side of the crossing, x
        int south() { return Integer.signum(fromZ + toZ); }  // which side of the crossing, z
    }

    /** A raised building, kept for ruining and dressing later. */
    private record Built(int fromX, int fromZ, int toX, int toZ, int roof, Look look, Plot plot) {}

    private final CityPlan plan = new CityPlan();
    /**
     * Shared by every pass, so its draws come in the order build() runs those passes.
     */
    private final Dice dice;
    /**
     * Every raised shell, in order of raising. ruin() bites into them, and traffic(), interiors(),
     * roofs() and chests() work inside their rectangles.
     */
    private final List<Built> built = new ArrayList<>();
    /**
     * station() sets this to the whole plot, not to the building's smaller rectangle. forecourt()
     * does nothing while it is null.
     */
    private Plot stationPlot;                           // where the one station stands
    /**
     * For the south-east station this is the building's fromX and fromZ, for example (17, 17).
     */
    private int stationX, stationZ;                     // its corner nearest the crossing

    private Shibuya(long seed) { this.dice = new Dice(seed); }

    /** The city for this seed, cached for the two most recent seeds. */
    public static synchronized CityPlan plan(long seed) {
        // remove() both fetches a cached plan and takes it out, so the put() below re-inserts it
        // at the end of the order.
        CityPlan built = PLANS.remove(seed);
        if (built == null) built = new Shibuya(seed).build();
        // With seeds A then B cached, asking for A moves it behind B. A new seed C then grows the
        // map to three entries, and the loop drops B, now the first key.
        PLANS.put(seed, built);                        // newest last, eldest first to go
        while (PLANS.size() > 2) PLANS.remove(PLANS.keySet().iterator().next());
        return built;
    }

    // ─── Layout ───

    private static boolean alley(int distance) { return distance >= ALLEY && distance < ALLEY + 4; }

    /**
     * True on 11 to 28 and from 35 outward.
     */
    private static boolean row(int distance) {
        return (distance >= NEAR && distance <= MIDDLE) || distance >= FAR;
    }

    /** A spot a building stands on: inside one of the two rows along both axes. */
    static boolean plot(int x, int z) {
        int ax = Math.abs(x), az = Math.abs(z);
        // Both the x row and the z row must hold, so plot cells form four squares per quarter, and
        // the sum test carves off the corner nearest the crossing. (20, 12) is a plot; (12, 12) is
        // not, because 24 is at most 30.
        return ax <= EDGE && az <= EDGE && row(ax) && row(az)
                // off the diagonal around the crossing
                && ax + az > 30;
    }

    /** A spot no building may take: the trunk roads, the crossing, the alleys. */
    static boolean road(int x, int z) {
        int ax = Math.abs(x), az = Math.abs(z);
        // Anything within 7 of either axis is avenue, at any distance along it, so both avenues
        // run the full width of the quarter.
        if (ax <= AVENUE || az <= AVENUE) return true;
        if (ax <= CROSSING && az <= CROSSING && ax + az <= CORNER) return true;
        // Alley cells already fall outside row(), and the avenues and crossing sit inside the 30
        // diagonal, so no cell is ever both road and plot.
        return alley(ax) || alley(az);
    }

    /** Land a person may stand on: not a road, not anyone's plot, not beyond the quarter. */
    private static boolean walk(int x, int z) {
        // What is left over: the strips from 8 to 10 beside the avenues, the strips at 29 and 34
        // beside the alleys, and the gap between the crossing and the inner plots. For example
        // (14, 15) has a sum of 29, past the crossing's 27 but short of the plots' 31.
        return Math.abs(x) <= EDGE && Math.abs(z) <= EDGE && !road(x, z) && !plot(x, z);
    }

    // ─── Build ───

    /** Only the scorched circle and the altar, without the rest of the district. */
    public static CityPlan alone(long seed) {
        // Builds only the scorched disk and the altar on a fresh plan. None of the ground,
        // building or dressing passes run.
        Shibuya city = new Shibuya(seed);
        for (int z = -6; z <= 6; z++)
            for (int x = -6; x <= 6; x++) {
                // x² + z² at most 36 keeps a disk of radius 6: (4, 4) at 32 is in, (5, 4) at 41 is
                // out.
                if (x * x + z * z > 36) continue;
                city.plan.set(x, -1, z, city.dice.at(x, 0, z, 61) < 0.3f ? SOOT : TAR);
                // Clears four layers above the scorched ground, so the altar and candles find
                // empty cells.
                for (int y = 0; y < 4; y++) city.plan.air(x, y, z);
            }
        city.altar();
        return city.plan;
    }

    private CityPlan build() {
        // Must run first because it creates every column the later passes probe with get(x, -1,
        // z). Their null checks keep them off the rim columns it leaves out.
        ground();
        paint();
        scars();
        raise();     // grow the shells first…
        ruin();      // …then ruin them all together
        // Comes after the scars and the ruin, so its scorched ring overwrites whatever they left
        // near the centre. It comes before dress(), so props treat its cells as taken.
        altar();
        // Every prop placement tests the finished blocks for room and support, so the dressing
        // needs all shells and holes to exist first.
        dress();
        plan.join();
        return plan;
    }

    // ─── Ground ───

    /** Lay the roads and the pavements, and the rock under all of it. */
    private void ground() {
        for (int z = -EDGE; z <= EDGE; z++) {
            for (int x = -EDGE; x <= EDGE; x++) {
                boolean built = plot(x, z);
                boolean tarmac = road(x, z);
                // Distance in from the square's border: 0 on the outermost ring, 1 on the next.
                // Outside the plots, edge-0 columns are dropped on a roll under 0.5 and edge-1
                // columns on one under 0.18. Buildings at the border therefore keep full footing.
                int edge = EDGE - Math.max(Math.abs(x), Math.abs(z));

                // At the rim the city frays: some columns are left out.
                if (!built && edge < 2 && dice.at(x, 0, z, 1) < (edge == 0 ? 0.5f : 0.18f)) continue;

                // Only columns that survive the rim roll get their 48 layers of air.
                for (int y = 0; y < CityPlan.TOP; y++) plan.air(x, y, z);

                // The surface block.
                BlockState top;
                if (tarmac) {
                    // Tarmac, worn through in patches and flecks.
                    float wear = dice.patch(x, z, 6, 2);
                    // A patch value above 0.70 wears the surface through to basalt, and a separate
                    // roll under 0.03 scatters single flecks.
                    boolean wornDown = wear > 0.70f;
                    if (wornDown || dice.at(x, 0, z, 3) < 0.03f) top = WORN;       // flecks
                    else top = ASPHALT;
                } else if (built) {
                    // Under a plot: plain paving.
                    top = PAVING;
                } else {
                    // Pavement: a kerb course beside the road, pale stone elsewhere.
                    boolean kerbLine = road(x + 1, z) || road(x - 1, z) || road(x, z + 1) || road(x, z - 1);
                    // A pavement cell that touches road on any of its four sides is the kerb
                    // course, for example x = 8 beside the avenue edge at 7.
                    top = kerbLine ? dice.mix(x, 0, z, 4, KERB, 8, of(Blocks.CRACKED_STONE_BRICKS), 2)
                                   : dice.mix(x, 0, z, 4, PAVING, 14, of(Blocks.POLISHED_ANDESITE), 2, of(Blocks.ANDESITE), 1);
                }
                // The surface is always at y = -1; everything standing on the ground goes at y =
                // 0.
                plan.set(x, -1, z, top);

                // And the rock under it.
                for (int y = -2; y >= -CityPlan.BELOW; y--) {
                    // Three bands: y -2 and -3 are mostly stone with gravel, -4 to -6 stone with
                    // tuff, and -7 and -8 deepslate.
                    plan.set(x, y, z, y > -4
                            ? dice.mix(x, y, z, 5, STONE, 6, of(Blocks.ANDESITE), 2, of(Blocks.GRAVEL), 2, of(Blocks.COBBLESTONE), 1)
                            : y > -7
                            ? dice.mix(x, y, z, 5, STONE, 7, of(Blocks.TUFF), 2, of(Blocks.COBBLED_DEEPSLATE), 1)
                            : dice.mix(x, y, z, 5, of(Blocks.DEEPSLATE), 5, of(Blocks.COBBLED_DEEPSLATE), 2));
                }
            }
        }
    }

    // ─── Paint ───

    /** Road markings: crossings, stop lines, centre lines, and studs along the pavements. */
    private void paint() {
        // v runs along an avenue and s across its width from -7 to 7. Each mark is laid as (s, v)
        // on the north–south avenue and mirrored as (v, s) on the east–west one.
        for (int v = -EDGE; v <= EDGE; v++) {
            // The dashed centre line falls where |v| mod 6 is 0 to 2 past 25: at 26, then 30 to
            // 32, 36 to 38 and so on. The zebra band covers |v| from 18 to 21 on every even s.
            int along = Math.abs(v);
            for (int s = -AVENUE; s <= AVENUE; s++) {
                // Zebra stripes across each avenue just past the crossing.
                if (along > CROSSING && along <= CROSSING + 4 && Math.floorMod(s, 2) == 0) {
                    line(s, v); line(v, s);
                }
                // A stop line across the road.
                if (along == 24) { line(s, v); line(v, s); }
            }
            // A dashed centre line further out.
            if (along > 25 && Math.floorMod(along, 6) < 3) { line(0, v); line(v, 0); }
            // Studs along the pavement beside each avenue.
            if (along > 20) {
                for (int side = -1; side <= 1; side += 2) {
                    // AVENUE + 2 = 9 lies on the pavement, two cells in from the road edge.
                    // studs() lays nothing where walk() fails, so each line breaks at the alleys.
                    studs(side * (AVENUE + 2), v);
                    studs(v, side * (AVENUE + 2));
                }
            }
        }
        // The scramble crossing: stripes along both diagonals.
        for (int z = -CROSSING; z <= CROSSING; z++)
            for (int x = -CROSSING; x <= CROSSING; x++) {
                // Chebyshev distance from the centre. Only the ring from 5 to 14 gets diagonal
                // stripes, which leaves the middle unpainted for the altar.
                int ring = Math.max(Math.abs(x), Math.abs(z));
                if (ring < AVENUE - 2 || ring > AVENUE + 7) continue;
                // Paints the band within 2 of the x = z diagonal, alternating every two steps of x
                // + z. The next line does the same for the x = -z diagonal.
                if (Math.abs(x - z) <= 2 && Math.floorMod(x + z, 4) < 2) line(x, z);
                if (Math.abs(x + z) <= 2 && Math.floorMod(x - z, 4) < 2) line(x, z);
            }
    }

    private void line(int x, int z) {
        // Paints only existing road surface. It never creates ground, and it leaves pavements and
        // rim gaps alone.
        if (plan.get(x, -1, z) == null || !road(x, z)) return;
        // Cells whose roll is 0.1 or lower keep their asphalt, so the markings look rubbed off.
        if (dice.at(x, 1, z, 6) > 0.1f) plan.set(x, -1, z, PAINT);   // rubbed off in places
    }

    private void studs(int x, int z) {
        // Only on walkable pavement that still has ground.
        if (plan.get(x, -1, z) == null || !walk(x, z)) return;
        if (dice.at(x, 2, z, 6) > 0.12f) plan.set(x, -1, z, STUDS);
    }

    // ─── Scars ───

    /** Craters in the roads with cracks running out of them, and a few cracks from the centre. */
    private void scars() {
        int craters = 0;
        // Up to 200 random tries for at most six craters; a rejected spot simply costs a try.
        for (int tries = 0; tries < 200 && craters < 6; tries++) {
            // Centres stay 6 in from the border.
            int x = dice.between(-EDGE + 6, EDGE - 6), z = dice.between(-EDGE + 6, EDGE - 6);
            float radius = 2.6f + dice.unit() * 3.2f;

            // Craters only in the roads, clear of the plots.
            if (Math.abs(x) + Math.abs(z) < CROSSING - 1) continue;
            // Besides being on road, a centre must lie at least 16 out in |x| + |z|, clear of the
            // middle.
            if (!road(x, z)) continue;
            // Probes one block past the whole radius in the four axis directions. If any probe
            // lands on a plot, the crater is skipped, so its edge never eats into a building
            // footprint.
            if (plot(x + (int) radius + 1, z) || plot(x - (int) radius - 1, z)
                    || plot(x, z + (int) radius + 1) || plot(x, z - (int) radius - 1)) continue;

            // Depth grows with radius: radius 4 gives 1.2 + 1.68 = 2.88.
            crater(x, z, radius, 1.2f + radius * 0.42f);
            for (int ray = dice.between(2, 4); ray > 0; ray--)
                crack(x, z, dice.unit() * 6.283f, (int) (radius * 2.2f) + dice.upTo(6));
            craters++;
        }

        // A few cracks run out from the centre.
        for (int ray = 0; ray < 5; ray++)
            crack(0, 0, ray * 1.26f + dice.unit() * 0.6f, dice.between(7, 12));
    }

    private void crater(int cx, int cz, float radius, float depth) {
        // Scans three cells past the radius, because the noise can push the measured distance
        // outward and the resurfaced ring reaches radius + 1.6.
        int reach = (int) radius + 3;
        for (int z = cz - reach; z <= cz + reach; z++) {
            for (int x = cx - reach; x <= cx + reach; x++) {
                // Columns that ground() skipped are left as they are.
                if (plan.get(x, -1, z) == null) continue;
                // Noise gnaws the rim so the hole is not a circle drawn with a compass.
                float d = (float) Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz))
                        + (dice.at(x, 0, z, 7) - 0.5f) * 1.3f;
                // With radius 4 and depth 2.88, the centre loses round(2.88) = 3 layers (y -1 to
                // -3) and gets rubble at -4. At distance 3 the factor 1 - 9/16 gives round(1.26) =
                // 1 layer. At least one layer always goes inside the radius.
                if (d <= radius) {
                    int gone = Math.max(1, Math.round(depth * (1f - (d * d) / (radius * radius))));
                    for (int y = -1; y > -1 - gone; y--) plan.air(x, y, z);
                    plan.set(x, -1 - gone, z, dice.mix(x, 0, z, 8,
                            of(Blocks.COBBLED_DEEPSLATE), 4, of(Blocks.TUFF), 3, of(Blocks.GRAVEL), 3,
                            of(Blocks.COBBLESTONE), 2, TAR, 1));      // rubble at the bottom
                } else if (d <= radius + 1.6f) {
                    // The ring just outside the hole is resurfaced as broken tarmac at the
                    // original level.
                    plan.set(x, -1, z, dice.mix(x, 0, z, 9, ASPHALT, 4, of(Blocks.COBBLED_DEEPSLATE), 2, WORN, 2, TAR, 1));
                    if (dice.at(x, 0, z, 10) < 0.18f)                 // a little blown grit on top
                        plan.set(x, 0, z, dice.mix(x, 0, z, 11, ASPHALT, 3, of(Blocks.COBBLED_DEEPSLATE), 1, of(Blocks.COBBLESTONE), 1));
                }
            }
        }
    }

    private void crack(int fromX, int fromZ, float angle, int length) {
        // Starts from the block centre, so the first unit step lands a full block away.
        float x = fromX + 0.5f, z = fromZ + 0.5f;
        for (int step = 0; step < length; step++) {
            angle += (dice.unit() - 0.5f) * 0.5f;   // wander, but straight enough to read as a split
            x += (float) Math.cos(angle);
            z += (float) Math.sin(angle);
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            // Skips the 3 by 3 at the centre and any plot cell but keeps walking, so a crack can
            // resume past a gap.
            if (Math.max(Math.abs(bx), Math.abs(bz)) < 2 || plot(bx, bz)) continue;
            // Skips crater holes, which are already air at -1, and missing columns, so a crack
            // never refills a hole.
            if (plan.get(bx, -1, bz) == null || plan.empty(bx, -1, bz)) continue;
            plan.set(bx, -1, bz, dice.mix(bx, 0, bz, 12, TAR, 3, of(Blocks.COBBLED_DEEPSLATE), 1));
        }
    }

    // ─── Buildings ───

    /**
     * Four plots in each quarter: a near and a far row along each axis. The plot
     * nearest the crossing is the inner one, its corner cut off.
     */
    private List<Plot> plots() {
        List<Plot> out = new ArrayList<>();
        for (int side = -1; side <= 1; side += 2) {          // west / east
            for (int column = -1; column <= 1; column += 2) { // north / south
                for (int band = 0; band < 4; band++) {
                    // Bit 0 of band picks the near (11 to 28) or far (35 to 50) span in x, and bit
                    // 1 the same in z. Band 0 is near in both and is the only inner plot.
                    int from = (band & 1) == 0 ? NEAR : FAR, to = (band & 1) == 0 ? MIDDLE : EDGE;
                    int fromZ = (band & 2) == 0 ? NEAR : FAR, toZ = (band & 2) == 0 ? MIDDLE : EDGE;
                    // Mirrors the span for the west or north side, so side -1 turns 35..50 into
                    // -50..-35.
                    int x1 = side > 0 ? from : -to, x2 = side > 0 ? to : -from;
                    int z1 = column > 0 ? fromZ : -toZ, z2 = column > 0 ? toZ : -fromZ;
                    // Sixteen plots, quarter by quarter, so the inner plots sit at indexes 0, 4, 8
                    // and 12.
                    out.add(new Plot(x1, z1, x2, z2, band == 0));
                }
            }
        }
        return out;
    }

    /** Raise a building on every plot: the four inner plots get the landmarks, the rest ordinary blocks. */
    private void raise() {
        List<Plot> plots = plots();
        // turn rotates which landmark each inner plot gets. The counter below gives each of the
        // four landmarks exactly one inner plot.
        int turn = dice.upTo(4);
        int landmark = 0;
        // 3 + 4k is band 3 of quarter k, the plot far from both avenues.
        int fallenAt = 3 + 4 * dice.upTo(4);                      // one far corner plot has collapsed
        // Band 1 or 2 of some quarter, a plot near one avenue and far from the other. It can never
        // equal fallenAt, which is always band 3, or an inner plot.
        int leaningAt = dice.between(1, 2) + 4 * dice.upTo(4);    // and one side plot leans
        for (int i = 0; i < plots.size(); i++) {
            Plot plot = plots.get(i);
            if (plot.inner()) {
                switch ((landmark++ + turn) % 4) {
                    case 0 -> screenTower(plot);
                    case 1 -> crownTower(plot);
                    case 2 -> station(plot);
                    default -> cutStore(plot);
                }
            } else if (i == fallenAt) {
                fallen(plot);
            } else if (i == leaningAt) {
                // The lean is -0.11 per layer times the plot's east sign, so the layers slide
                // toward the north–south avenue. At y = 30 the shear is floor(±3.3), which is -4
                // on the east side.
                Look look = dice.pick(BLOCKS);
                tower(plot, plot.fromX(), plot.fromZ(), plot.toX(), plot.toZ(), dice.between(5, 7), look,
                        dice.pick(BANDS), 0.11f * -plot.east(), 0f, null);
            } else {
                // Ordinary plots: 0 gives a car park, 1 or 2 a row of narrow buildings, and 3 or 4
                // a single block of 3 to 7 storeys.
                switch (dice.upTo(5)) {
                    case 0 -> parking(plot);
                    case 1, 2 -> pencils(plot);
                    default -> tower(plot, plot.fromX(), plot.fromZ(), plot.toX(), plot.toZ(), dice.between(3, 7),
                            dice.pick(BLOCKS), dice.pick(BANDS), 0f, 0f, null);
                }
            }
        }
    }

    /** What lies beside a wall: 0 beyond the city, -1 its own plot, 1 another plot, 2 open street. */
    private int outlook(Plot plot, int x, int z) {
        if (Math.abs(x) > EDGE || Math.abs(z) > EDGE) return 0;   // the edge of the city
        // -1 means a party wall, which face() always fills solid.
        if (plot.holds(x, z)) return -1;

        int across = Math.abs(x), along = Math.abs(z);
        boolean onStreet = across >= NEAR && along >= NEAR;
        // Any cell with both |x| and |z| at least 11 and a sum over 30 gives 1. That covers other
        // plots and also the alley cells between rows; the avenues, their pavements and the
        // crossing give 2. West of a plot on 11..28, x = 10 gives 2; east of it, x = 29 gives 1.
        return onStreet && across + along > 30 ? 1 : 2;
    }

    /**
     * A plane through (cx, bottom, cz) that rises lowWest per block of x and lowNorth per block of
     * z.
     */
    private record Cut(float cx, float bottom, float cz, float lowWest, float lowNorth) {
        /** Whether a point lies above the slanted cut plane. */
        boolean takes(int x, int y, int z) {
            // For cutStore's plane on the south-east plot, (11, 20) is cut above y = 9 + 0 + 9 ×
            // 0.45 = 13.05, while (28, 28) keeps blocks up to 9 + 14.45 + 7.65 = 31.1.
            return y > bottom + (x - cx) * lowWest + (z - cz) * lowNorth;
        }
    }

    /**
     * One building on its rectangle of the plot: walls by look and outlook, a slab every storey,
     * doors onto the street and a ladder up the middle. A lean shifts each layer sideways;
     * a cut leaves out everything above it.
     */
    private Built tower(Plot plot, int fromX, int fromZ, int toX, int toZ,
                        int storeys, Look look, BlockState band, float leanEast, float leanSouth, Cut cut) {
        // The street floor is 5 high, with its band at y = 4, then come storeys of look.storey().
        // Three storeys of 4 give roof 16, ten give 44, and nothing goes above 45.
        int roof = Math.min(5 + storeys * look.storey() - 1, EDGE - SHOP);
        // Centre of the rectangle, used for the ladder shaft; integer division truncates, so (11 +
        // 28) / 2 = 19.
        int cx = (fromX + toX) / 2, cz = (fromZ + toZ) / 2;

        // Runs one layer past the roof for the parapet.
        for (int y = 0; y <= roof + 1; y++) {
            // Only the write position is sheared. The footprint tests below use unsheared
            // coordinates, so every layer keeps the same shape.
            int xShear = (int) Math.floor(y * leanEast), zShear = (int) Math.floor(y * leanSouth);
            for (int z = fromZ; z <= toZ; z++)
                for (int x = fromX; x <= toX; x++) {
                    // Cells off the plot (an inner plot's cut corner) or above the cut plane are
                    // left out. That also makes their neighbours count as open sides.
                    if (!plot.holds(x, z) || (cut != null && cut.takes(x, y, z))) continue;
                    // A side is open when its neighbour lies off this rectangle or off the plot.
                    // That way both the rectangle's edges and the slanted cut become outer walls.
                    boolean west = !inside(plot, fromX, fromZ, toX, toZ, x - 1, z);
                    boolean east = !inside(plot, fromX, fromZ, toX, toZ, x + 1, z);
                    boolean north = !inside(plot, fromX, fromZ, toX, toZ, x, z - 1);
                    boolean south = !inside(plot, fromX, fromZ, toX, toZ, x, z + 1);
                    boolean outer = west || east || north || south;

                    // A null cell is interior and nothing is written, so ground()'s air remains.
                    BlockState cell = null;
                    if (outer) {
                        if (y == roof + 1) {
                            cell = look.trim();   // the parapet
                        } else {
                            // The cut corner of an inner plot faces the crossing; elsewhere a cell
                            // open on two sides is a corner pier.
                            boolean slant = plot.inner() && Math.abs(x) + Math.abs(z) == 31;
                            // A cell on the slanted face has both an x side and a z side open.
                            // Without the slant test it would become a trim pier and break up the
                            // face toward the crossing.
                            boolean corner = !slant && (west || east) && (north || south);
                            int towardX = x + (west ? -1 : east ? 1 : 0);
                            int towardZ = z + (north ? -1 : south ? 1 : 0);
                            // The slanted face always counts as open street (2). At other corners
                            // the larger outlook of the two sides wins, so a pier cell next to a
                            // street gets a street-facing wall.
                            int side = slant ? 2 : outlook(plot, towardX, towardZ);
                            // At a corner the more open of the two sides decides.
                            if (!slant && towardX != x && towardZ != z)
                                side = Math.max(outlook(plot, towardX, z), outlook(plot, x, towardZ));

                            // Position along the face, for the window bays.
                            int along = slant ? Math.abs(x) - Math.abs(z) : !north && !south ? z : x;
                            // Corner piers take trim. Every other outer cell asks face(), with
                            // along set to z on west and east faces, x on north and south faces,
                            // and |x| - |z| on the slant.
                            cell = corner ? look.trim() : face(look, band, side, along, y, x, z);
                        }
                    } else if (y == roof || (y < roof && y >= 4 && (y - 4) % look.storey() == 0)) {
                        // Interior slabs sit at the roof and at y = 4, 8, 12 and so on for storey
                        // 4, level with the band and each spandrel row, so every floor has a
                        // ceiling.
                        cell = look.kind() == GLASS ? of(Blocks.SMOOTH_STONE) : of(Blocks.POLISHED_ANDESITE);  // floor slab
                    }
                    // Writes at the sheared position, so a leaning building's layers slide
                    // sideways as they rise.
                    if (cell != null) plan.set(x + xShear, y, z + zShear, cell);
                }
        }

        // Doors, and a ladder up the middle where there is room for one.
        doors(plot, fromX, fromZ, toX, toZ, cut, leanEast, leanSouth);
        // Needs at least 5 by 5 cells, so the shaft at the centre falls inside the walls.
        if (toX - fromX >= 4 && toZ - fromZ >= 4) {
            for (int y = 0; y <= roof; y++) {
                if (cut != null && cut.takes(cx, y, cz)) break;   // the ladder stops where the building stops
                int xShear = (int) Math.floor(y * leanEast), zShear = (int) Math.floor(y * leanSouth);
                // The trim column at cz backs the ladder at cz + 1, which faces south away from
                // it.
                plan.set(cx + xShear, y, cz + zShear, look.trim());
                plan.set(cx + xShear, y, cz + 1 + zShear, of(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.SOUTH));
            }
        }

        // Recorded with the full rectangle and roof even when a cut removed the upper part. The
        // later passes test actual blocks before placing anything.
        Built made = new Built(fromX, fromZ, toX, toZ, roof, look, plot);
        built.add(made);
        return made;
    }

    private static boolean inside(Plot plot, int fromX, int fromZ, int toX, int toZ, int x, int z) {
        // Both the rectangle and the plot's own shape must hold, so a rectangle covering an inner
        // plot's cut corner gets walls along the slant.
        return x >= fromX && x <= toX && z >= fromZ && z <= toZ && plot.holds(x, z);
    }

    /** The wall block at one face-point, by what it looks onto and its place on the storey grid. */
    private BlockState face(Look look, BlockState band, int side, int along, int y, int x, int z) {
        if (side < 0) return look.wall();   // party wall: solid
        // y 0 to 4 is the street floor.
        if (y < 5) {
            // Street floor: shopfront glass under a coloured band, trim every four blocks.
            if (side == 0) return look.wall();
            if (y == 4) return band;
            // Every fourth step along the face is a trim pier, for example at 12, 16 and 20.
            if (Math.floorMod(along, 4) == 0) return look.trim();
            // y = 3 is a solid course under the band. y 0 to 2 are shopfront panes, and a roll
            // under 0.30 leaves a hole instead.
            return y == 3 ? look.wall() : (dice.at(x, y, z, 20) < 0.30f ? AIR : of(Blocks.GLASS_PANE));
        }

        // Upper storeys follow the look's kind.
        int floor = (y - 5) % look.storey();
        boolean spandrel = floor == look.storey() - 1;
        boolean lit;
        switch (look.kind()) {
            // GLASS is glass everywhere except the spandrel row and the mullion at every bay-th
            // step.
            case GLASS -> lit = !spandrel && Math.floorMod(along, look.bay()) != 0;
            // PUNCHED also loses row 0, so with storey 4 only rows 1 and 2 have windows.
            case PUNCHED -> lit = !spandrel && floor >= 1 && Math.floorMod(along, look.bay()) != 0;
            case RIBBON -> lit = floor == 1 || floor == 2;                     // a band all round
            // The grid puts one window column just past each bay line on rows 1 and 2; with bay 2
            // that is every odd position.
            default -> lit = (floor == 1 || floor == 2) && Math.floorMod(along, look.bay()) == 1;
        }
        if (!lit) {
            // Only GLASS frames its unlit cells in trim; the other kinds fill them with plain
            // wall.
            if (look.kind() == GLASS && (spandrel || Math.floorMod(along, look.bay()) == 0)) return look.trim();
            return look.wall();
        }
        // A lit cell loses its glass on a roll under 0.11, leaving an open hole.
        return dice.at(x, y, z, 21) < 0.11f ? AIR : look.glass();
    }

    private void doors(Plot plot, int fromX, int fromZ, int toX, int toZ, Cut cut, float leanEast, float leanSouth) {
        int cx = (fromX + toX) / 2, cz = (fromZ + toZ) / 2;
        // Tries the midpoint of each side; the last two entries are the outward step from that
        // side.
        for (int[] way : new int[][]{{cx, fromZ, 0, -1}, {cx, toZ, 0, 1}, {fromX, cz, -1, 0}, {toX, cz, 1, 0}}) {
            // Skips a side whose midpoint falls off the plot, or that faces the city edge or its
            // own plot. Outlooks 1 and 2 both get a door.
            if (!plot.holds(way[0], way[1]) || outlook(plot, way[0] + way[2], way[1] + way[3]) < 1) continue;
            for (int side = 0; side < 2; side++) {
                // Two cells wide: the second shifts along the face, +1 in x on the north and south
                // sides and +1 in z on the west and east sides.
                int x = way[0] + (way[2] == 0 ? side : 0), z = way[1] + (way[3] == 0 ? side : 0);
                if (!plot.holds(x, z)) continue;
                // Clears y 0 to 2, overwriting the shopfront or wall that face() placed.
                for (int y = 0; y < 3; y++)       // a tall doorway, following the lean
                    plan.air(x + (int) Math.floor(y * leanEast), y, z + (int) Math.floor(y * leanSouth));
            }
        }
    }

    /** A row of narrow buildings side by side, each its own height and look. */
    private void pencils(Plot plot) {
        boolean alongX = dice.chance(0.5);
        int from = alongX ? plot.fromX() : plot.fromZ(), to = alongX ? plot.toX() : plot.toZ();
        // Long plots split into three, short ones into two.
        int pieces = to - from >= 16 ? 3 : 2;
        int start = from;
        for (int piece = 0; piece < pieces; piece++) {
            int end = piece == pieces - 1 ? to
                    : start + (to - from + 1) / pieces - 1 + (piece == 0 ? dice.between(-1, 1) : 0);
            Look look = dice.pick(BLOCKS);
            int storeys = dice.between(2, 8);
            if (alongX) tower(plot, start, plot.fromZ(), end, plot.toZ(), storeys, look, dice.pick(BANDS), 0f, 0f, null);
            else tower(plot, plot.fromX(), start, plot.toX(), end, storeys, look, dice.pick(BANDS), 0f, 0f, null);
            // Pieces abut with no gap, so their facing walls become party walls through outlook(),
            // since all share the same plot.
            start = end + 1;
        }
    }

    /** A tower with a big dark screen framed on its cut corner, facing the crossing. */
    private void screenTower(Plot plot) {
        // upTo(3) picks one of the first three tower looks, all GLASS, and the band is black.
        Built tower = tower(plot, plot.fromX(), plot.fromZ(), plot.toX(), plot.toZ(),
                dice.between(9, 10), TOWERS[dice.upTo(3)], of(Blocks.BLACK_CONCRETE), 0f, 0f, null);
        // The screen runs from y 7 up to roof - 4, capped at 25. With 9 or 10 storeys the roof is
        // 40 or 44, so the cap always applies.
        int bottom = 7, top = Math.min(tower.roof() - 4, 25);
        for (int y = bottom; y <= top; y++)
            for (int z = plot.fromZ(); z <= plot.toZ(); z++)
                for (int x = plot.fromX(); x <= plot.toX(); x++) {
                    if (Math.abs(x) + Math.abs(z) != 31 || !plot.holds(x, z)) continue;   // the cut corner
                    int along = Math.abs(x) - Math.abs(z);                  // position along that face
                    // On the slant |x| + |z| = 31, |x| - |z| is always odd and steps by two. The
                    // screen is therefore the eight cells from -7 to 7, framed on the two at ±7.
                    if (Math.abs(along) > 7) continue;
                    boolean edge = Math.abs(along) == 7 || y == bottom || y == top;
                    // Frame cells are light grey; inside, a roll under 0.07 makes a grey pixel in
                    // the black screen.
                    plan.set(x, y, z, edge ? of(Blocks.LIGHT_GRAY_CONCRETE)  // the frame
                            : dice.at(x, y, z, 30) < 0.07f ? of(Blocks.GRAY_CONCRETE) : of(Blocks.BLACK_CONCRETE));
                }
    }

    /** A tower with a narrower crown set back on its roof. */
    private void crownTower(Plot plot) {
        // Any of the four tower looks; storeys is the body's storey count.
        Look look = TOWERS[dice.upTo(TOWERS.length)];
        int storeys = dice.between(6, 7), setback = 3;
        Built body = tower(plot, plot.fromX(), plot.fromZ(), plot.toX(), plot.toZ(),
                storeys, look, of(Blocks.RED_CONCRETE), 0f, 0f, null);

        // The crown stands on the body's roof, set back from every side.
        int top = Math.min(body.roof() + 3 * look.storey(), 44);
        // The crown adds three storeys above the body's roof, capped at 44: body roofs of 28 or 32
        // give tops of 40 or 44. The loop goes one layer higher for the trim parapet.
        for (int y = body.roof() + 1; y <= top + 1; y++)
            for (int z = plot.fromZ() + setback; z <= plot.toZ() - setback; z++)
                for (int x = plot.fromX() + setback; x <= plot.toX() - setback; x++) {
                    // Keeps five steps inside the plot's slant: cells with |x| + |z| up to 35 are
                    // skipped, and 36 becomes the crown's own slanted wall.
                    if (Math.abs(x) + Math.abs(z) <= 30 + setback + 2) continue;   // keep off the cut corner
                    boolean outer = x == plot.fromX() + setback || x == plot.toX() - setback
                            || z == plot.fromZ() + setback || z == plot.toZ() - setback
                            || Math.abs(x) + Math.abs(z) == 30 + setback + 3;
                    int floor = (y - body.roof() - 1) % look.storey();
                    // Inside the crown only the top layer is filled, as its roof slab.
                    if (!outer) { if (y == top) plan.set(x, y, z, of(Blocks.SMOOTH_STONE)); continue; }
                    // Outer cells are trim on the parapet and spandrel rows and at every bay-th
                    // diagonal step of x + z, and glass elsewhere.
                    plan.set(x, y, z, y == top + 1 || floor == look.storey() - 1 ? look.trim()
                            : Math.floorMod(x + z, look.bay()) == 0 ? look.trim() : look.glass());
                }
        // Recorded as a building in its own right, with its top as roof. ruin(), interiors(),
        // roofs() and chests() then treat the crown separately from the body.
        built.add(new Built(plot.fromX() + setback, plot.fromZ() + setback, plot.toX() - setback, plot.toZ() - setback, top, look, plot));
    }

    /** A store with its corner sheared away at a slant, the rubble heaped in the road, and a broken-off chunk lying nearby. */
    private void cutStore(Plot plot) {
        // Only the first two BLOCKS looks, both PUNCHED.
        Look look = BLOCKS[dice.upTo(2)];
        int storeys = dice.between(7, 8), east = plot.east(), south = plot.south();

        // The slanted cut: everything above this plane is gone.
        Cut rake = new Cut(east * NEAR, 9, south * NEAR, east * 0.85f, south * 0.45f);
        // The plane passes y 9 on the NEAR lines and climbs 0.85 per block outward in x and 0.45
        // in z. The store is therefore lowest at its corner toward the crossing and highest at its
        // far corner.
        tower(plot, plot.fromX(), plot.fromZ(), plot.toX(), plot.toZ(),
                storeys, look, of(Blocks.ORANGE_TERRACOTTA), 0f, 0f, rake);

        // Rubble heaps spilling into the road.
        heap(east * 14, south * 6, 6.5f, 5.5f, look.wall());
        // Both heap centres, (14, 6) and (7, 16) in the quarter's signs, lie on avenue cells, so
        // the rubble spills into the road.
        heap(east * 7, south * 16, 5.0f, 3.5f, look.wall());
        // Only the first heap's centre is given to smoke() for a campfire.
        hills.add(new int[]{ east * 14, south * 6 });

        // The broken-off chunk: a hollow box lying in the road, leaning as it rises.
        int brokenX = east * 9, brokenZ = south * 19, width = 9, rise = 7;
        // A 6 by 9 hollow box seven layers high, starting at x = 9, z = 19 in the quarter's signs.
        // Each layer shears floor(0.6 y) further toward the north–south axis, three blocks at the
        // top.
        for (int y = 0; y < rise; y++) {
            int shear = (int) Math.floor(y * 0.6f);
            for (int z = 0; z < width; z++)
                for (int x = 0; x < 6; x++) {
                    // Only the four sides and the top layer are written; the inside stays open.
                    boolean wall = x == 0 || x == 5 || z == 0 || z == width - 1 || y == rise - 1;
                    int px = brokenX - east * (x + shear);
                    int pz = brokenZ + south * z;
                    // Cells that would land on a plot are dropped, so the chunk never builds into
                    // a building's footprint.
                    if (!wall || Math.max(Math.abs(px), Math.abs(pz)) < 6 || plot(px, pz)) continue;
                    if (plan.get(px, -1, pz) == null) continue;
                    // Windows sit on the two x faces at y 2 to 4, skipping every third z. A window
                    // cell stays open unless its roll is under 0.4, which gives glass.
                    boolean window = y >= 2 && y <= 4 && z % 3 != 0 && (x == 0 || x == 5);
                    if (window && dice.at(px, y, pz, 31) >= 0.4f) continue;
                    plan.set(px, y, pz, window ? look.glass() : look.wall());
                }
        }
    }

    /** The station: a low building set back behind a paved forecourt, its entrances facing the crossing. */
    private void station(Plot plot) {
        int east = plot.east(), south = plot.south();
        int keep = 6;   // set back from the sides toward the crossing, leaving room for the forecourt
        // The building is pulled back 6 from the two sides facing the crossing, so on the
        // south-east plot 11..28 it spans 17..28 each way.
        int fromX = east > 0 ? plot.fromX() + keep : plot.fromX(), toX = east > 0 ? plot.toX() : plot.toX() - keep;
        int fromZ = south > 0 ? plot.fromZ() + keep : plot.fromZ(), toZ = south > 0 ? plot.toZ() : plot.toZ() - keep;
        Look box = new Look(of(Blocks.WHITE_CONCRETE), of(Blocks.LIGHT_GRAY_CONCRETE),
                of(Blocks.LIGHT_BLUE_STAINED_GLASS), RIBBON, 4, 3);
        // A plain rectangle, not inner. outlook() measures from it, so no station wall is a party
        // wall and the forecourt side gets shopfronts.
        Plot stationPlot = new Plot(fromX, fromZ, toX, toZ, false);
        // Two storeys give a roof at 12.
        tower(stationPlot, fromX, fromZ, toX, toZ, 2, box, of(Blocks.GREEN_TERRACOTTA), 0f, 0f, null);
        // The field keeps the whole plot for forecourt(); the local of the same name is only the
        // building's rectangle.
        this.stationPlot = plot;
        this.stationX = east > 0 ? fromX : toX;   // the corner nearest the crossing
        this.stationZ = south > 0 ? fromZ : toZ;
        // The forecourt around it is paved.
        for (int z = plot.fromZ(); z <= plot.toZ(); z++)
            for (int x = plot.fromX(); x <= plot.toX(); x++)
                if (plot.holds(x, z) && !stationPlot.holds(x, z))
                    plan.set(x, -1, z, dice.mix(x, 0, z, 40, PAVING, 9, of(Blocks.POLISHED_ANDESITE), 3));
        // Wide entrances on both fronts, with a canopy above them.
        int frontX = east > 0 ? fromX : toX, frontZ = south > 0 ? fromZ : toZ;
        // Seven-wide openings centred on each crossing-side front, y 0 to 2, with a trim canopy at
        // y = 4 reaching three blocks out toward the crossing. On the south-east plot they span 19
        // to 25.
        for (int run = -3; run <= 3; run++) {
            int z1 = (fromZ + toZ) / 2 + run, x1 = (fromX + toX) / 2 + run;
            for (int y = 0; y < 3; y++) { plan.air(frontX, y, z1); plan.air(x1, y, frontZ); }
            for (int out = 1; out <= 3; out++) {
                plan.set(frontX - east * out, 4, z1, box.trim());
                plan.set(x1, 4, frontZ - south * out, box.trim());
            }
        }
    }

    /** An open-deck multi-storey car park: light grey decks on grey columns, low walls at the edges. */
    private void parking(Plot plot) {
        int floors = dice.between(3, 5);
        int deckStep = 4, bay = 5;
        BlockState deck = of(Blocks.LIGHT_GRAY_CONCRETE), steel = of(Blocks.GRAY_CONCRETE);
        // Decks fall on every y where y mod 4 is 3, so 3 to 5 floors give a top deck at 11, 15 or
        // 19.
        int roof = floors * deckStep - 1;
        for (int y = 0; y <= roof + 1; y++)
            for (int z = plot.fromZ(); z <= plot.toZ(); z++)
                for (int x = plot.fromX(); x <= plot.toX(); x++) {
                    // outer is the plot's outer ring.
                    boolean outer = x == plot.fromX() || x == plot.toX() || z == plot.fromZ() || z == plot.toZ();
                    // Columns stand on a 5-block grid from the plot's west and north corner.
                    boolean pillar = (x - plot.fromX()) % bay == 0 && (z - plot.fromZ()) % bay == 0;
                    // A deck layer overrides columns and walls. The layer just above each deck,
                    // including roof + 1, gets a one-high edge wall on the ring, with a gap on a
                    // roll under 0.12.
                    if (y % deckStep == deckStep - 1) plan.set(x, y, z, deck);
                    else if (pillar && y <= roof) plan.set(x, y, z, steel);
                    else if (outer && y % deckStep == 0 && y > 0)   // the edge walls, gapped here and there
                        plan.set(x, y, z, dice.at(x, y, z, 41) < 0.12f ? AIR : steel);
                }
        // A ladder up through the decks.
        for (int y = 0; y <= roof; y++)
            plan.set(plot.fromX() + bay, y, plot.fromZ() + 6, of(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.SOUTH));
        // The AIR glass in this look is how traffic(), interiors() and roofs() recognise a car
        // park; its roof is the top deck.
        built.add(new Built(plot.fromX(), plot.fromZ(), plot.toX(), plot.toZ(), roof, new Look(deck, steel, AIR, RIBBON, 4, bay), plot));
    }

    /** A collapsed building: rubble heaps and a ragged stump of its outer walls. */
    private void fallen(Plot plot) {
        Look look = dice.pick(BLOCKS);
        // The heaps where it came down.
        int cx = (plot.fromX() + plot.toX()) / 2, cz = (plot.fromZ() + plot.toZ()) / 2;
        // The heaps go down before the wall stumps, so heap() finds bare paving and the stumps are
        // then written through the rubble.
        heap(cx, cz, 9.5f, 6.5f, look.wall());
        heap(cx + dice.between(-4, 4), cz + dice.between(-4, 4), 5.0f, 8.0f, look.trim());
        // Two campfire spots: the plot centre and a separate random point within 5 of it.
        hills.add(new int[]{ cx, cz });
        hills.add(new int[]{ cx + dice.between(-5, 5), cz + dice.between(-5, 5) });
        // What stands of the outer walls, at ragged heights.
        for (int z = plot.fromZ(); z <= plot.toZ(); z++)
            for (int x = plot.fromX(); x <= plot.toX(); x++) {
                boolean outer = x == plot.fromX() || x == plot.toX() || z == plot.fromZ() || z == plot.toZ();
                if (!outer) continue;
                // The height is (int)(13p) - 3 for patch value p: p = 0.5 gives 6 - 3 = 3, so y 0
                // to 3 stand. With p below 3/13 the cell gets no wall.
                int height = (int) (dice.patch(x + z * 3, x - z, 4, 42) * 13) - 3;
                // Every fourth layer is wall. Otherwise a roll under 0.6 gives wall and the rest
                // trim.
                for (int y = 0; y <= height; y++)
                    plan.set(x, y, z, y % 4 == 3 || dice.at(x, y, z, 43) < 0.6f ? look.wall() : look.trim());
            }
    }

    // ─── Rubble ───

    /** Tops of the rubble heaps, where smoke() lights a campfire. */
    private final List<int[]> hills = new ArrayList<>();

    private void heap(int cx, int cz, float radius, float bulk, BlockState own) {
        // Reach is one cell past the radius; cells with a fractional distance of 1 or more are
        // dropped below anyway.
        int reach = (int) radius + 1;
        for (int z = cz - reach; z <= cz + reach; z++) {
            for (int x = cx - reach; x <= cx + reach; x++) {
                if (plan.get(x, -1, z) == null) continue;
                if (Math.max(Math.abs(x), Math.abs(z)) < 4) continue;   // the centre stays clear

                // Only on low ground: a heap on a roof would float.
                int floor = plan.top(x, z) + 1;
                // floor is one above the column's top block, so bare ground with top -1 gives 0.
                // Any column with a block at y 6 or higher, such as a standing wall, gets no pile.
                if (floor > 6) continue;

                // Distance as a fraction of the radius.
                float d = (float) Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz)) / radius;
                if (d >= 1) continue;

                // The height a rounded pile gives at this point, broken up so it reads as fallen masonry.
                float height = bulk * (1 - d * d) * (0.55f + dice.patch(x, z, 3, 44) * 0.9f);
                // At the centre of a bulk-6.5 heap with patch 0.5, the height is 6.5 × 1 × 1.0 =
                // 6.5, which rounds to 7 blocks. At half the radius it is 6.5 × 0.75 = 4.875,
                // which rounds to 5.
                int top = floor + Math.round(height);
                for (int y = floor; y < top; y++) {
                    float kind = dice.at(x, y, z, 45);
                    // A roll under 0.28 uses the building's own block; the rest draw from RUBBLE,
                    // and the modulo keeps the index inside the array.
                    plan.set(x, y, z, kind < 0.28f ? own : RUBBLE[(int) (dice.at(x, y, z, 46) * RUBBLE.length) % RUBBLE.length]);
                }
            }
        }
    }

    /** Knock holes in the buildings' walls, some of them burning, and light a few fires in the open. */
    private void ruin() {
        for (Built building : new ArrayList<>(built)) {
            // Zero to two bites, plus one for roofs above 20.
            int bites = dice.upTo(3) + (building.roof() > 20 ? 1 : 0);
            for (int bite = 0; bite < bites; bite++) {
                // northOrSouth chooses the pair of faces: when set, x is free along the north or south
                // face; otherwise z is free along the west or east face.
                boolean northOrSouth = dice.chance(0.5);
                int bx = northOrSouth ? dice.between(building.fromX(), building.toX())
                        : dice.chance(0.5) ? building.fromX() : building.toX();
                int bz = northOrSouth ? (dice.chance(0.5) ? building.fromZ() : building.toZ())
                        : dice.between(building.fromZ(), building.toZ());
                // The upper bound is at least 4, and lower roofs still get their holes between y 3
                // and 4.
                int high = dice.between(3, Math.max(4, building.roof() - 1));
                float size = 2.2f + dice.unit() * 2.6f;
                bite(bx, high, bz, size);
                // A burn reaches 1.5 further than the hole, charring around it.
                if (dice.chance(0.45)) burn(bx, high, bz, size + 1.5f);          // some holes burn
            }
        }

        // A few small fires on open ground.
        int fires = 0;
        // At most five fires from up to 60 tries.
        for (int tries = 0; tries < 60 && fires < 5; tries++) {
            int x = dice.between(-EDGE + 4, EDGE - 4), z = dice.between(-EDGE + 4, EDGE - 4);
            // Only bare ground outside the plots and past the |x| + |z| = 30 line, so the fires
            // stay clear of both the buildings and the crossing.
            if (plot(x, z) || Math.abs(x) + Math.abs(z) <= 30 || plan.top(x, z) != -1) continue;
            burn(x, 0, z, 2.5f);
            fires++;
        }
    }

    /** Carve a ragged hole and char what survives around it. */
    private void bite(int cx, int cy, int cz, float radius) {
        int reach = (int) radius + 2;
        // Never goes below y = 1, so the ground level at 0 and the paving keep their blocks.
        for (int y = Math.max(1, cy - reach); y <= cy + reach; y++)
            for (int z = cz - reach; z <= cz + reach; z++)
                for (int x = cx - reach; x <= cx + reach; x++) {
                    // Skips air and missing cells, so a bite only changes what stands.
                    BlockState state = plan.get(x, y, z);
                    if (state == null || state.isAir()) continue;
                    // Noise roughens the edge.
                    float d = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy) * 1.3f
                            + (z - cz) * (z - cz)) + (dice.at(x, y, z, 50) - 0.5f) * 1.6f;
                    // The vertical distance is weighted by 1.3 under the root, making the hole
                    // squatter than it is wide. On the rim, blocks that cannot occlude, such as
                    // panes and ladders, fall out, and others char. With radius 3, a cell at
                    // distance 3.8 gets heat 0.75 - 0.8 × 0.4 = 0.43, the middle tier of
                    // charred().
                    if (d <= radius) plan.air(x, y, z);                          // knocked out
                    else if (d <= radius + 1.7f) {
                        // At the rim thin blocks fall out and solid ones char.
                        if (!state.canOcclude()) plan.air(x, y, z);
                        else plan.set(x, y, z, charred(state, 0.75f - (d - radius) * 0.4f, x, y, z));
                    }
                }
        // The knocked-out blocks heap up on the ground below.
        heap(cx, cz, radius * 0.9f, radius * 0.55f, of(Blocks.LIGHT_GRAY_CONCRETE));
    }

    /** What heat leaves behind: soot and black where it was hottest, grey further out, the block itself at the edge. */
    private BlockState charred(BlockState was, float heat, int x, int y, int z) {
        float roll = dice.at(x, y, z, 56);
        // Above 0.7: a roll under 0.25 gives soot, under 0.8 black concrete, and the rest cobbled
        // deepslate; the block itself never survives.
        if (heat > 0.7f) return roll < 0.25f ? SOOT : roll < 0.8f ? TAR : of(Blocks.COBBLED_DEEPSLATE);
        // From 0.4 to 0.7: black concrete, grey, or deepslate, and from a roll of 0.75 up the
        // original block stays.
        if (heat > 0.4f) return roll < 0.25f ? TAR : roll < 0.6f ? of(Blocks.GRAY_CONCRETE)
                                       : roll < 0.75f ? of(Blocks.COBBLED_DEEPSLATE) : was;
        // Cooler still, the block turns grey only when the roll is under the heat. At heat 0.2 a
        // roll of 0.15 greys it and 0.5 keeps it.
        return roll < heat ? of(Blocks.GRAY_CONCRETE) : was;
    }

    /** Scorch everything solid in a ball around a point and light a few fires on its surface. */
    private void burn(int cx, int cy, int cz, float radius) {
        // lit counts the flames, so one ball lights at most five.
        int reach = (int) radius + 1, lit = 0;
        for (int y = Math.max(-1, cy - reach); y <= cy + reach; y++)
            for (int z = cz - reach; z <= cz + reach; z++)
                for (int x = cx - reach; x <= cx + reach; x++) {
                    // Only solid cells, and nothing within Chebyshev 6 of the centre, which keeps
                    // the altar area unscorched.
                    if (!plan.solid(x, y, z) || Math.max(Math.abs(x), Math.abs(z)) < AVENUE) continue;
                    float d = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz)) / radius;
                    // Cells further out are spared more often: at d = 0.5, any roll under 0.4
                    // leaves the cell alone.
                    if (d > 1 || dice.at(x, y, z, 53) < d * 0.8f) continue;
                    // A surface is a solid cell with an existing empty cell above it.
                    boolean surface = plan.empty(x, y + 1, z) && plan.get(x, y + 1, z) != null;
                    if (surface && lit < 5 && dice.at(x, y, z, 54) < 0.16f) {
                        plan.set(x, y, z, GLOW);     // netherrack underneath
                        plan.set(x, y + 1, z, FIRE);
                        lit++;
                    } else {
                        // Heat falls from 1 at the centre to 0 at the edge of the ball.
                        plan.set(x, y, z, charred(plan.get(x, y, z), 1f - d, x, y, z));
                    }
                }
    }

    /** The altar at the centre: a scorched ring, the altar on it, and candles around. */
    private void altar() {
        // The scorched ring, cleared above.
        for (int z = -3; z <= 3; z++)
            for (int x = -3; x <= 3; x++) {
                // x² + z² at most 11 gives a ring of radius about 3.3: (3, 1) at 10 is in, (3, 2)
                // at 13 is out.
                if (x * x + z * z > 11) continue;
                plan.set(x, -1, z, dice.at(x, 0, z, 60) < 0.35f ? SOOT : TAR);
                for (int y = 0; y < 4; y++) plan.air(x, y, z);
            }
        // The altar itself, facing north.
        Altars.lay(Direction.NORTH, (x, z, block) -> plan.set(x, 0, z, block));

        // Eight lit candles in a ring around it, red and black alternating.
        for (int k = 0; k < 8; k++) {
            // Eight steps of 45 degrees, turned 0.39 radians. k = 0 lands at (round 4.25, round
            // 1.75) = (4, 2).
            double angle = k * Math.PI / 4 + 0.39;   // turned off the axes
            int x = (int) Math.round(Math.cos(angle) * 4.6), z = (int) Math.round(Math.sin(angle) * 4.6);
            // Needs solid ground beneath and an empty cell, so a candle never replaces an altar
            // block or sits over a hole.
            if (!plan.solid(x, -1, z) || !plan.empty(x, 0, z)) continue;
            plan.set(x, 0, z, of(k % 2 == 0 ? Blocks.RED_CANDLE : Blocks.BLACK_CANDLE)
                    .setValue(CandleBlock.CANDLES, dice.between(2, 4))
                    .setValue(CandleBlock.LIT, true));
        }
    }

    // ─── Things ───

    /** Place one prop if its footprint is free; say whether it went. */
    private boolean prop(String name, int x, int y, int z, Direction facing, int variant, boolean on) {
        // The registered block for this prop name; its Prop lists the footprint cells.
        PropBlock block = ModBlocks.prop(name);
        Prop prop = block.prop;
        BlockPos at = new BlockPos(x, y, z);

        // Check every cell first, so a prop is placed whole or not at all.
        for (int cell = 0; cell < prop.cells.length; cell++) {
            // Each footprint cell is placed relative to the anchor and turned by facing.
            BlockPos where = prop.cell(at, facing, cell);
            // Any cell outside the plan, over missing ground or already occupied rejects the whole
            // prop.
            if (!CityPlan.inside(where.getX(), where.getY(), where.getZ())
                    || plan.get(where.getX(), where.getY(), where.getZ()) == null
                    || !plan.empty(where.getX(), where.getY(), where.getZ())) return false;
        }
        for (int cell = 0; cell < prop.cells.length; cell++) {
            BlockPos where = prop.cell(at, facing, cell);
            // Each cell gets its own state from facing, cell index, variant and on.
            plan.set(where.getX(), where.getY(), where.getZ(), block.state(facing, cell, variant, on));
        }
        // Callers use the result to stop a chain, such as a signal rig whose base will not fit or
        // a wire at its first blocked cell.
        return true;
    }

    /**
     * Clockwise from north. wallBeside() walks this order, so it prefers north when several walls
     * qualify.
     */
    private static final Direction[] WAYS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    private Direction anyWay() { return WAYS[dice.upTo(4)]; }

    /** Street furniture, wrecks, interiors, loot and clutter. */
    private void dress() {
        // Props only go into empty cells, so earlier passes claim cells first: masts and lamps
        // before pavement furniture, with litter and campfires taking what is left.
        signals();
        lamps();
        forecourt();
        ropes();
        traffic();
        pavements();
        walls();
        roofs();
        interiors();
        chests();
        litter();
        smoke();
    }

    /** Traffic signals at the four approaches to the crossing. */
    private void signals() {
        // One per approach: a mast by the kerb, an arm out over the road, the signal at its end.
        int inner = AVENUE + 2;          // the kerb line
        // First entry: the mast at (9, -22) on the pavement beside the north approach, the arm
        // stepping west to x 8 and 7, and the head at x = 6 over the road. The other three are the
        // same rig turned.
        int[][] corners = {{inner, -(CROSSING + 5), -1, 0}, {-inner, CROSSING + 5, 1, 0},
                           {CROSSING + 5, inner, 0, -1}, {-(CROSSING + 5), -inner, 0, 1}};
        for (int[] c : corners) {
            Direction outward = c[2] > 0 ? Direction.EAST : c[2] < 0 ? Direction.WEST
                              : c[3] > 0 ? Direction.SOUTH : Direction.NORTH;
            // For the first rig outward is WEST, so the whole rig faces SOUTH.
            Direction facing = outward.getCounterClockWise();  // the way the whole rig faces
            int mast = 5;
            int x = c[0], z = c[1];
            // A base that does not fit drops the whole rig. Later pieces are still tried one by
            // one and may each fail.
            if (!prop("pole_base", x, 0, z, facing, 0, false)) continue;
            for (int y = 1; y < mast; y++) prop("pole", x, y, z, facing, 0, false);
            boolean warped = dice.chance(0.3);
            prop("pole_elbow", x, mast, z, facing, 0, false);
            for (int out = 1; out <= 2; ++out)
                prop("pole_arm", x + c[2] * out, mast, z + c[3] * out, facing, 0, false);
            // The head's variant is 0 or 1, and whether it is on is a coin toss.
            prop(warped ? "signal_head_broken" : "signal_head", x + c[2] * 3, mast, z + c[3] * 3,
                 facing, dice.upTo(2), dice.chance(0.5));
        }
    }

    /** Street lamps along the avenues, and utility poles with their wires. */
    private void lamps() {
        // Street lamps on both sides of each avenue, facing the road.
        for (int band = 26; band + 3 <= EDGE; band += 11) {
            // band takes only 26 and 37, since 48 + 3 passes 50. Each band gives eight lamps: both
            // sides, both ends, both avenues.
            for (int side = -1; side <= 1; side += 2) {
                for (int end = -1; end <= 1; end += 2) {
                    // x = ±8 is the kerb line beside the north–south avenue; a lamp on the east
                    // side faces west, toward the road.
                    lamp(side * 8, end * band, side > 0 ? Direction.WEST : Direction.EAST);
                    lamp(end * band, side * 8, side > 0 ? Direction.NORTH : Direction.SOUTH);
                }
            }
        }

        // A utility pole on each diagonal.
        for (int x1 = -1; x1 <= 1; x1 += 2)
            for (int z1 = -1; z1 <= 1; z1 += 2) {
                // Posts at (±29, ±29), a walkable cell between the near row's end and the alley.
                int post = AVENUE + 22;
                int at = plan.top(x1 * post, z1 * post);
                // Skipped when anything already stands there.
                if (at != -1) continue;
                // Six pole segments from y 0 to 5, with the top at 6.
                for (int y = 0; y < 6; y++) prop("utility_pole", x1 * post, y, z1 * post, Direction.NORTH, 0, false);
                prop("utility_pole_top", x1 * post, 6, z1 * post, x1 > 0 ? Direction.NORTH : Direction.SOUTH, 0, false);
                // The wire runs inward along x, sagging here and there, and ends snapped.
                for (int i = 1; i <= 9; i++) {
                    // The wire steps inward from |x| = 28 to 20 at height 6 on the pole's z line;
                    // the ninth segment is the snapped end.
                    int px = x1 * post - x1 * i;
                    String wire = i == 9 ? "wire_snapped" : dice.chance(0.2) ? "wire_low" : "wire_straight";
                    // The first refused cell ends the wire.
                    if (!prop(wire, px, 6, z1 * post, x1 > 0 ? Direction.SOUTH : Direction.NORTH, 0, false)) break;
                }
            }
    }

    /** One street lamp, or just its stump. */
    private void lamp(int x, int z, Direction face) {
        // Only on bare ground, and nothing else goes up unless the base fits.
        if (plan.top(x, z) != -1) return;
        if (!prop("pole_base", x, 0, z, face, 0, false)) return;
        if (dice.chance(0.2)) return;                 // some are only a stump
        for (int y = 1; y < 5; y++) prop("pole", x, y, z, face, 0, false);
        // Lit on a 0.3 chance.
        prop("street_lamp", x, 5, z, face, 0, dice.chance(0.3));
    }

    /** Cars in the lanes and on the car park decks. */
    private void traffic() {
        // In the lanes: some wrecked or flipped, some facing against the traffic.
        String[] kinds = {"car_sedan", "car_sedan", "car_sedan_wrecked", "car_sedan_wrecked",
                "car_sedan_flipped", "car_taxi", "kei_truck"};
        // Two lanes each way, at 2 and 5 from the centre line.
        Integer[] lanes = {-5, -2, 2, 5};    // the four lanes of each avenue
        int placed = 0;
        for (int tries = 0; tries < 160 && placed < 13; tries++) {
            boolean north = dice.chance(0.5);
            // 13 to 45 along the avenue, on either side of the crossing.
            int along = dice.between(13, EDGE - 5) * (dice.chance(0.5) ? 1 : -1);
            int across = dice.pick(lanes);
            boolean wrongWay = dice.chance(0.25);               // facing the wrong way
            Direction facing = north ? (across < 0 != wrongWay ? Direction.NORTH : Direction.SOUTH)
                                     : (across < 0 != wrongWay ? Direction.EAST : Direction.WEST);
            // Cars in the negative lanes face north or east, and those in the positive lanes face
            // south or west; wrongWay reverses that.
            int x = north ? across : along, z = north ? along : across;
            // Skips spots near the crossing and spots where anything already stands.
            if (Math.abs(x) + Math.abs(z) < CROSSING + 1 || plan.top(x, z) != -1) continue;
            String kind = dice.pick(kinds);
            if (!clearRound(x, z, facing)) continue;           // room for the whole car on open road
            // Only cars that actually fit count, which caps the lanes at 13.
            if (prop(kind, x, 0, z, facing, dice.upTo(3), false)) placed++;
        }

        // Cars on every deck of the car parks.
        for (Built building : built) {
            if (building.look().glass() != AIR) continue;
            // Each deck's top surface is at y mod 4 = 3, so cars stand at y 4, 8 and so on, up to
            // roof + 1.
            for (int deck = 4; deck <= building.roof() + 1; deck += 4) {
                for (int car = 0; car < 4; car++) {
                    // Kept two cells in from the outer ring.
                    int x = dice.between(building.fromX() + 2, building.toX() - 2);
                    // Stop short of the far edge, leaving room for the car's length.
                    int z = dice.between(building.fromZ() + 2, building.toZ() - 4);
                    // Cars that do not fit beside columns, walls or other cars are dropped
                    // silently.
                    prop(dice.chance(0.7) ? "car_sedan" : "kei_truck", x, deck, z,
                            dice.chance(0.5) ? Direction.NORTH : Direction.SOUTH, dice.upTo(3), false);
                }
            }
        }
    }

    /** Whether the ground around a car's spot is open road. */
    private boolean clearRound(int x, int z, Direction facing) {
        // Checks a 5 by 3 box, from one cell ahead of the car to three behind it along facing and
        // one to either side. Every cell must be road with nothing standing on it.
        for (int ahead = -1; ahead <= 3; ahead++)
            for (int wide = -1; wide <= 1; wide++) {
                int px = x - facing.getStepX() * ahead + facing.getStepZ() * wide;
                int pz = z - facing.getStepZ() * ahead + facing.getStepX() * wide;
                if (plan.top(px, pz) != -1 || !road(px, pz)) return false;
            }
        return true;
    }

    /** The station forecourt: a dog statue, benches, street furniture and ticket gates. */
    private void forecourt() {
        // Offsets run from the station's crossing-side corner back toward the crossing: on the
        // south-east plot, with the corner at (17, 17), the dog statue stands at (14, 14).
        if (stationPlot == null) return;
        int east = stationPlot.east(), south = stationPlot.south();
        // A dog statue before the station, benches beside it, and street furniture around the forecourt.
        prop("dog_statue", stationX - east * 3, 0, stationZ - south * 3, east > 0 ? Direction.WEST : Direction.EAST, 0, false);
        prop("bench", stationX - east, 0, stationZ + south, east > 0 ? Direction.WEST : Direction.EAST, 0, false);
        prop("bench", stationX + east, 0, stationZ - south, south > 0 ? Direction.NORTH : Direction.SOUTH, 0, false);
        prop("planter", stationX - east * 5, 0, stationZ + south * 2, east > 0 ? Direction.WEST : Direction.EAST, 0, false);
        prop("phone_booth", stationX + east * 9, 0, stationZ - south * 4, south > 0 ? Direction.NORTH : Direction.SOUTH, 0, false);
        prop("bus_stop", stationX - east * 5, 0, stationZ + south * 8, east > 0 ? Direction.WEST : Direction.EAST, 0, false);
        prop("post_box", stationX - east * 2, 0, stationZ + south * 10, east > 0 ? Direction.WEST : Direction.EAST, 0, false);
        prop("bicycle", stationX + east * 3, 0, stationZ - south * 2, east > 0 ? Direction.WEST : Direction.EAST, 0, false);
        prop("bicycle_fallen", stationX + east * 5, 0, stationZ - south * 3, south > 0 ? Direction.NORTH : Direction.SOUTH, 0, false);
        // Ticket gates across both fronts, some missing.
        int gateX = (stationPlot.fromX() + stationPlot.toX()) / 2 + east * 3;
        // Both are the whole plot's midpoint plus 3 in the quarter's direction: on 11..28 that is
        // 19 + 3 = 22.
        int gateZ = (stationPlot.fromZ() + stationPlot.toZ()) / 2 + south * 3;
        // Seven gates along each front line, each kept on a 0.75 chance. On the south-east plot
        // they cover 19 to 25, the same cells as the openings station() cut.
        for (int i = -3; i <= 3; i++) {
            if (dice.chance(0.75)) prop("ticket_gate", stationX, 0, gateZ + i,
                    east > 0 ? Direction.WEST : Direction.EAST, 0, false);
            if (dice.chance(0.75)) prop("ticket_gate", gateX + i, 0, stationZ,
                    south > 0 ? Direction.NORTH : Direction.SOUTH, 0, false);
        }

    }

    /** Shimenawa ropes strung between two posts across the alleys. */
    private void ropes() {
        for (int side = -1; side <= 1; side += 2)
            for (int column = -1; column <= 1; column += 2) {
                // About a third of the quarters are skipped on the 0.35 roll.
                if (dice.chance(0.35)) continue;
                // Posts at |x| = 29 and 34 on z = ±12, the walkable cells either side of the
                // alley. The rope runs over 30 to 33 between them.
                int z = column * 12, nearX = side * 29, farX = side * 34;
                // Both posts need bare ground, or the quarter gets no rope.
                if (plan.top(nearX, z) != -1 || plan.top(farX, z) != -1) continue;
                // The two posts the rope hangs between.
                prop("shimenawa_post", nearX, 0, z, Direction.NORTH, 0, false);
                prop("shimenawa_post", farX, 0, z, Direction.NORTH, 0, false);
                for (int x = 0; x < 4; x++)
                    prop("shimenawa", side * (30 + x), 0, z, Direction.NORTH, 0, false);
            }
    }

    /** Desks, chairs and ceiling lights on each floor of the buildings. */
    private void interiors() {
        for (Built building : built) {
            if (building.look().glass() == AIR) continue;   // not the car parks
            // Needs six cells each way, so there is a room inside the walls.
            if (building.toX() - building.fromX() < 5 || building.toZ() - building.fromZ() < 5) continue;
            // Floor area inside the walls: a building on 11..28 each way gives 16 × 16 = 256,
            // which means 7 desks and 5 lights per floor.
            int area = (building.toX() - building.fromX() - 1) * (building.toZ() - building.fromZ() - 1);
            // Floors start on the y = 4 slab and step one storey, matching the slabs tower() laid.
            for (int floor = 4; floor < building.roof(); floor += building.look().storey()) {
                // A desk and its chair.
                for (int desk = area / 40 + 1; desk > 0; desk--) {
                    int x = dice.between(building.fromX() + 1, building.toX() - 1);
                    int z = dice.between(building.fromZ() + 1, building.toZ() - 1);
                    // The chair goes one step the way the desk faces, turned to face back toward
                    // it.
                    Direction way = anyWay();
                    // Both the desk and the chair need floor under them.
                    if (plan.solid(x, floor, z) && plan.solid(x + way.getStepX(), floor, z + way.getStepZ())
                            && prop("desk", x, floor + 1, z, way, 0, false))
                        prop(dice.chance(0.3) ? "office_chair_fallen" : "office_chair",
                                x + way.getStepX(), floor + 1, z + way.getStepZ(), way.getOpposite(), 0, false);
                }
                // Ceiling lights, some hanging loose, some only a cable.
                int ceiling = floor + building.look().storey() - 1;
                // Each light hangs at the ceiling, the layer just under the next slab, and only if
                // that slab is still solid.
                for (int light = area / 55 + 1; light > 0; light--) {
                    int x = dice.between(building.fromX() + 1, building.toX() - 1);
                    int z = dice.between(building.fromZ() + 1, building.toZ() - 1);
                    // Only under a ceiling that is still there.
                    if (!plan.solid(x, ceiling + 1, z)) continue;
                    // r picks the kind: under 0.55 a fixed light, under 0.80 a hanging one, and
                    // the rest a bare cable. Only r under 0.08 is switched on.
                    float r = dice.unit();
                    prop(r < 0.55f ? "ceiling_light" : r < 0.80f ? "ceiling_light_hanging" : "hanging_cable_1",
                            x, ceiling, z, anyWay(), 0, r < 0.08f);
                }
            }
        }
    }

    /** Loot chests: a handful inside the buildings, at most one per building. */
    private void chests() {
        // Aims for 7 to 10 chests in up to 400 tries.
        int want = dice.between(7, 10);
        // plan.chests serves both as the count and as the record checked by the one-per-building
        // test.
        for (int tries = 0; tries < 400 && plan.chests.size() < want; tries++) {
            Built b = built.get(dice.upTo(built.size()));
            // Buildings narrower than 5 cells either way are skipped.
            if (b.toX() - b.fromX() < 4 || b.toZ() - b.fromZ() < 4) continue;
            // On the ground or on any floor.
            int storeys = (b.roof() - 4) / b.look().storey();
            // pick -1 means the paving at y = -1; otherwise it is a slab at 4 + pick × storey.
            // Roof 16 with storey 4 allows slabs at 4, 8, 12 and 16.
            int pick = dice.between(-1, storeys);
            int y = pick < 0 ? -1 : 4 + pick * b.look().storey();   // ground floor sits on the paving
            int x = dice.between(b.fromX() + 1, b.toX() - 1);
            int z = dice.between(b.fromZ() + 1, b.toZ() - 1);
            // A wall behind it, floor under it, and room above.
            Direction wall = wallBeside(x, y + 1, z);
            if (wall == null || !plan.solid(x, y, z)) continue;
            // The chest's cell must exist and be empty, and the cell above it empty too.
            if (!plan.empty(x, y + 1, z) || plan.get(x, y + 1, z) == null) continue;
            if (!plan.empty(x, y + 2, z)) continue;
            // No two in one building.
            boolean near = false;
            // Any chest already inside this building's rectangle rules the building out, whatever
            // floor that chest is on.
            for (int[] other : plan.chests) near |= other[0] >= b.fromX() && other[0] <= b.toX()
                    && other[2] >= b.fromZ() && other[2] <= b.toZ();
            if (near) continue;
            plan.set(x, y + 1, z, of(Blocks.CHEST).setValue(ChestBlock.FACING, wall.getOpposite()));
            plan.chests.add(new int[]{x, y + 1, z});
        }
    }

    /** A campfire smoking on top of each rubble heap. */
    private void smoke() {
        for (int[] peak : hills) {
            // A top of 0 or more means something stands there, normally the heap. The campfire
            // goes in the existing empty cell above it.
            int top = plan.top(peak[0], peak[1]);
            if (top >= 0 && plan.empty(peak[0], top + 1, peak[1]) && plan.get(peak[0], top + 1, peak[1]) != null)
                plan.set(peak[0], top + 1, peak[1], of(Blocks.CAMPFIRE));
        }
    }

    /** A side of (x, y, z) with a solid wall two blocks high, or null. */
    private Direction wallBeside(int x, int y, int z) {
        // Returns the first of north, east, south and west that qualifies.
        for (Direction way : WAYS)
            if (plan.solid(x + way.getStepX(), y, z + way.getStepZ())
                    && plan.solid(x + way.getStepX(), y + 1, z + way.getStepZ()))
                return way;
        return null;
    }

    /** Street furniture on the pavements. */
    private void pavements() {
        for (int z = -EDGE + 1; z < EDGE; z++) {
            for (int x = -EDGE + 1; x < EDGE; x++) {
                // Only walkable pavement with nothing standing on it, and at least 26 out in |x| +
                // |z|.
                if (!walk(x, z) || plan.top(x, z) != -1) continue;
                if (Math.abs(x) + Math.abs(z) < 26) continue;   // keep clear of the centre
                float roll = dice.at(x, 0, z, 70);
                // beside means road to the east or west, across means road to the north or south.
                boolean beside = road(x + 1, z) || road(x - 1, z);       // a road to the east or west
                boolean across = road(x, z + 1) || road(x, z - 1);
                Direction wall = wallBeside(x, 0, z);

                // Guard rails along the avenue kerbs.
                boolean alongAvenue = Math.min(Math.abs(x), Math.abs(z)) <= AVENUE + 3;
                // These cells lie within 10 of an axis, on the pavement strip beside an avenue.
                // beside != across excludes cells touching road on both axes, and the Chebyshev
                // test keeps rails 24 or more out. Such cells never get other furniture, rail or
                // not.
                if (alongAvenue && beside != across && Math.max(Math.abs(x), Math.abs(z)) > 23) {
                    // A patch value over 0.42 places a rail, facing EAST when the road is east or
                    // west of the cell and NORTH otherwise. A roll under 0.12 bends it.
                    if (dice.patch(beside ? z : x, beside ? x : z, 5, 71) > 0.42f)
                        prop(roll < 0.12f ? "guard_rail_bent" : "guard_rail", x, 0, z,
                                beside ? Direction.EAST : Direction.NORTH, 0, false);
                    continue;
                }
                if (wall != null) {
                    // Against a wall: machines, benches, bicycles, facing out.
                    Direction face = wall.getOpposite();
                    // Against a wall the roll picks in order: vending machine under 0.09, bench to
                    // 0.13, post box to 0.145, bicycle to 0.20, planter to 0.23, and nothing above
                    // that.
                    if (roll < 0.09f) prop("vending_machine", x, 0, z, face, dice.upTo(3), dice.chance(0.4));
                    else if (roll < 0.13f) prop("bench", x, 0, z, face, 0, false);
                    else if (roll < 0.145f) prop("post_box", x, 0, z, face, 0, false);
                    else if (roll < 0.20f) prop(dice.chance(0.5) ? "bicycle" : "bicycle_fallen", x, 0, z, face.getClockWise(), 0, false);
                    else if (roll < 0.23f) prop("planter", x, 0, z, face, 0, false);
                    // Open ground gets something only on a roll under 0.04.
                    continue;
                }
                // Open ground: now and then a fallen machine, a booth, a stop or a bollard.
                if (roll < 0.012f) prop("vending_machine_fallen", x, 0, z, anyWay(), 0, false);
                else if (roll < 0.020f) prop("phone_booth", x, 0, z, anyWay(), 0, false);
                else if (roll < 0.028f) prop("bus_stop", x, 0, z, anyWay(), 0, false);
                else if (roll < 0.040f) prop(dice.chance(0.5) ? "bollard" : "bollard_bent", x, 0, z, anyWay(), 0, false);
            }
        }
    }

    /** Things on the building fronts: awnings, signs, talismans and air-conditioning units. */
    private void walls() {
        for (int z = -EDGE + 1; z < EDGE; z++) {
            for (int x = -EDGE + 1; x < EDGE; x++) {
                // Skips plot cells and missing columns.
                if (plot(x, z) || plan.get(x, 0, z) == null) continue;
                for (Direction way : WAYS) {
                    int wx = x + way.getStepX(), wz = z + way.getStepZ();
                    // Only cells directly outside a plot cell; out points away from the building.
                    if (!plot(wx, wz)) continue;
                    Direction out = way.getOpposite();
                    // Within 10 of an axis, or inside the |x| + |z| = 30 line near the crossing.
                    boolean onAvenue = Math.min(Math.abs(x), Math.abs(z)) <= AVENUE + 3
                            || Math.abs(x) + Math.abs(z) <= 30;
                    // The salt includes the direction, so each side of a cell rolls on its own. A
                    // roll under 0.30 hangs an awning at y 3, torn under 0.05. The wall needs
                    // solid at y 3 and, at y 1, a block that is present but not solid.
                    float roll = dice.at(x, 3, z, 80 + way.get2DDataValue());

                    // Over a shopfront: an awning, sometimes torn.
                    if (plan.solid(wx, 3, wz) && !plan.solid(wx, 1, wz) && plan.get(wx, 1, wz) != null && !plan.get(wx, 1, wz).isAir()
                            && roll < 0.30f)
                        prop(roll < 0.05f ? "awning_torn" : "awning", x, 3, z, out, 0, false);

                    // Thresholds run from the top. Over 0.93 gives a vertical sign on a wall solid
                    // from 6 to 8; otherwise over 0.89 a box sign at 5; otherwise over 0.86 a
                    // talisman at y 1 or 2, kept off the rim.
                    if (onAvenue) {
                        // On the avenues: signs up high, paper talismans low on the walls.
                        if (roll > 0.93f && solidWall(wx, wz, 6, 3))
                            prop(dice.chance(0.3) ? "sign_vertical_broken" : "sign_vertical", x, 6, z, out, dice.upTo(4), dice.chance(0.35));
                        else if (roll > 0.89f && solidWall(wx, wz, 5, 1))
                            prop("sign_box", x, 5, z, out, dice.upTo(4), dice.chance(0.35));
                        else if (roll > 0.86f && solidWall(wx, wz, 1, 2) && Math.abs(x) + Math.abs(z) < EDGE - 2)
                            prop(dice.pick(new String[]{"talisman_wall_a", "talisman_wall_b", "talisman_wall_c"}),
                                 x, 1 + dice.upTo(2), z, out, 0, false);
                    } else {
                        // Elsewhere: air-conditioning units up the walls.
                        int high = 5 + dice.upTo(14);
                        // high is 5 to 18. The unit needs solid wall at that height, so it only
                        // lands on buildings that reach it.
                        if (roll > 0.82f && solidWall(wx, wz, high, 1))
                            prop(dice.chance(0.25) ? "ac_unit_hanging" : "ac_unit", x, high, z, out, 0, false);
                    }
                }
            }
        }
    }

    /**
     * True when every cell from low to low + tall - 1 in that column is solid; tall 3 from 6
     * checks 6, 7 and 8.
     */
    private boolean solidWall(int x, int z, int low, int tall) {
        for (int h = low; h < low + tall; h++) if (!plan.solid(x, h, z)) return false;
        return true;
    }

    /** Aerials, trusses and vents on the roofs. */
    private void roofs() {
        for (Built building : built) {
            if (building.look().glass() == AIR) continue;     // not the car parks
            // The parapet layer. Items stand at this height on the roof slab, inside the parapet
            // ring.
            int edge = building.roof() + 1;
            // At least two tries, plus one per 60 of footprint: 17 × 17 gives 2 + 4 = 6.
            for (int item = 2 + (building.toX() - building.fromX()) * (building.toZ() - building.fromZ()) / 60; item > 0; item--) {
                int x = dice.between(building.fromX() + 1, building.toX() - 1);
                int z = dice.between(building.fromZ() + 1, building.toZ() - 1);
                // Only on an intact roof slab with free space above it.
                if (!plan.solid(x, edge - 1, z) || !plan.empty(x, edge, z)) continue;
                // 0 gives an antenna, 1 a truss (bent on a 0.3 chance), and 2 to 4 a vent.
                switch (dice.upTo(5)) {
                    case 0 -> prop("antenna", x, edge, z, anyWay(), 0, false);
                    case 1 -> prop(dice.chance(0.3) ? "truss_bent" : "truss", x, edge, z, anyWay(), 0, false);
                    default -> prop("rooftop_vent", x, edge, z, anyWay(), 0, false);
                }
            }
        }
    }

    /** Rubble and glass on the ground, and cones and barriers at the edges of holes. */
    private void litter() {
        for (int z = -EDGE + 1; z < EDGE; z++) {
            for (int x = -EDGE + 1; x < EDGE; x++) {
                // Skips Chebyshev under 6 around the centre, and missing columns.
                if (Math.max(Math.abs(x), Math.abs(z)) < SHOP + 1 || plan.get(x, 0, z) == null) continue;
                // Needs an empty cell on solid ground.
                if (!plan.empty(x, 0, z) || !plan.solid(x, -1, z)) continue;

                float roll = dice.at(x, 0, z, 90);
                boolean walled = plan.solid(x + 1, 0, z) || plan.solid(x - 1, 0, z)
                              || plan.solid(x, 0, z + 1) || plan.solid(x, 0, z - 1);
                boolean skirting = plan.empty(x + 1, -1, z) || plan.empty(x - 1, -1, z)
                                || plan.empty(x, -1, z + 1) || plan.empty(x, -1, z - 1);
                // Most rubble against walls, little in the open or inside the plots.
                float rubbleChance = plot(x, z) ? 0.010f : walled ? 0.09f : 0.012f;

                // skirting means a neighbour's surface at y = -1 is empty, so the cell borders a
                // hole. There a roll under 0.20 places a barrier (under 0.07), a cone (under 0.14)
                // or a fallen cone.
                if (skirting && roll < 0.20f)
                    prop(roll < 0.07f ? "road_barrier" : roll < 0.14f ? "traffic_cone" : "traffic_cone_fallen", x, 0, z, anyWay(), 0, false);
                else if (roll < rubbleChance) {
                    String[] mess = {"rubble_small_a", "rubble_small_b", "rubble_medium_a", "rubble_medium_b",
                                     "rubble_large_a", "rebar_floor", "glass_shards", "glass_shards"};
                    // Any facing, variant 0 or 1. The piece is dropped whenever its footprint is
                    // not free.
                    prop(dice.pick(mess), x, 0, z, anyWay(), dice.upTo(2), false);
                }
            }
        }
    }
}
