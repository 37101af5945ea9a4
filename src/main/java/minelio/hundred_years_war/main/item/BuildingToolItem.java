/*
 * The building tool: captures areas as templates (SAVE), places templates (PLACE) and fills or
 * clears placeholder blocks (FILL). All its state lives in the stack's custom data, written the
 * same way on the client (by BuildingToolClientHandler, for instant feedback) and on the server
 * (by BuildingToolActionPacket), so both copies stay in step. A right-click, on a block or in the
 * air, goes to BuildingToolClientHandler.handleRightClick on the client, which picks the action
 * from the mode; the server side only consumes the click. The tooltip lists the controls.
 */
package minelio.hundred_years_war.main.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.handler.BuildingToolClientHandler;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Keeps every setting of the tool in the stack's custom data tag, behind static getters and
 * setters. Each one reads a copy of that tag, and each write stores the edited copy back in one
 * step. Reads never fail: a missing or unreadable value gives a fixed default (SAVE, NONE, AREA,
 * SPHERE, radius 3, false or null), so a fresh stack works without any set-up. getShapePositions
 * turns the stored shape and radius into block positions for a fill. Both use paths pass only
 * main-hand clicks to the client handler, and the tooltip reads the mode to choose its per-mode
 * lines.
 */
public class BuildingToolItem extends Item {
    /**
     * Keys in the custom data tag. Renaming one makes stacks written earlier lose that setting and
     * fall back to its default.
     */
    private static final String MODE_KEY = "BuildingToolMode";
    private static final String SAVE_STATE_KEY = "SaveState";
    private static final String FIRST_POS_KEY = "FirstPos";
    private static final String SECOND_POS_KEY = "SecondPos";
    private static final String ENTRANCE_POS_KEY = "EntrancePos";
    private static final String FILL_MODE_KEY = "FillMode";
    private static final String FILL_STATE_KEY = "FillState";
    private static final String FILL_FIRST_POS_KEY = "FillFirstPos";
    private static final String FILL_SECOND_POS_KEY = "FillSecondPos";
    private static final String SELECTED_TEMPLATE_KEY = "SelectedTemplate";
    private static final String SHAPE_TYPE_KEY = "ShapeType";
    private static final String SHAPE_RADIUS_KEY = "ShapeRadius";
    private static final String SHAPE_CLEAR_KEY = "ShapeClearMode";
    private static final String RECOGNIZE_EXISTING_KEY = "RecognizeExistingPlaceholders";
    /**
     * DEFAULT_SHAPE_RADIUS is used when no radius is stored. Every stored or read radius is
     * clamped to 1..MAX_SHAPE_RADIUS.
     */
    public static final int DEFAULT_SHAPE_RADIUS = 3;
    public static final int MAX_SHAPE_RADIUS = 32;

    /**
     * The order of the constants is the order switchMode cycles through. A new constant also needs
     * the translation keys built from its lower-case name: the mode name plus the tooltip's
     * right_click and key_v lines.
     */
    public enum Mode {
        SAVE(ChatFormatting.GREEN),
        PLACE(ChatFormatting.AQUA),
        FILL(ChatFormatting.GOLD);

        private final ChatFormatting color;

        Mode(ChatFormatting color) {
            this.color = color;
        }

        public MutableComponent getDisplayName() {
            // Locale.ROOT keeps the lower-casing independent of the default locale, so the built
            // key always matches.
            return Component.translatable("item.hundred_years_war.building_tool.mode." + name().toLowerCase(Locale.ROOT));
        }

        public ChatFormatting getColor() {
            return color;
        }
    }

    /** Steps of a capture: first corner, second corner, entrance, then ready to save. */
    public enum SaveState { NONE, FIRST_POS, SECOND_POS, READY_TO_SAVE }

    /** Steps of an area fill selection. */
    public enum FillState { NONE, FIRST_POS, SECOND_POS }

    /** Fill between two corners, or in a shape around the clicked block. */
    public enum FillMode { AREA, SHAPE }

    /** Shapes of the shape fill, all centred on the clicked block. */
    public enum ShapeType { SPHERE, CUBE, CYLINDER }

    public BuildingToolItem() {
        super(new Properties().stacksTo(1));
    }

    // ---- stack data ----

