/*
 * Edits the scroll summon settings — owner, level, hold and attack strategy — on a private copy of
 * a config. On confirm it stores the result in the client settings and passes it to
 * ClientPacketHandler. Owner choices come from the local player, a hostile subject, no owner,
 * every NpcFaction, and the players and teams in the latest relation data. init asks for fresh
 * relation data, and onRelationDataUpdate rebuilds the choices while keeping the current pick.
 * Nothing outside the screen changes until confirm.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.network.packets.RelationResponsePacket;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

public class ScrollSummonConfigScreen extends HywScreen {
    private static final int WINDOW_WIDTH = 260;
    private static final int WINDOW_HEIGHT = 170;

    /**
     * Always a copy, so cycling options here never alters the caller's config or the stored
     * setting before confirm.
     */
    private final ScrollSummonConfig config;
    private final List<OwnerOption> ownerOptions = new ArrayList<>();
    private EditBox levelBox;
    private Button ownerButton;
    private Button holdButton;
    private Button strategyButton;
    /**
     * Index into ownerOptions. buildOwnerOptions keeps it pointing at a valid option.
     */
    private int ownerIndex;
    private boolean hold;
    private AttackStrategy strategy;

    public ScrollSummonConfigScreen(ScrollSummonConfig config) {
        super(Component.translatable("gui.hundred_years_war.scroll_summon_config.title"));
        this.config = config == null ? ClientCreativeModeSettings.getScrollSummonConfig().copy() : config.copy();
        this.hold = this.config.isHold();
        this.strategy = this.config.getAttackStrategy();
    }

    @Override
    protected void init() {
        super.init();
        // Each init asks for relation data again. Whatever has arrived so far is read through
        // getLatestRelationData when the options are built.
        ClientPacketHandler.requestRelationData();
        // Must run before the owner button is created, because the button's label comes from the
        // selected option.
        buildOwnerOptions();

        int startX = (width - WINDOW_WIDTH) / 2;
        int startY = (height - WINDOW_HEIGHT) / 2;
        int labelX = startX + 20;
        int fieldX = startX + 105;

        ownerButton = new CustomButton(fieldX, startY + 28, 130, 20, buildOwnerLabel(), button -> cycleOwner());
        addRenderableWidget(ownerButton);

        levelBox = new EditBox(font, fieldX, startY + 55, 60, 18, Component.literal(""));
        // Four characters and a digits-only filter limit typed levels to at most 9999.
        levelBox.setMaxLength(4);
        levelBox.setValue(String.valueOf(config.getLevel()));
        levelBox.setFilter(this::isNumeric);
        addRenderableWidget(levelBox);

        holdButton = Button.builder(buildHoldLabel(), button -> toggleHold())
                .pos(labelX, startY + 82)
                .size(220, 20)
                .build();
        addRenderableWidget(holdButton);

        strategyButton = Button.builder(buildStrategyLabel(), button -> cycleStrategy())
                .pos(labelX, startY + 108)
                .size(220, 20)
                .build();
        addRenderableWidget(strategyButton);

        addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.confirm"), button -> applyChanges())
                .pos(startX + WINDOW_WIDTH - 112, startY + WINDOW_HEIGHT - 27)
                .size(52, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"), button -> onClose())
                .pos(startX + WINDOW_WIDTH - 56, startY + WINDOW_HEIGHT - 27)
                .size(52, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int startX = (width - WINDOW_WIDTH) / 2;
        int startY = (height - WINDOW_HEIGHT) / 2;
        int labelX = startX + 20;

        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xE0303030);
        graphics.fill(startX + 1, startY + 1, startX + WINDOW_WIDTH - 1, startY + WINDOW_HEIGHT - 1, 0xE0101010);
        graphics.drawCenteredString(font, getTitle(), startX + WINDOW_WIDTH / 2, startY + 8, 0xFFFFFF);

        graphics.drawString(font, Component.translatable("gui.hundred_years_war.scroll_summon_config.owner"), labelX, startY + 34, 0xFFFFFF);
        graphics.drawString(font, Component.translatable("gui.hundred_years_war.spawn_point.level"), labelX, startY + 60, 0xFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void buildOwnerOptions() {
        // On the first build the list is empty, so the config's owner is used. On a rebuild the
        // currently chosen owner is kept instead.
        UUID previousOwner = ownerOptions.isEmpty() ? config.getOwnerUUID() : ownerOptions.get(ownerIndex).ownerUUID();
        ownerOptions.clear();
        Minecraft mc = Minecraft.getInstance();
        // Without a local player, the self option has a null UUID.
        UUID playerUUID = mc.player == null ? null : mc.player.getUUID();
        String playerName = mc.player == null ? "" : mc.player.getName().getString();
        ownerOptions.add(new OwnerOption(playerUUID, Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_self", playerName)));
        ownerOptions.add(new OwnerOption(SpecialRelationSubjects.HOSTILE, Component.translatable("relation.special.hostile")));
        ownerOptions.add(new OwnerOption(null, Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_none")));
        for (NpcFaction faction : NpcFaction.values()) {
            ownerOptions.add(new OwnerOption(faction.uuid(), Component.translatable(faction.translationKey())));
        }
        RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
        if (relationData != null) {
            for (var entry : relationData.getRelationInfoMap().entrySet()) {
                // The local player already appears as the self option, so it is not listed a
                // second time.
                if (!entry.getKey().equals(playerUUID)) {
                    ownerOptions.add(new OwnerOption(entry.getKey(), Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_player", entry.getValue().getPlayerName())));
                }
            }
            for (var entry : relationData.getTeamInfoMap().entrySet()) {
                ownerOptions.add(new OwnerOption(entry.getKey(), Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_team", entry.getValue().getTeamName())));
            }
        }
        UUID currentOwner = previousOwner;
        ownerIndex = 0;
        for (int i = 0; i < ownerOptions.size(); i++) {
            UUID optionOwner = ownerOptions.get(i).ownerUUID();
            // A null-safe UUID comparison where the first match wins. A null owner matches the
            // self option when there is no player, and otherwise matches the "none" option.
            if (currentOwner == null && optionOwner == null || currentOwner != null && currentOwner.equals(optionOwner)) {
                ownerIndex = i;
                return;
            }
        }
        // An owner found nowhere in the list is appended as a custom option labelled with the
        // first 8 characters of its UUID and then selected. A null owner always matches earlier,
        // so this applies only to non-null owners.
        if (currentOwner != null) {
            ownerOptions.add(new OwnerOption(currentOwner, Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_custom", currentOwner.toString().substring(0, 8))));
            ownerIndex = ownerOptions.size() - 1;
        }
    }

    private Component buildOwnerLabel() {
        // Falls back to the "none" label when there are no options.
        return ownerOptions.isEmpty() ? Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_none") : ownerOptions.get(ownerIndex).label();
    }

    private Component buildHoldLabel() {
        Component state = Component.translatable(hold ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off");
        return Component.translatable("gui.hundred_years_war.spawn_point.entry_hold", state);
    }

    private Component buildStrategyLabel() {
        return Component.translatable("gui.hundred_years_war.spawn_point.entry_attack_strategy", Component.translatable(strategy.getTranslationKey()));
    }

    private void cycleOwner() {
        // Wraps to the first option; with 6 options, index 5 goes to 0. Math.max keeps the modulus
        // at least 1.
        ownerIndex = (ownerIndex + 1) % Math.max(1, ownerOptions.size());
        ownerButton.setMessage(buildOwnerLabel());
    }

    /**
     * Rebuilds the owner choices from the newest relation data, keeping the current owner
     * selected.
     */
    public void onRelationDataUpdate() {
        buildOwnerOptions();
        // Guarded because the update can arrive before init has created the button.
        if (ownerButton != null) {
            ownerButton.setMessage(buildOwnerLabel());
        }
    }

    private void toggleHold() {
        hold = !hold;
        holdButton.setMessage(buildHoldLabel());
    }

    private void cycleStrategy() {
        AttackStrategy[] values = AttackStrategy.values();
        // Steps to the next constant in declaration order and wraps from the last to the first.
        strategy = values[(strategy.ordinal() + 1) % values.length];
        strategyButton.setMessage(buildStrategyLabel());
    }

    private void applyChanges() {
        UUID ownerUUID = ownerOptions.isEmpty() ? null : ownerOptions.get(ownerIndex).ownerUUID();
        ScrollSummonConfig newConfig = new ScrollSummonConfig(
                ownerUUID,
                parsePositiveInt(levelBox.getValue(), config.getLevel()),
                hold,
                strategy
        );
        // The local setting is updated first and then the same object is passed to
        // ClientPacketHandler, before the screen closes.
        ClientCreativeModeSettings.setScrollSummonConfig(newConfig);
        ClientPacketHandler.sendScrollSummonConfigUpdate(newConfig);
        onClose();
    }

    private boolean isNumeric(String value) {
        if (value.isEmpty()) {
            // An empty value passes the filter so the player can clear the box while typing.
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private int parsePositiveInt(String value, int defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            // A null or blank value falls back to the default.
            return defaultValue;
        }
        try {
            // Values below 1 are raised to 1, so "0000" gives 1. A parse failure returns the
            // default instead.
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Pairs an owner UUID, which may be null for no owner, with the label shown on the owner
     * button.
     */
    private record OwnerOption(UUID ownerUUID, Component label) {
    }
}
