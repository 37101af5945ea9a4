/*
 * Registers the mod's sound events, each a fixed-range event whose id matches its registry path,
 * and exposes getters that resolve the deferred suppliers. Unit, gate and ballista sounds are
 * single fields. Siege sounds come from SiegeSoundProfile in the static block, which fills SIEGE
 * with one sound per profile and GUNPOWDER with four variants for gunpowder profiles. Initializers
 * run in textual order, so SOUND_EVENTS and both maps exist before any registration uses them.
 * register must attach SOUND_EVENTS to the mod bus before any getter is called.
 */
package minelio.hundred_years_war.main.registry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HywSoundRegistry {
    /**
     * Audible range passed to createFixedRangeEvent. The ballista attack carries much farther than
     * the 24- or 32-range unit and gate sounds.
     */
    private static final float FIXED_BALLISTA_ATTACK_RANGE = 80F;

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, "hundred_years_war");

    /**
     * Registered inline, but it behaves the same as registerUnitSound("fixed_ballista_attack",
     * FIXED_BALLISTA_ATTACK_RANGE).
     */
    private static final java.util.function.Supplier<SoundEvent> FIXED_BALLISTA_ATTACK =
            SOUND_EVENTS.register(
                    "fixed_ballista_attack",
                    () -> SoundEvent.createFixedRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "fixed_ballista_attack"),
                            FIXED_BALLISTA_ATTACK_RANGE
                    )
            );

    private static final java.util.function.Supplier<SoundEvent> FIXED_BALLISTA_RELOAD =
            registerUnitSound("fixed_ballista_reload", 24.0F);

    private static final java.util.function.Supplier<SoundEvent> CHARGE_MALE = registerUnitSound("unit_charge_male", 24.0F);
    private static final java.util.function.Supplier<SoundEvent> CHARGE_FEMALE = registerUnitSound("unit_charge_female", 24.0F);
    private static final java.util.function.Supplier<SoundEvent> WAR_CRY_MALE = registerUnitSound("unit_war_cry_male", 24.0F);
    private static final java.util.function.Supplier<SoundEvent> WAR_CRY_FEMALE = registerUnitSound("unit_war_cry_female", 24.0F);
    private static final java.util.function.Supplier<SoundEvent> HURT_MALE = registerUnitSound("unit_hurt_male", 24.0F);
    private static final java.util.function.Supplier<SoundEvent> HURT_FEMALE = registerUnitSound("unit_hurt_female", 24.0F);
    private static final java.util.function.Supplier<SoundEvent> WEAPON_SLASH = registerUnitSound("unit_weapon_slash", 24.0F);
    private static final java.util.function.Supplier<SoundEvent> WEAPON_CLASH = registerUnitSound("unit_weapon_clash", 24.0F);
    private static final java.util.function.Supplier<SoundEvent> LANCE_HIT = registerUnitSound("unit_lance_hit", 32.0F);
    private static final java.util.function.Supplier<SoundEvent> SPEAR_THRUST = registerUnitSound("unit_spear_thrust", 24.0F);
    private static final java.util.function.Supplier<SoundEvent> LIGHT_CAVALRY_IMPACT = registerUnitSound("unit_light_cavalry_impact", 32.0F);

    private static final java.util.function.Supplier<SoundEvent> CASTLE_GATE_OPENING = registerUnitSound("castle_gate_opening", 32.0F);
    private static final java.util.function.Supplier<SoundEvent> CASTLE_GATE_OPENED = registerUnitSound("castle_gate_opened", 32.0F);
    private static final java.util.function.Supplier<SoundEvent> CASTLE_GATE_CLOSING = registerUnitSound("castle_gate_closing", 32.0F);
    private static final java.util.function.Supplier<SoundEvent> CASTLE_GATE_CLOSED = registerUnitSound("castle_gate_closed", 32.0F);

    private static final java.util.Map<minelio.hundred_years_war.main.utils.SiegeSoundProfile, java.util.function.Supplier<SoundEvent>> SIEGE =
            new java.util.EnumMap<>(minelio.hundred_years_war.main.utils.SiegeSoundProfile.class);
    private static final java.util.Map<minelio.hundred_years_war.main.utils.SiegeSoundProfile, List<java.util.function.Supplier<SoundEvent>>> GUNPOWDER =
            new java.util.EnumMap<>(minelio.hundred_years_war.main.utils.SiegeSoundProfile.class);

    static {
        for (var profile : minelio.hundred_years_war.main.utils.SiegeSoundProfile.values()) {
            // Skipped profiles get no map entry, so siege() or gunpowder() called with
            // NAVAL_CANNON gets null from the map and throws a NullPointerException.
            if (profile == minelio.hundred_years_war.main.utils.SiegeSoundProfile.NAVAL_CANNON) {
                continue;
            }
            SIEGE.put(profile, registerUnitSound(profile.eventPath(), profile.range));
            // The primary entry reuses the supplier already stored in SIEGE instead of registering
            // it again, because a DeferredRegister rejects a second registration under the same
            // path.
            if (profile.isGunpowder()) {
                // Order: primary, primary distant, alt, alt distant
                GUNPOWDER.put(profile, List.of(
                        SIEGE.get(profile),
                        registerUnitSound(profile.eventPath() + "_distant", profile.range),
                        registerUnitSound(profile.eventPath() + "_alt", profile.range),
                        registerUnitSound(profile.eventPath() + "_alt_distant", profile.range)
                ));
            }
        }
    }

    public static SoundEvent siege(minelio.hundred_years_war.main.utils.SiegeSoundProfile profile) {
        // Throws if the profile has no entry or if registration has not yet happened.
        return SIEGE.get(profile).get();
    }

    public static SoundEvent gunpowder(minelio.hundred_years_war.main.utils.SiegeSoundProfile profile, int variant, boolean distant) {
        // The index is variant * 2 + distant, matching the list order. For example, variant 1 with
        // distant true gives index 3, the alt distant sound. Only variants 0 and 1 exist, and a
        // non-gunpowder profile has no list, so both cases throw.
        return GUNPOWDER.get(profile).get(variant * 2 + (distant ? 1 : 0)).get();
    }

    private HywSoundRegistry() {}

    /**
     * The id and the registry name share the same path, so "unit_lance_hit" becomes
     * hundred_years_war:unit_lance_hit. The lambda delays creating the event until the register
     * fires.
     */
    private static java.util.function.Supplier<SoundEvent> registerUnitSound(String path, float range) {
        var id = ResourceLocation.fromNamespaceAndPath("hundred_years_war", path);
        return SOUND_EVENTS.register(path, () -> SoundEvent.createFixedRangeEvent(id, range));
    }

    public static SoundEvent castleGateOpening() { return CASTLE_GATE_OPENING.get(); }
    public static SoundEvent castleGateOpened() { return CASTLE_GATE_OPENED.get(); }
    public static SoundEvent castleGateClosing() { return CASTLE_GATE_CLOSING.get(); }
    public static SoundEvent castleGateClosed() { return CASTLE_GATE_CLOSED.get(); }

    /**
     * The female flag picks between the two voiced variants registered above; the same pattern
     * holds for war cry and hurt.
     */
    public static SoundEvent unitCharge(boolean female) { return female ? CHARGE_FEMALE.get() : CHARGE_MALE.get(); }
    public static SoundEvent unitWarCry(boolean female) { return female ? WAR_CRY_FEMALE.get() : WAR_CRY_MALE.get(); }
    public static SoundEvent unitHurt(boolean female) { return female ? HURT_FEMALE.get() : HURT_MALE.get(); }
    public static SoundEvent unitWeaponSlash() { return WEAPON_SLASH.get(); }
    public static SoundEvent unitWeaponClash() { return WEAPON_CLASH.get(); }
    public static SoundEvent unitLanceHit() { return LANCE_HIT.get(); }
    public static SoundEvent unitSpearThrust() { return SPEAR_THRUST.get(); }
    public static SoundEvent unitLightCavalryImpact() { return LIGHT_CAVALRY_IMPACT.get(); }

    public static SoundEvent fixedBallistaReload() {
        return FIXED_BALLISTA_RELOAD.get();
    }

    public static SoundEvent fixedBallistaAttack() {
        return FIXED_BALLISTA_ATTACK.get();
    }

    /**
     * Must be given the mod event bus; until it fires, every getter in this class fails.
     */
    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}
