/*
 * Keeps a ship's look in synched entity data so clients see it: the national-variant flag, the RGB
 * hull color, the sail banner and the raised or lowered sail. The server changes it only through
 * dye or banner clicks and the sail action, and saves it as a versioned compound. Presets come
 * from ShipAppearancePresets through applyDefaultAppearance. A saved schema above 1 is held in
 * unsupportedAppearance, which freezes the ship. While frozen, presets, sail changes, sailing,
 * scroll conversion and interactions are refused, and the compound is saved back as it was read.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.banner.HywBannerPatterns;
import minelio.hundred_years_war.main.banner.PlayerBannerHelper;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.NavySailAction;
import minelio.hundred_years_war.main.item.CampaignSetupItem;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/** Ship with a dyeable hull, a banner sail and a sail that can be raised or lowered. */
public abstract class CustomizableShipEntity extends AbstractGalleyEntity implements ShipVariant {
	public static final int DEFAULT_WOOD_COLOR = 0x987044;
	private static final EntityDataAccessor<Boolean> SAIL_RAISED =
		SynchedEntityData.defineId(CustomizableShipEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> FRENCH_VARIANT =
		SynchedEntityData.defineId(CustomizableShipEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> HULL_COLOR =
		SynchedEntityData.defineId(CustomizableShipEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<ItemStack> SAIL_BANNER =
		SynchedEntityData.defineId(CustomizableShipEntity.class, EntityDataSerializers.ITEM_STACK);
	/** Appearance data of a newer schema, kept as-is and written back unchanged. */
	private CompoundTag unsupportedAppearance;

	protected CustomizableShipEntity(
		final EntityType<? extends PathfinderMob> type,
		final Level level,
		final GalleyLayout layout
	) {
		super(type, level, layout);
		// Runs after the super constructor has defined the synched data. It replaces the blue-hull
		// defaults with the French presets, and readAdditionalSaveData later applies the saved
		// variant.
		this.applyDefaultAppearance(true);
	}

	@Override
	protected void defineSynchedData(final SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SAIL_RAISED, true);
		builder.define(FRENCH_VARIANT, true);
		builder.define(HULL_COLOR, dyeRgb(DyeColor.BLUE));
		builder.define(SAIL_BANNER, ItemStack.EMPTY);
	}

	/** Whether this hull can raise and lower its sail; otherwise the sail always counts as raised. */
	protected boolean supportsSailStates() { return true; }
	/**
	 * A hull without sail states reads as raised even if SAIL_RAISED is false, so canSail never
	 * blocks it on the sail.
	 */
	public boolean isSailRaised() { return !this.supportsSailStates() || this.entityData.get(SAIL_RAISED); }
	public String shipAppearanceId() { return BuiltInRegistries.ENTITY_TYPE.getKey(this.getType()).getPath(); }
	@Override public boolean isNationalVariant() { return this.isFrenchVariant(); }
	/** Reads the stored national variant flag. */
	public boolean isFrenchVariant() { return this.entityData.get(FRENCH_VARIANT); }

	public int getHullColor() { return this.entityData.get(HULL_COLOR); }

	/**
	 * Returns a copy, so a caller cannot change the synched stack without going through
	 * entityData.set.
	 */
	public ItemStack getSailBanner() { return this.entityData.get(SAIL_BANNER).copy(); }

	/** Resets the variant, hull color and sail banner to the presets, unless the appearance is unsupported. */
	@Override
	public void applyDefaultAppearance(boolean frenchVariant) {
		// Does nothing while an unsupported compound is held, so the saved data stays in force.
		if (this.unsupportedAppearance != null) {
			return;
		}
		this.entityData.set(FRENCH_VARIANT, frenchVariant);
		final String appearanceId = this.shipAppearanceId();
		this.entityData.set(HULL_COLOR, ShipAppearancePresets.hullColor(appearanceId, frenchVariant));
		// Only the French variant gets a pattern layer; the other variant's sail is a plain banner
		// in the preset sail color.
		this.entityData.set(SAIL_BANNER, createBanner(
			ShipAppearancePresets.sailColor(appearanceId, frenchVariant),
			frenchVariant ? List.of(new PlayerBannerHelper.BannerLayer(
				ShipAppearancePresets.pattern(appearanceId),
				ShipAppearancePresets.patternColor(appearanceId)
			)) : List.of()
		));
	}

	/** Composes one sail from a base color and ordered pattern layers. */
	private ItemStack createBanner(final DyeColor baseColor, final List<PlayerBannerHelper.BannerLayer> layers) {
		return PlayerBannerHelper.createBanner(this.registryAccess(), baseColor, layers);
	}

	/** Rebuilds a banner stack from its base color and pattern layers. */
	private ItemStack canonicalBanner(final ItemStack source) {
		// The result is built from the base color and layers alone, so nothing else on the source
		// stack reaches the sail.
		return this.createBanner(PlayerBannerHelper.getBaseColor(source), PlayerBannerHelper.getLayers(source));
	}

	private static int dyeRgb(final DyeColor color) {
		// getTextureDiffuseColor() is 0xAARRGGBB; keep only the RGB part.
		return color.getTextureDiffuseColor() & 0x00FFFFFF;
	}

	/** Sets the sail state on the server when sail states are supported and the appearance is usable. */
	public void setSailRaised(final boolean raised) {
		// Client calls and no-change calls return early, so only the server writes SAIL_RAISED and
		// never rewrites the same value.
		if (!this.supportsSailStates() || this.level().isClientSide || this.unsupportedAppearance != null
			|| this.isSailRaised() == raised) {
			return;
		}
		this.entityData.set(SAIL_RAISED, raised);
	}

	/** Sailing needs a raised sail and a supported appearance. */
	@Override
	protected boolean canSail() {
		return this.unsupportedAppearance == null && this.isSailRaised() && super.canSail();
	}

	@Override
	public boolean canConvertToScroll(final Player player) {
		return this.unsupportedAppearance == null && super.canConvertToScroll(player);
	}

	@Override
	protected void initCustomActions() {
		super.initCustomActions();
		if (this.supportsSailStates()) {
			super.getActions().add(new NavySailAction(true));
		}
	}

	@Override
	public List<Action> getActions() {
		final List<Action> actions = super.getActions();
		for (final Action action : actions) {
			// Refreshed on every call, so the action shows index 1 when the sail is raised and 0
			// when it is lowered, even after the sail changed elsewhere.
			if (action instanceof final NavySailAction sail) {
				sail.setStateIndex(this.isSailRaised() ? 1 : 0);
			}
		}
		return actions;
	}

	/**
	 * Applies a held dye to the hull or a held banner to the sail. Sneaking or holding a binder in the
	 * offhand falls through to the normal ship interaction.
	 */
	@Override
	public InteractionResult mobInteract(final Player player, final InteractionHand hand) {
		final ItemStack held = player.getItemInHand(hand);
		// Applies to the main hand only: with a binder in the offhand, a main-hand dye or banner
		// goes to the normal interaction.
		final boolean binderFallback = hand == InteractionHand.MAIN_HAND
			&& player.getOffhandItem().getItem() instanceof final CampaignSetupItem setup
			&& setup.isBinder();
		// && binds tighter than ||, so this falls through when sneaking, under the binder rule, or
		// when the held item is neither a dye nor a banner.
		if (player.isShiftKeyDown() || binderFallback
			|| !(held.getItem() instanceof DyeItem) && !(held.getItem() instanceof BannerItem)) {
			return super.mobInteract(player, hand);
		}
		// The client answers SUCCESS without checks; the server below decides and writes the
		// synched data.
		if (this.level().isClientSide) {
			return InteractionResult.SUCCESS;
		}
		// Refused for a frozen look, dead or spectating players, another level, players without
		// control, and eyes farther than 6 blocks from the bounding box (36 is 6 squared).
		if (this.unsupportedAppearance != null
			|| !this.isAlive() || !player.isAlive() || player.isSpectator() || player.level() != this.level()
			|| !ServerRelationHelper.hasControlOver(player, this)
			|| this.getBoundingBox().distanceToSqr(player.getEyePosition()) > 36) {
			return InteractionResult.FAIL;
		}
		if (held.getItem() instanceof final DyeItem dye) {
			final int color = dyeRgb(dye.getDyeColor());
			// The same color returns CONSUME without using up the dye.
			if (color == this.getHullColor()) {
				return InteractionResult.CONSUME;
			}
			this.entityData.set(HULL_COLOR, color);
			if (!player.getAbilities().instabuild) {
				held.shrink(1);
			}
		} else {
			// The sail takes a banner rebuilt from the held stack's base color and layers,
			// replacing the previous sail.
			this.entityData.set(SAIL_BANNER, this.canonicalBanner(held));
		}
		return InteractionResult.CONSUME;
	}

	@Override
	public void addAdditionalSaveData(final CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// A frozen compound is written back as read, with nothing added, not even the legacy key.
		if (this.unsupportedAppearance != null) {
			tag.put(this.appearanceTagName(), this.unsupportedAppearance.copy());
			return;
		}
		final CompoundTag appearance = new CompoundTag();
		// Schema 1 is the highest version readAdditionalSaveData accepts; anything above it
		// freezes the ship. SailPatternVersion 1 marks banners that no longer go through
		// upgradeLegacySailBanner.
		appearance.putInt("Schema", 1);
		appearance.putInt("SailPatternVersion", 1);
		// The same flag goes under both variant keys and the top-level key, so each fallback in
		// readAdditionalSaveData finds the same value.
		appearance.putBoolean("NationalVariant", this.isNationalVariant());
		appearance.putBoolean("FrenchVariant", this.isFrenchVariant());
		// Also written under the pre-schema key.
		tag.putBoolean("NationalShipVariant", this.isNationalVariant());
		appearance.putInt("HullColor", this.getHullColor());
		appearance.putBoolean("SailRaised", this.isSailRaised());
		// Persist the banner as a registry-aware optional ItemStack.
		appearance.put("SailBanner", this.getSailBanner().save(this.registryAccess(), new CompoundTag()));
		tag.put(this.appearanceTagName(), appearance);
	}

	/** Reads the appearance, keeping newer-schema data untouched and falling back to legacy keys. */
	@Override
	public void readAdditionalSaveData(final CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A missing compound reads as empty, so Schema is 0 and every field below takes its
		// fallback.
		final CompoundTag appearance = tag.getCompound(this.appearanceTagName());
		// Cleared first because applyDefaultAppearance does nothing while it is set. Loading
		// supported data into a frozen ship therefore unfreezes it.
		this.unsupportedAppearance = null;
		if (appearance.getInt("Schema") > 1) {
			this.unsupportedAppearance = appearance.copy();
			// Written directly because setSailRaised refuses while frozen. The stored flag reads
			// lowered and motion stops.
			this.entityData.set(SAIL_RAISED, false);
			this.stopSailingMotion();
			HywLogger.LOGGER.warn(
				"Ship {} has unsupported appearance schema {}; preserving data and suspending sail/appearance changes",
				this.getUUID(), appearance.getInt("Schema"));
			return;
		}
		// NationalVariant wins, then FrenchVariant, then the top-level NationalShipVariant. With
		// none of them present, the ship defaults to the French variant.
		final boolean frenchVariant = appearance.contains("NationalVariant", Tag.TAG_BYTE)
			? appearance.getBoolean("NationalVariant")
			: appearance.contains("FrenchVariant", Tag.TAG_BYTE)
				? appearance.getBoolean("FrenchVariant")
				: !tag.contains("NationalShipVariant", Tag.TAG_BYTE) || tag.getBoolean("NationalShipVariant");
		// Presets go first, so only the fields actually saved override them.
		this.applyDefaultAppearance(frenchVariant);
		if (appearance.contains("HullColor", Tag.TAG_INT)) {
			this.entityData.set(HULL_COLOR, appearance.getInt("HullColor") & 0x00FFFFFF);
		}
		// A missing SailRaised flag means raised.
		this.entityData.set(SAIL_RAISED, !appearance.contains("SailRaised", Tag.TAG_BYTE)
			|| appearance.getBoolean("SailRaised"));
		if (appearance.contains("SailBanner", Tag.TAG_COMPOUND)) {
			ItemStack saved = ItemStack.parseOptional(this.registryAccess(), appearance.getCompound("SailBanner"));
			// Only banner items are accepted as a sail.
			if (saved.getItem() instanceof BannerItem) {
				saved = this.canonicalBanner(saved);
				// Saves without SailPatternVersion read as 0 and get the legacy upgrade.
				if (appearance.getInt("SailPatternVersion") < 1) {
					saved = this.upgradeLegacySailBanner(saved);
				}
				this.entityData.set(SAIL_BANNER, saved);
			}
		}
		// Runs after everything is loaded, so a lowered sail also halts any motion.
		if (!this.isSailRaised()) {
			this.stopSailingMotion();
		}
	}

	/** Replaces the legacy French fleur-de-lis sail with the sail-specific pattern on non-composed hulls. */
	private ItemStack upgradeLegacySailBanner(final ItemStack source) {
		final List<PlayerBannerHelper.BannerLayer> layers = PlayerBannerHelper.getLayers(source);
		// Matches only a blue base with a single yellow FLEUR_DE_LIS layer on a French,
		// non-composed hull. Any other banner is returned as given.
		final boolean legacyFleur = !ShipAppearancePresets.composed(this.shipAppearanceId())
			&& this.isFrenchVariant()
			&& PlayerBannerHelper.getBaseColor(source) == DyeColor.BLUE
			&& layers.size() == 1
			&& layers.get(0).color() == DyeColor.YELLOW
			&& layers.get(0).patternId().equals(HywBannerPatterns.FLEUR_DE_LIS.location());
		return legacyFleur
			? this.createBanner(DyeColor.BLUE, List.of(new PlayerBannerHelper.BannerLayer(
				HywBannerPatterns.FRENCH_SAIL_FLEUR.location(),
				DyeColor.YELLOW
			)))
			: source;
	}

	protected Component getTypeName() { return Component.translatable(this.defaultNameTranslationKey()); }
	/** NBT key of the appearance compound. */
	protected String appearanceTagName() { return "ShipAppearance"; }
	protected abstract String defaultNameTranslationKey();
}
