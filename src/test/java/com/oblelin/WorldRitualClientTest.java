package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.boss.BossData;
import com.oblelin.boss.BossMessage;
import com.oblelin.boss.Rituals;
import com.oblelin.boss.SummonInfo;
import com.oblelin.client.boss.BossCamera;
import com.oblelin.client.boss.SummonScreen;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.registry.ModItems;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** Job 37 in the client dist: the altar's use opens the summon screen, BEGIN starts the ritual or is refused. */
class WorldRitualClientTest {
    /** The far plane of the last frame's terrain fog, as the listeners left it. */
    static float fog;

    static {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ViewportEvent.RenderFog.class, e -> {
            if (e.getMode() == FogRenderer.FogMode.FOG_TERRAIN) fog = e.getFarPlaneDistance();
        });
    }

    static String refusal() {
        var message = Minecraft.getInstance().gui.overlayMessage;
        String key = message == null ? "" : ((TranslatableContents) message.getContents()).getKey();
        Minecraft.getInstance().gui.setOverlayMessage(null, false);
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /** The screen's BEGIN payload; the server handles it on its next tick. */
    static void begin(BossMessage message) {
        BossNet.toServer(message);
        Host.tick(1);
    }

    @Test
    void altarOpensTheScreenAndBeginRaisesTheBossOrIsRefused() {
        ServerPlayer player = Host.viewer();
        Host.tick(130); // a clock well past the summon shot's length
        BlockPos altar = WorldBossTest.altar(1600);
        player.connection.teleport(altar.getX() + 0.5, 64, altar.getZ() + 4.5, 180, 0);
        Minecraft mc = Minecraft.getInstance();
        try {
            player.gameMode.useItemOn(player, Host.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false));
            assertInstanceOf(SummonScreen.class, mc.screen);

            begin(BossMessage.begin(altar, 1));
            assertEquals("scroll", refusal());
            begin(BossMessage.begin(altar, 4));
            assertEquals("altar", refusal());

            ItemStack scroll = new ItemStack(ModItems.TEN_SHADOWS_SCROLL.get());
            player.getInventory().add(scroll);
            begin(BossMessage.begin(altar, 2));
            assertTrue(scroll.isEmpty(), "the scroll was not spent");
            begin(BossMessage.begin(altar, 2));
            assertEquals("under_way", refusal());
            assertTrue(BossHooks.has(player, "mahoraga/summon"));

            Host.tick(56);
            var risen = Host.level().getEntitiesOfClass(MahoragaEntity.class, new AABB(altar).inflate(4), e -> true);
            assertEquals(1, risen.size());
            assertEquals(2, risen.get(0).seals());
            // the RITUAL message's start time (l) times the summon shot, still running
            assertTrue(BossCamera.hold(0) > 0.5f);
            // job 50: the altar's city air thickens the fog around it
            assertTrue(fog < 150, "city fog: " + fog);
        } finally {
            Rituals.end(Host.level(), new BossData.Site(Host.level().dimension().location().toString(), altar), false);
            mc.setScreen(null);
            Host.tick(130);
            player.connection.teleport(0.5, 64, 0.5, 0, 0);
        }
    }

    /** A pouch of 65 entries: the screen's data still reads whole, the names after it included. */
    @Test
    void aLongPouchLeavesTheScreenDataWhole() {
        SummonInfo info = new SummonInfo();
        for (int i = 0; i < 65; i++) info.pouch.get(0).add(new SummonInfo.Reward("minecraft:stone", 1, 1));
        info.bound.add("Starter");
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        info.write(buffer);
        assertEquals(List.of("Starter"), SummonInfo.read(buffer).bound);
    }
}
