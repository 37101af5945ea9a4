/*
 * Drives structure capture on the server. Every ten ticks it finds the living participants
 * standing inside each placed building and groups them by relation subject. A two-thirds majority
 * then advances or decays that building's StructureCaptureState. Buildings that still have
 * progress stay in the active set, so the next step revisits them even when nobody is left inside
 * and their progress can decay. The static initialize seeds each building's owner and capture time
 * from template attributes once, and loot checks also call it before they read ownership. Each
 * building with progress gets one boss bar, which is dropped once the building stops showing
 * progress.
 */
package minelio.hundred_years_war.main.template.capture;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.PlayerRelationData;
import minelio.hundred_years_war.main.utils.RelationIdentity;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public final class StructureCaptureManager {
    /**
     * Capture runs only on game ticks that are a multiple of this value (1000 and 1010, not 1005).
     * The same value is passed to advance as the elapsed time, so progress stays in game ticks.
     */
    private static final int STEP_TICKS = 10;
    /**
     * One boss bar per building ID. showBar creates an entry on first use, and tick removes it
     * when the building was not displayed in that step.
     */
    private final Map<UUID, ServerBossEvent> bars = new HashMap<>();
    /**
     * Buildings that still had progress after the last step; they are checked again even when
     * empty so their progress can decay.
     */
    private final Set<UUID> active = new HashSet<>();

    /**
     * BUILDING means a construction task exists for the building; progress is then frozen and the
     * bar shows a waiting title.
     */
    private enum Readiness { READY, BUILDING }

    /**
     * Owner seeding happens only on the first call for a state. Attributes come from cached
     * metadata or, when none is cached, from the loaded template; if both are missing, the
     * attributes are empty, giving no owner and the default 60 seconds. The capture time is
     * re-read from metadata on every call, so edited metadata reaches existing buildings, and the
     * registry is marked dirty only when the clamped value actually changes.
     */
    public static void initialize(PlacedBuildingRegistry registry, PlacedBuilding building) {
        StructureCaptureState state = building.getCaptureState();
        TemplateManager templates = TemplateManager.getInstance();
        TemplateMetadata metadata = templates.getMetadata(building.getTemplateId());
        if (!state.initialized()) {
            Map<String, JsonElement> attributes;
            if (metadata != null) {
                attributes = metadata.getCustomAttributes();
            } else {
                HywStructureTemplate template = templates.loadTemplate(building.getTemplateId());
                attributes = template == null ? Map.of() : template.getCustomAttributes();
            }
            // A missing or unknown owner attribute normalizes to "none", which owner maps to null,
            // leaving the building unclaimed.
            state.initialize(StructureOwnership.owner(StructureOwnership.normalize(
                    attributes.get(StructureOwnership.ATTRIBUTE))));
            state.setDurationSeconds(StructureCaptureSettings.durationSeconds(
                    attributes.get(StructureCaptureSettings.DURATION_ATTRIBUTE)));
            registry.setDirty();
        }
        if (metadata != null && state.setDurationSeconds(StructureCaptureSettings.durationSeconds(
                metadata.getCustomAttributes().get(StructureCaptureSettings.DURATION_ATTRIBUTE)))) {
            registry.setDirty();
        }
    }

    public void tick(ServerLevel level, PlacedBuildingRegistry registry) {
        if (level.getGameTime() % STEP_TICKS != 0) return;
        // Starting from last step's active set means a building emptied since then still gets a
        // decay step.
        Set<UUID> candidates = new HashSet<>(active);
        // Per-step cache of chunk load checks keyed by packed chunk position, shared with
        // hasLoadedArea.
        Map<Long, Boolean> loadedChunks = new HashMap<>();
        Map<UUID, List<LivingEntity>> occupants = new HashMap<>();
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof LivingEntity living) || !participant(living)) continue;
            ChunkPos chunk = new ChunkPos(entity.blockPosition());
            if (!isLoadedChunk(level, chunk.x, chunk.z, loadedChunks)) continue;
            // Only buildings indexed in the entity's own chunk are tested, and an entity inside
            // overlapping bounding boxes counts as an occupant of each.
            for (PlacedBuilding building : registry.getBuildingsInChunk(chunk)) {
                if (!building.getBoundingBox().contains(entity.position())) continue;
                UUID id = building.getBuildingId();
                candidates.add(id);
                occupants.computeIfAbsent(id, ignored -> new ArrayList<>()).add(living);
            }
        }
        Set<UUID> displayed = new HashSet<>();
        // active is rebuilt below from the buildings that still have progress after this step.
        active.clear();
        // Sorting the IDs gives a fixed processing order within each step.
        for (UUID id : candidates.stream().sorted().toList()) {
            PlacedBuilding building = registry.getBuilding(id);
            if (building == null) continue;
            List<LivingEntity> present = occupants.getOrDefault(id, List.of());
            // An empty building with none of its chunks loaded is skipped without advancing, so
            // its progress freezes while unloaded instead of decaying. It also drops out of active
            // and loses its bar.
            if (present.isEmpty() && !hasLoadedArea(level, building, loadedChunks)) continue;
            initialize(registry, building);
            StructureCaptureState state = building.getCaptureState();
            Readiness readiness = BuildingTaskManager.get(level).getTaskByBuildingId(id) == null ? Readiness.READY : Readiness.BUILDING;
            Map<UUID, Integer> counts = new HashMap<>();
            Set<UUID> counted = new HashSet<>();
            int total = 0;
            for (LivingEntity entity : present) {
                // A player riding a puppet is skipped; the puppet itself can still be counted
                // under its owner's identity.
                if (entity instanceof Player && entity.getVehicle() instanceof IPuppet) continue;
                // Puppets count under their owner's UUID and each identity counts once, so a
                // player with three puppets inside adds 1 to total, not 4.
                UUID identity = entity instanceof IPuppet puppet ? puppet.getOwnerUUID() : entity.getUUID();
                if (identity == null || !counted.add(identity)) continue;
                total++;
                // Counts are keyed by subject, so members of one team pool their numbers toward
                // the majority, while total still counts each identity separately.
                UUID subject = StructureOwnership.subject(ServerRelationHelper.getRelationIdentity(entity).ownerUUID());
                if (subject != null) counts.merge(subject, 1, Integer::sum);
            }
            int duration = duration(building);
            // Example: with 5 identities present and 4 from one team, required is 4 and that team
            // is the majority; with only 3 from that team the result is null.
            UUID majority = StructureCaptureState.majority(counts, total);
            // When the majority is the owner's own team, it is swapped for the owner UUID so that
            // advance treats it as defending and decays progress instead of starting a challenge.
            if (majority != null && majority.equals(StructureOwnership.subject(state.owner()))) majority = state.owner();
            // While a building task exists, progress neither grows nor decays.
            if (readiness == Readiness.READY && state.advance(majority, STEP_TICKS, duration)) registry.setDirty();
            // No progress means no bar and no active entry; the bar of such a building is removed
            // after the loop.
            if (state.progressTicks() <= 0) continue;
            active.add(id);
            // The bar shows how many identities belong to the challenger's subject, compared with
            // the two-thirds requirement over everyone present.
            int currentCount = counts.getOrDefault(StructureOwnership.subject(state.challenger()), 0);
            showBar(level, building, duration, readiness, majority, currentCount, StructureCaptureState.requiredParticipants(total));
            displayed.add(id);
        }
        // Iterates over a copy because entries are removed from bars during the loop; removing all
        // players hides the bar from every viewer.
        for (UUID id : new HashSet<>(bars.keySet())) if (!displayed.contains(id)) bars.remove(id).removeAllPlayers();
    }

    /**
     * Excludes dead entities, spectators, creative players, pavises, horses, camels and
     * crew-operated siege weapons. A puppet counts only while its owner is in this level, alive,
     * and in neither creative nor spectator mode. Every participant must also have a known
     * relation identity.
     */
    private static boolean participant(LivingEntity entity) {
        if (!entity.isAlive() || entity.isSpectator() || entity instanceof PaviseEntity
                || entity instanceof AbstractHorse || entity instanceof Camel
                || entity instanceof CrewOperatedSiegeWeapon) return false;
        if (entity instanceof Player player && player.isCreative()) return false;
        if (entity instanceof IPuppet puppet) {
            if (puppet.getOwnerUUID() == null) return false;
            Player player = entity.level().getPlayerByUUID(puppet.getOwnerUUID());
            if (player == null || !player.isAlive() || player.isCreative() || player.isSpectator()) return false;
        }
        RelationIdentity identity = ServerRelationHelper.getRelationIdentity(entity);
        return identity.isKnown();
    }

    /**
     * A chunk counts as loaded only if it is already present without forcing a load, its entities
     * are loaded, and ChunkVisibilityManager does not hide it. Each answer is cached for the rest
     * of the step.
     */
    private static boolean isLoadedChunk(ServerLevel level, int x, int z, Map<Long, Boolean> loadedChunks) {
        return loadedChunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> level.getChunkSource().getChunkNow(x, z) != null
                && level.areEntitiesLoaded(key) && !ChunkVisibilityManager.isChunkHidden(level, new ChunkPos(x, z)));
    }

    /**
     * Walks the building's span in chunk coordinates (block x from -5 to 20 gives chunks -1 to 1)
     * and returns true at the first loaded chunk.
     */
    private static boolean hasLoadedArea(ServerLevel level, PlacedBuilding building, Map<Long, Boolean> loadedChunks) {
        for (int x = building.getMinPos().getX() >> 4; x <= building.getMaxPos().getX() >> 4; x++)
            for (int z = building.getMinPos().getZ() >> 4; z <= building.getMaxPos().getZ() >> 4; z++)
                if (isLoadedChunk(level, x, z, loadedChunks)) return true;
        return false;
    }

    /**
     * Capture time in ticks, as stored on the building's state once initialize has applied the
     * template setting.
     */
    public static int duration(PlacedBuilding building) {
        return building.getCaptureState().durationTicks();
    }

    /**
     * Builds and assigns the building's boss bar; duration is in ticks and requiredCount comes
     * from requiredParticipants.
     */
    private void showBar(ServerLevel level, PlacedBuilding building, int duration, Readiness readiness,
                         UUID majority, int currentCount, int requiredCount) {
        StructureCaptureState state = building.getCaptureState();
        // The title says "progress" only when the challenger holds the majority; otherwise advance
        // has just decayed progress and the title says "paused".
        boolean capturing = readiness == Readiness.READY && state.challenger() != null && Objects.equals(majority, state.challenger());
        MutableComponent title = Component.translatable(capturing ? "structure_capture.progress" : "structure_capture.paused",
                building.getTemplateName(),
                ownerLabel(level, state.challenger()),
                Math.max(0, duration - state.progressTicks() + 19) / 20);
        // A building task replaces the title with a waiting key built from the readiness name,
        // here structure_capture.waiting_building.
        if (readiness != Readiness.READY) {
            title = Component.translatable("structure_capture.waiting_" + readiness.name().toLowerCase(Locale.ROOT),
                    building.getTemplateName());
        }
        // Green when the challenger's count reaches the requirement and red otherwise, for both
        // the count text and the bar colour.
        boolean enoughParticipants = currentCount >= requiredCount;
        title.append(" · ").append(Component.literal(currentCount + "/" + requiredCount)
                .withStyle(enoughParticipants ? ChatFormatting.GREEN : ChatFormatting.RED));
        ServerBossEvent bar = bars.computeIfAbsent(building.getBuildingId(),
                ignored -> new ServerBossEvent(Component.empty(), BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS));
        bar.setName(title);
        bar.setColor(enoughParticipants ? BossEvent.BossBarColor.GREEN : BossEvent.BossBarColor.RED);
        // Progress is shown as a fraction of the capture time, capped at 1.
        bar.setProgress(Math.min(1.0F, (float) state.progressTicks() / duration));
        Set<ServerPlayer> viewers = new HashSet<>();
        // Viewers are players within 16 blocks of the bounding box, or players whose client view
        // centre lies within one chunk of the building's chunk span.
        AABB area = building.getBoundingBox().inflate(16.0);
        for (ServerPlayer player : level.players()) {
            ChunkPos camera = FreecamViewTracker.getClientViewCenter(player);
            boolean cameraNearby = camera.x >= (building.getMinPos().getX() >> 4) - 1
                    && camera.x <= (building.getMaxPos().getX() >> 4) + 1
                    && camera.z >= (building.getMinPos().getZ() >> 4) - 1
                    && camera.z <= (building.getMaxPos().getZ() >> 4) + 1;
            if (area.contains(player.position()) || cameraNearby) viewers.add(player);
        }
        // Iterates over a copy of the bar's player set because that set changes during the loop.
        for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) if (!viewers.contains(player)) bar.removePlayer(player);
        for (ServerPlayer player : viewers) bar.addPlayer(player);
    }

    /**
     * Resolution order: unclaimed, hostile marker, NPC faction, team name, online player's display
     * name, stored player name, then a generic player label.
     */
    public static Component ownerLabel(ServerLevel level, UUID owner) {
        if (owner == null) return Component.translatable("structure_capture.unclaimed");
        if (SpecialRelationSubjects.isHostile(owner)) return Component.translatable("relation.special.hostile");
        NpcFaction faction = NpcFaction.byUUID(owner);
        if (faction != null) return Component.translatable(faction.translationKey());
        TeamRelationData team = RelationSystem.getTeamRelationData(owner);
        if (team != null) return Component.literal(team.getTeamName());
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player != null) return player.getDisplayName();
        if (RelationSystem.getRelationData(owner) instanceof PlayerRelationData data) return Component.literal(data.getPlayerName());
        return Component.translatable("structure_capture.player");
    }
}
