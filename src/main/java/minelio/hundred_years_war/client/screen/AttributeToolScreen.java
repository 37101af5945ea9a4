/*
 * Lets subclasses query the server for attribute data on a fixed set of units and two block
 * positions, edit it locally, and send the edits back. open installs the screen and then calls
 * query. query sends a request tagged with a fresh random id. receive accepts only a reply
 * carrying that id for the screen currently shown, then loads a snapshot into the shared draft or
 * reports an error or apply result. apply sends the draft's patch, or the snapshot merged with it,
 * under the same id. Each state change ends in refreshControls, which re-enables or disables
 * editing and the apply button.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.attribute.SpawnPointSettings;
import minelio.hundred_years_war.main.network.packets.AttributeToolActionPacket;
import minelio.hundred_years_war.main.network.packets.AttributeToolStatePacket;

public abstract class AttributeToolScreen extends AttributeEditorListScreen {
    protected final AttributeEditDraft draft;
    /**
     * Action sent by every query; apply always sends APPLY instead.
     */
    private final AttributeToolActionPacket.Action queryAction;
    private final List<UUID> units;
    private final BlockPos first;
    private final BlockPos second;
    /**
     * Null until the first query; replaced on each query, so replies to older requests are
     * ignored.
     */
    private UUID request;
    protected boolean sameType;
    /**
     * True only while a snapshot matching the draft's spawn flag is loaded and no apply has
     * finished since.
     */
    protected boolean ready;
    protected boolean busy;
    protected boolean applied;
    protected int count;
    protected Component message = tr("loading");
    protected Button applyButton;

    protected AttributeToolScreen(
        Component title,
        AttributeToolActionPacket.Action action,
        List<UUID> units,
        BlockPos first,
        BlockPos second
    ) {
        // No parent screen is passed.
        super(null, title, false);
        this.queryAction = action;
        // The screen keeps its own unmodifiable copy, so later changes to the caller's list are
        // not sent.
        this.units = List.copyOf(units);
        this.first = first;
        this.second = second;
        // The draft is built with true for every action except QUERY_UNITS; receive compares that
        // draft's spawn flag with the reply.
        this.draft = new AttributeEditDraft(action != AttributeToolActionPacket.Action.QUERY_UNITS);
    }

    protected static void open(AttributeToolScreen screen) {
        // The screen is installed before the request goes out, because receive checks the current
        // screen before it accepts a reply.
        Minecraft.getInstance().setScreen(screen);
        screen.query();
    }

    protected final void query() {
        // Resetting ready and setting busy makes canEdit false until a reply arrives.
        ready = false;
        busy = true;
        applied = false;
        message = tr("loading");
        request = UUID.randomUUID();
        ClientPacketHandler.sendAttributeToolAction(new AttributeToolActionPacket(
            queryAction, request, units, sameType, first, second, new CompoundTag(), false));
        refreshControls();
    }

    public static void receive(AttributeToolStatePacket packet) {
        if (!(Minecraft.getInstance().screen instanceof AttributeToolScreen screen)
            || !packet.request().equals(screen.request)) {
            return;
        }
        screen.busy = false;
        // An error message takes priority over applied data; its text becomes part of the
        // translation key.
        if (!packet.message().isEmpty()) {
            screen.message = tr("error." + packet.message());
        } else if (packet.applied()) {
            screen.applied = true;
            // After a successful apply, editing stays off until query runs again.
            screen.ready = false;
            screen.message = tr("applied", packet.count(), packet.data().getInt("Unsupported"));
        } else if (packet.spawnPoints() == screen.draft.spawn) {
            // The snapshot is copied and the patch is reset, so edits always start from the
            // freshly loaded values.
            screen.draft.snapshot = packet.data().copy();
            screen.draft.patch = new CompoundTag();
            screen.count = packet.count();
            screen.ready = true;
            screen.message = tr(screen.draft.spawn ? "spawn_sample" : "base_values", screen.count);
        }
        screen.refreshControls();
    }

    @Override
    protected final boolean canEdit() {
        return ready && !busy;
    }

    @Override
    protected Component status() {
        return message;
    }

    protected void refreshControls() {
        refreshList();
        // The button may not exist yet when this runs before a subclass creates it.
        if (applyButton != null) {
            // Enabled only when there is at least one pending change to send.
            applyButton.active = ready && !busy && !draft.patch.isEmpty();
        }
    }

    @Override
    protected void init() {
        super.init();
        // Widgets rebuilt by init get the current ready and busy state.
        refreshControls();
    }

    protected final void apply(boolean replace) {
        try {
            // Replace mode sends the whole snapshot with the patch merged in; otherwise only a
            // copy of the patch is sent.
            CompoundTag data = replace
                ? SpawnPointSettings.merge(draft.snapshot, draft.patch, false)
                : draft.patch.copy();
            // busy is set only after the merge succeeds, so a failed merge leaves the screen
            // editable and sends nothing.
            busy = true;
            message = tr("applying");
            refreshControls();
            ClientPacketHandler.sendAttributeToolAction(new AttributeToolActionPacket(
                AttributeToolActionPacket.Action.APPLY, request, List.of(), false,
                first, second, data, replace));
        } catch (IllegalArgumentException ex) {
            // Raised by the merge; the screen stays ready so the value can be corrected.
            message = tr("error.invalid_value");
        }
    }
}
