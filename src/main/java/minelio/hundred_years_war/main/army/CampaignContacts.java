/*
 * Defines the two campaign contact NPC kinds, French and English envoy shieldmen, using side 0 for
 * France and 1 for England throughout. Spawn entry ids are mapped to a side, an entity type and a
 * display name. Names are wrapped in the NAME_KEY translation, with older envoy names replaced by
 * pooled names. An operator command summons a contact after checking the position, and initialize
 * applies faction, side tag, immobile flags and the name before the entity is added. The side tags
 * set here are what CampaignContactChunks uses to recognise contacts.
 */
package minelio.hundred_years_war.main.army;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.npc.NpcNamePool;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.NpcFaction;

/**
 * Campaign contact NPCs: entry names, quest names, the setup command and initialization.
 */
public final class CampaignContacts {
    private CampaignContacts() {
    }

    /**
     * True only when the top-level custom name is a translation with NAME_KEY, which makes naming
     * idempotent.
     */
    public static boolean hasQuestName(Entity entity) {
        return entity.getCustomName() != null
                && entity.getCustomName().getContents() instanceof TranslatableContents key
                && NAME_KEY.equals(key.getKey());
    }

    /**
     * Any side other than 0 draws an English name. A null name or one containing an envoy key is
     * replaced by a pooled name seeded from the UUID; any other custom name is copied and kept as
     * the translation argument.
     */
    public static void prepareName(BaseCombatEntity entity, int side) {
        if (hasQuestName(entity)) {
            return;
        }
        Component legacyName = entity.getCustomName();
        Component baseName = legacyName == null || legacyName(legacyName)
                ? NpcNamePool.create(side == 0 ? "france" : "england", entity.getUUID())
                : legacyName.copy();
        entity.setCustomName(Component.translatable(NAME_KEY, baseName));
        entity.setCustomNameVisible(true);
    }

    /**
     * Searches the component and its siblings depth-first for any key with the envoy prefix.
     */
    private static boolean legacyName(Component name) {
        if (name.getContents() instanceof TranslatableContents key
                && key.getKey().startsWith("campaign.hundred_years_war.envoy.")) {
            return true;
        }
        for (Component sibling : name.getSiblings()) {
            if (legacyName(sibling)) {
                return true;
            }
        }
        return false;
    }

    public static final String NAME_KEY = "campaign.hundred_years_war.contact_name";

    /**
     * Runs only on the server and leaves entities carrying neither side tag unchanged.
     */
    public static void migrateLegacyName(BaseCombatEntity entity) {
        if (entity.level().isClientSide || hasQuestName(entity)) {
            return;
        }
        if (entity.getTags().contains(FRENCH_TAG)) {
            prepareName(entity, 0);
        } else if (entity.getTags().contains(ENGLISH_TAG)) {
            prepareName(entity, 1);
        }
    }

    public static final String FRENCH_TAG = "hyw_red_palace_french_envoy";
    public static final String ENGLISH_TAG = "hyw_red_palace_english_envoy";
    public static final ResourceLocation FRENCH_ENTRY = ResourceLocation.tryParse("hundred_years_war:red_palace_french_envoy");
    public static final ResourceLocation ENGLISH_ENTRY = ResourceLocation.tryParse("hundred_years_war:red_palace_english_envoy");

    /**
     * Returns 0 for the French entry, 1 for the English entry and -1 for every other id, including
     * null.
     */
    public static int entrySide(ResourceLocation id) {
        if (FRENCH_ENTRY.equals(id)) {
            return 0;
        }
        if (ENGLISH_ENTRY.equals(id)) {
            return 1;
        }
        return -1;
    }