    private static CompoundTag read(ItemStack stack) {
        // copyTag hands back a copy, so changes to it reach the stack only when edit stores it
        // again. A stack with no custom data reads as an empty tag.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Every write goes through here as read, change, store. An empty stack is skipped, so no data
     * is ever set on it.
     */
    private static void edit(ItemStack stack, Consumer<CompoundTag> change) {
        if (stack.isEmpty()) {
            return;
        }
        CompoundTag tag = read(stack);
        change.accept(tag);
        // Storing a new CustomData component is what makes the change visible on the stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Returns the fallback both when the key is absent or not a string and when the stored name
     * matches no constant. For example, a stored "FOO" gives the fallback through the caught
     * IllegalArgumentException.
     */
    private static <E extends Enum<E>> E readEnum(ItemStack stack, String key, Class<E> type, E fallback) {
        CompoundTag tag = read(stack);
        if (!tag.contains(key, Tag.TAG_STRING)) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, tag.getString(key));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static void writeEnum(ItemStack stack, String key, Enum<?> value) {
        edit(stack, tag -> tag.putString(key, value.name()));
    }

    private static BlockPos readPos(ItemStack stack, String key) {
        CompoundTag tag = read(stack);
        // Positions are stored packed into one long with asLong. A missing entry reads as null,
        // which callers must handle.
        return tag.contains(key, Tag.TAG_LONG) ? BlockPos.of(tag.getLong(key)) : null;
    }

    /** A null position removes the entry. */
    private static void writePos(ItemStack stack, String key, BlockPos pos) {
        edit(stack, tag -> {
            if (pos == null) {
                tag.remove(key);
            } else {
                tag.putLong(key, pos.asLong());
            }
        });
    }

    public static Mode getMode(ItemStack stack) { return readEnum(stack, MODE_KEY, Mode.class, Mode.SAVE); }

    /** SAVE, PLACE, FILL, then SAVE again. */
    public static void switchMode(ItemStack stack) {
        // The next mode wraps around through the modulo. FILL has ordinal 2, so (2 + 1) % 3 = 0
        // gives SAVE.
        Mode[] modes = Mode.values();
        writeEnum(stack, MODE_KEY, modes[(getMode(stack).ordinal() + 1) % modes.length]);
    }

    public static SaveState getSaveState(ItemStack stack) { return readEnum(stack, SAVE_STATE_KEY, SaveState.class, SaveState.NONE); }
    public static void setSaveState(ItemStack stack, SaveState state) { writeEnum(stack, SAVE_STATE_KEY, state); }

    /** Forgets the corners and the entrance and starts the capture over. */
    public static void resetSaveState(ItemStack stack) {
        // All four changes happen in one edit, so the stack is read and written once and never
        // holds a half-reset capture.
        edit(stack, tag -> {
            tag.remove(FIRST_POS_KEY);
            tag.remove(SECOND_POS_KEY);
            tag.remove(ENTRANCE_POS_KEY);
            tag.putString(SAVE_STATE_KEY, SaveState.NONE.name());
        });
    }

    public static BlockPos getFirstPos(ItemStack stack) { return readPos(stack, FIRST_POS_KEY); }
    public static void setFirstPos(ItemStack stack, BlockPos pos) { writePos(stack, FIRST_POS_KEY, pos); }
    public static BlockPos getSecondPos(ItemStack stack) { return readPos(stack, SECOND_POS_KEY); }
    public static void setSecondPos(ItemStack stack, BlockPos pos) { writePos(stack, SECOND_POS_KEY, pos); }
    public static BlockPos getEntrancePos(ItemStack stack) { return readPos(stack, ENTRANCE_POS_KEY); }
    public static void setEntrancePos(ItemStack stack, BlockPos pos) { writePos(stack, ENTRANCE_POS_KEY, pos); }

    public static FillMode getFillMode(ItemStack stack) { return readEnum(stack, FILL_MODE_KEY, FillMode.class, FillMode.AREA); }
    public static void setFillMode(ItemStack stack, FillMode mode) { writeEnum(stack, FILL_MODE_KEY, mode); }
    public static FillState getFillState(ItemStack stack) { return readEnum(stack, FILL_STATE_KEY, FillState.class, FillState.NONE); }
    public static void setFillState(ItemStack stack, FillState state) { writeEnum(stack, FILL_STATE_KEY, state); }
    public static BlockPos getFillFirstPos(ItemStack stack) { return readPos(stack, FILL_FIRST_POS_KEY); }
    public static void setFillFirstPos(ItemStack stack, BlockPos pos) { writePos(stack, FILL_FIRST_POS_KEY, pos); }
    public static BlockPos getFillSecondPos(ItemStack stack) { return readPos(stack, FILL_SECOND_POS_KEY); }
    public static void setFillSecondPos(ItemStack stack, BlockPos pos) { writePos(stack, FILL_SECOND_POS_KEY, pos); }

    /** The template (or structure group token) chosen for placing, or null. */
    public static String getSelectedTemplate(ItemStack stack) {
        CompoundTag tag = read(stack);
        return tag.contains(SELECTED_TEMPLATE_KEY, Tag.TAG_STRING) ? tag.getString(SELECTED_TEMPLATE_KEY) : null;
    }

    /** A null or empty value clears the choice. */
    public static void setSelectedTemplate(ItemStack stack, String template) {
        edit(stack, tag -> {
            if (template == null || template.isEmpty()) {
                tag.remove(SELECTED_TEMPLATE_KEY);
            } else {
                tag.putString(SELECTED_TEMPLATE_KEY, template);
            }
        });
    }

    public static ShapeType getShapeType(ItemStack stack) { return readEnum(stack, SHAPE_TYPE_KEY, ShapeType.class, ShapeType.SPHERE); }
    public static void setShapeType(ItemStack stack, ShapeType type) { writeEnum(stack, SHAPE_TYPE_KEY, type); }

    public static int getShapeRadius(ItemStack stack) {
        CompoundTag tag = read(stack);
        // An out-of-range stored value is clamped on read as well, so 50 reads as 32 and 0 reads
        // as 1.
        return tag.contains(SHAPE_RADIUS_KEY) ? Mth.clamp(tag.getInt(SHAPE_RADIUS_KEY), 1, MAX_SHAPE_RADIUS) : DEFAULT_SHAPE_RADIUS;
    }

    public static void setShapeRadius(ItemStack stack, int radius) {
        edit(stack, tag -> tag.putInt(SHAPE_RADIUS_KEY, Mth.clamp(radius, 1, MAX_SHAPE_RADIUS)));
    }

    /**
     * A missing flag reads as false, so clear mode and placeholder recognition start off.
     */
    public static boolean isShapeClearMode(ItemStack stack) { return read(stack).getBoolean(SHAPE_CLEAR_KEY); }
    public static void setShapeClearMode(ItemStack stack, boolean clear) { edit(stack, tag -> tag.putBoolean(SHAPE_CLEAR_KEY, clear)); }

    public static boolean shouldRecognizeExistingPlaceholders(ItemStack stack) { return read(stack).getBoolean(RECOGNIZE_EXISTING_KEY); }
    public static void setRecognizeExistingPlaceholders(ItemStack stack, boolean recognize) { edit(stack, tag -> tag.putBoolean(RECOGNIZE_EXISTING_KEY, recognize)); }

    /**
     * The block positions of the tool's shape around the centre: a ball, a cube, or an upright
     * cylinder as tall as it is wide, each of the tool's radius.
     */
    public static List<BlockPos> getShapePositions(ItemStack stack, BlockPos center) {
        int radius = getShapeRadius(stack);
        ShapeType type = getShapeType(stack);
        // The extra half block rounds the surface outward. For radius 3 the limit is 12.25, so
        // (3,0,0) at 9 and (2,2,2) at 12 are inside, while (3,2,0) at 13 is not.
        double limit = (radius + 0.5) * (radius + 0.5);
        List<BlockPos> positions = new ArrayList<>();
        // Scans the full cube of side 2r+1 around the centre. With the radius capped at 32, that
        // is at most 65³ = 274,625 checks, and the list has that size for CUBE.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    boolean inside = switch (type) {
                        // Integer sums stay small: at most 3 × 32² = 3072.
                        case SPHERE -> dx * dx + dy * dy + dz * dz <= limit;
                        case CUBE -> true;
                        // The height is ignored, so the cylinder spans all 2r+1 layers of the
                        // scan.
                        case CYLINDER -> dx * dx + dz * dz <= limit;
                    };
                    if (inside) {
                        // Positions come out ordered by x, then y, then z, with z changing
                        // fastest.
                        positions.add(center.offset(dx, dy, dz));
                    }
                }
            }
        }
        return positions;
    }

    // ---- use ----

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the client and only the main hand reach the handler. An off-hand click still
        // returns a result, so it is consumed without any action.
        if (level.isClientSide && hand == InteractionHand.MAIN_HAND) {
            // The nested supplier runs only on the client dist.
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BuildingToolClientHandler.handleRightClick(stack));
        }
        // sidedSuccess gives success, with the arm swing, on the client and consume on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // This is the same routing as use, for a click on a block. Returning a non-pass result
        // here stops the game from also calling use for the same click, so the handler runs once.
        if (context.getLevel().isClientSide && context.getHand() == InteractionHand.MAIN_HAND) {
            ItemStack stack = context.getItemInHand();
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BuildingToolClientHandler.handleRightClick(stack));
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        Mode mode = getMode(stack);
        // The mode name is shown in its own colour inside a grey line.
        tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.mode",
                mode.getDisplayName().withStyle(mode.getColor())).withStyle(ChatFormatting.GRAY));
        tooltip.add(control("item.hundred_years_war.building_tool.tooltip.middle_click", "item.hundred_years_war.building_tool.tooltip.switch"));
        // The right-click and V lines use per-mode keys, for example
        // "...tooltip.place.right_click" in PLACE mode.
        tooltip.add(control("item.hundred_years_war.building_tool.tooltip.right_click",
                "item.hundred_years_war.building_tool.tooltip." + mode.name().toLowerCase(Locale.ROOT) + ".right_click"));
        tooltip.add(control("item.hundred_years_war.building_tool.tooltip.key_v",
                "item.hundred_years_war.building_tool.tooltip." + mode.name().toLowerCase(Locale.ROOT) + ".key_v"));
    }

    /** "[key] action", the key in yellow, as the attribute tool shows its controls. */
    private static Component control(String keyKey, String actionKey) {
        // Builds the bracketed key in yellow, followed by the grey action text.
        return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.translatable(keyKey).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable(actionKey).withStyle(ChatFormatting.DARK_GRAY));
    }
}