    /**
     * Non-contact ids resolve through the registry or give null; contact ids map to their side's
     * shieldman type.
     */
    public static EntityType<?> entryType(ResourceLocation id) {
        int side = entrySide(id);
        if (side < 0) {
            return BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        }
        return BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(
                "hundred_years_war:" + (side == 0 ? "french_shieldman" : "english_shieldman")));
    }

    /**
     * Falls back to the raw id text when no entity type is registered for it.
     */
    public static Component entryName(ResourceLocation id) {
        int side = entrySide(id);
        if (side < 0) {
            EntityType<?> type = entryType(id);
            return type == null ? Component.literal(id.toString()) : type.getDescription();
        }
        return Component.translatable("gui.hundred_years_war.spawn_point.contact."
                + (side == 0 ? "france" : "england"));
    }

    /**
     * Builds /hyw_campaign summon france|england [position] at permission level 2; without a
     * position the source's own position is used. contactSide copies the loop variable so the
     * lambdas capture a fixed value.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        var summon = Commands.literal("summon");
        for (int side = 0; side < 2; side++) {
            int contactSide = side;
            summon.then(Commands.literal(side == 0 ? "france" : "england")
                    .executes(context -> summon(context.getSource(), contactSide, context.getSource().getPosition()))
                    .then(Commands.argument("position", Vec3Argument.vec3())
                            .executes(context -> summon(context.getSource(), contactSide,
                                    Vec3Argument.getVec3(context, "position")))));
        }
        dispatcher.register(Commands.literal("hyw_campaign").requires(source -> source.hasPermission(2))
                .then(summon));
    }

    /**
     * Returns 1 on success and 0 on any failure, and every failure reports the same
     * invalid-position message.
     */
    private static int summon(CommandSourceStack source, int side, Vec3 position) {
        ServerLevel level = source.getLevel();
        BlockPos block = BlockPos.containing(position);
        // Reject unloaded, outside-border and out-of-height positions with a command error.
        if (!level.hasChunkAt(block) || !level.getWorldBorder().isWithinBounds(block)
                || block.getY() < level.getMinBuildHeight() || block.getY() >= level.getMaxBuildHeight()) {
            return failed(source);
        }
        BaseCombatEntity entity = side == 0
                ? HywEntityRegistry.FRENCH_SHIELDMAN.get().create(level)
                : HywEntityRegistry.ENGLISH_SHIELDMAN.get().create(level);
        if (entity == null) {
            return failed(source);
        }
        entity.setEquipment(side == 0 ? 2 : 1);
        // The contact faces back toward the command source with pitch zero: a source yaw of 90
        // gives a yaw of 270.
        entity.moveTo(position.x, position.y, position.z, source.getRotation().y + 180.0F, 0.0F);
        entity.setImmediateVisualRotation(entity.getYRot(), entity.getYRot(), entity.getXRot());
        // The collision test runs after moveTo because the bounding box depends on the final
        // position.
        if (!level.noCollision(entity)) {
            return failed(source);
        }
        // initialize runs before addFreshEntity so that the NPC enters the world already tagged
        // and named, and its home is the block it was moved to.
        initialize(entity, side);
        if (!level.addFreshEntity(entity)) {
            return failed(source);
        }
        source.sendSuccess(() -> Component.translatable("campaign.hundred_years_war.setup.summoned",
                entity.getDisplayName()), false);
        return 1;
    }

    /**
     * Unlike prepareName, this rejects any side other than 0 or 1 with an exception.
     */
    public static void initialize(BaseCombatEntity entity, int side) {
        if (side != 0 && side != 1) {
            throw new IllegalArgumentException("Invalid contact side");
        }
        var faction = side == 0 ? NpcFaction.FRANCE : NpcFaction.ENGLAND;
        faction.assignTo(entity);
        // Replace the side marker rather than leaving a conflicting tag on the NPC.
        entity.removeTag(side == 0 ? ENGLISH_TAG : FRENCH_TAG);
        entity.addTag(side == 0 ? FRENCH_TAG : ENGLISH_TAG);
        // Contacts stay where they are placed: no AI, invulnerable, persistent and
        // without supply needs.
        entity.setNoAi(true);
        entity.setInvulnerable(true);
        entity.setPersistenceRequired();
        entity.setRequiresSupply(false);
        // The home is the current block, so callers must position the entity before calling
        // initialize.
        entity.setHomePosition(entity.blockPosition());
        prepareName(entity, side);
    }

    private static int failed(CommandSourceStack source) {
        source.sendFailure(Component.translatable("campaign.hundred_years_war.setup.invalid_position"));
        return 0;
    }
}
