/*
 * Blood spray effect. The provider creates an invisible emitter only when the blood setting allows
 * it, particles are not set to minimal, and the camera is within 96 blocks. On its first tick the
 * emitter sends a fan of textured droplets along the horizontal direction it was given, then
 * removes itself. Droplets fly under gravity; on touching a block they become flat splats aligned
 * to the face, stay for 100 ticks and fade over 10. Every stage checks CombatBloodClientFilter
 * again, so turning the setting off clears blood that is already shown, and all droplets share one
 * particle group cap.
 */
package minelio.hundred_years_war.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.NoRenderParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class BloodSprayParticle extends NoRenderParticle {
    /**
     * A shared ParticleGroup limit of 2048 for every blood droplet.
     */
    private static final ParticleGroup BLOOD_GROUP = new ParticleGroup(2048);
    private final SpriteSet sprites;
    /**
     * Comes from the provider and scales droplet count, speed, spread and splat size.
     */
    private final int size;
    /**
     * Chooses which filter scope applies to this spray and its droplets.
     */
    private final boolean hywUnit;
    private final double directionX;
    private final double directionZ;

    private BloodSprayParticle(ClientLevel level, double x, double y, double z, double xSpeed, double zSpeed, int size, SpriteSet sprites, boolean hywUnit) {
        super(level, x, y, z);
        // Only the horizontal speed sets the direction, normalised to unit length; for example,
        // (3, 4) becomes (0.6, 0.8). A near-zero speed falls back to +X.
        double length = Math.sqrt(xSpeed * xSpeed + zSpeed * zSpeed);
        directionX = length > 0.000001D ? xSpeed / length : 1.0D;
        directionZ = length > 0.000001D ? zSpeed / length : 0.0D;
        this.size = size;
        this.hywUnit = hywUnit;
        this.sprites = sprites;
    }

    @Override
    public void tick() {
        if (CombatBloodClientFilter.allowsScope(hywUnit)) {
            // For example, size 2 gives 14 droplets, and 7 on decreased particles; integer
            // division makes size 1 give 10 and then 5.
            int droplets = 6 + size * 4;
            if (Minecraft.getInstance().options.particles().get() == ParticleStatus.DECREASED) {
                droplets /= 2;
            }
            // Larger sizes spray more droplets in a wider, faster fan.
            double speed = 0.17D + size * 0.10D;
            for (int index = 0; index < droplets; index++) {
                // Forward speed is speed times 0.25..1.15. The sideways part runs along
                // (-directionZ, directionX), which is perpendicular to the spray, and grows with
                // size.
                double distance = 0.25D + random.nextDouble() * 0.90D;
                double sideOffset = (random.nextDouble() - 0.5D) * (0.07D + size * 0.025D);
                double outwardOffset = random.nextDouble() * (0.12D + size * 0.10D);
                // Each droplet starts at the emitter with a small upward speed of 0.025..0.06.
                Droplet droplet = new Droplet(level, x,
                        y,
                        z,
                        directionX * speed * distance - directionZ * sideOffset,
                        0.025D + random.nextDouble() * 0.035D,
                        directionZ * speed * distance + directionX * sideOffset,
                        size, sprites, hywUnit);
                // The nudge goes through Droplet.move, so a droplet placed against a wall sticks
                // to it at once, and one that starts inside a block is removed.
                droplet.move(directionX * outwardOffset,
                        (random.nextDouble() - 0.5D) * 0.06D,
                        directionZ * outwardOffset);
                // Droplets removed during that first move are never handed to the particle engine.
                if (droplet.isAlive()) {
                    Minecraft.getInstance().particleEngine.add(droplet);
                }
            }
        }
        // Removed after one tick, so each spray emits only once.
        remove();
    }

    private static final class Droplet extends TextureSheetParticle {
        /**
         * Airborne lifetime; after attaching, the lifetime becomes SURFACE_HOLD_TICKS + FADE_TICKS
         * = 110, and the last 10 ticks fade.
         */
        private static final int MAX_AIRBORNE_TICKS = 100;
        private static final int SURFACE_HOLD_TICKS = 100;
        private static final int FADE_TICKS = 10;

        private final float initialSize;
        private final boolean hywUnit;
        /**
         * Once set, vanilla physics stops and supportPos, surfaceU and surfaceV (set by attach)
         * drive the tick and render.
         */
        private boolean attached;
        private BlockPos supportPos;
        private Vec3 surfaceU;
        private Vec3 surfaceV;

        private Droplet(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, int size, SpriteSet sprites, boolean hywUnit) {
            super(level, x, y, z);
            this.hywUnit = hywUnit;
            this.xd = xSpeed;
            this.yd = ySpeed;
            this.zd = zSpeed;
            this.gravity = 0.65F;
            this.friction = 0.94F;
            this.hasPhysics = true;
            this.lifetime = MAX_AIRBORNE_TICKS;
            // For example, size 2 gives 0.20..0.40 times 1.5, so 0.30..0.60.
            initialSize = (0.20F + random.nextFloat() * 0.20F) * (1.0F + size * 0.25F);
            quadSize = initialSize;
            // A tiny collision box, so vanilla collision treats the droplet almost as a point.
            this.setSize(0.025F, 0.025F);
            // Red varies between 0.48 and 0.70; green and blue stay near zero.
            setColor(0.48F + random.nextFloat() * 0.22F, 0.012F, 0.018F);
            pickSprite(sprites);
        }

        @Override
        public void tick() {
            // Checked every tick, so turning off the setting removes droplets in flight and splats
            // alike.
            if (!CombatBloodClientFilter.allowsScope(hywUnit)) {
                remove();
                return;
            }
            // Splats skip super.tick, so they have no motion or physics. Copying the position into
            // the previous position stops render interpolation from drifting, and age is advanced
            // here instead.
            if (attached) {
                xo = x;
                yo = y;
                zo = z;
                age++;
                // Drop the splat once its supporting block is gone.
                if (age % 10 == 0 && level.getBlockState(supportPos).isAir()) {
                    remove();
                    return;
                }
            } else {
                super.tick();
            }
            // Needed for splats, which skip the vanilla age check.
            if (age >= lifetime) {
                remove();
                return;
            }
            // With lifetime 110, alpha is 1.0 until age 100, then for example 0.5 at age 105;
            // airborne droplets stay opaque.
            alpha = attached ? Math.min(1.0F, (lifetime - age) / (float) FADE_TICKS) : 1.0F;
            // Resets the size each tick, so any change made by the parent tick does not last.
            quadSize = initialSize;
        }

        @Override
        public void move(double x, double y, double z) {
            // A splat ignores all further movement requests.
            if (attached) return;
            net.minecraft.world.phys.Vec3 start = new net.minecraft.world.phys.Vec3(this.x, this.y, this.z);
            net.minecraft.world.phys.Vec3 end = start.add(x, y, z);
            // A droplet that hits a block sticks to it; one starting inside a block is discarded.
            BlockHitResult hit = clipBlocks(start, end, ClipContext.Block.COLLIDER);
            if (hit.getType() == HitResult.Type.BLOCK) {
                if (hit.isInside()) {
                    remove();
                    return;
                }
                attach(hit);
                return;
            }
            // When no block lies on the path, vanilla move applies its usual collision.
            super.move(x, y, z);
            // A downward move that vanilla collision stopped on the ground still attaches, as an
            // upward face on the block just below the droplet.
            if (onGround && y < 0.0D) attach(new BlockHitResult(new net.minecraft.world.phys.Vec3(this.x, this.y, this.z),
                    Direction.UP, BlockPos.containing(this.x, this.y - 0.01D, this.z), false));
        }

        private BlockHitResult clipBlocks(net.minecraft.world.phys.Vec3 start, net.minecraft.world.phys.Vec3 end, ClipContext.Block shape) {
            // Fluids are ignored, so droplets pass through water and do not stick to it.
            return level.clip(new ClipContext(start, end, shape, ClipContext.Fluid.NONE, CollisionContext.empty()));
        }

        private void attach(BlockHitResult hit) {
            Direction supportFace = hit.getDirection();
            net.minecraft.world.phys.Vec3 normal = new net.minecraft.world.phys.Vec3(
                    supportFace.getStepX(), supportFace.getStepY(), supportFace.getStepZ());
            net.minecraft.world.phys.Vec3 location = hit.getLocation();
            // supportPos is the block that tick() checks for air before removing the splat.
            supportPos = hit.getBlockPos();
            // A short VISUAL ray finds the visible surface of shaped blocks near the collision point; if no
            // matching face is close by, the collision point is kept.
            BlockHitResult visible = clipBlocks(location.add(normal.scale(0.25D)),
                    location.subtract(normal.scale(0.025D)), ClipContext.Block.VISUAL);
            // The visible hit is used only on the same face, and only when it lies no more than
            // 0.001 behind the collision point along the normal.
            if (visible.getType() == HitResult.Type.BLOCK && visible.getDirection() == supportFace
                    && visible.getLocation().subtract(location).dot(normal) >= -0.001D) {
                location = visible.getLocation();
                supportPos = visible.getBlockPos();
            }
            // Raised 0.015 off the face, so the splat is drawn in front of the block surface.
            net.minecraft.world.phys.Vec3 position = location.add(normal.scale(0.015D));
            setPos(position.x, position.y, position.z);
            // The previous position equals the new one, so the splat does not streak from its
            // airborne position.
            xo = x;
            yo = y;
            zo = z;
            xd = yd = zd = 0.0D;
            gravity = 0.0F;
            hasPhysics = false;
            attached = true;
            // Age restarts, so the 110-tick hold-and-fade is counted from the moment of sticking.
            age = 0;
            lifetime = SURFACE_HOLD_TICKS + FADE_TICKS;
            alpha = 1.0F;

            // Random in-plane rotation of the splat on the hit face.
            onGround = supportFace == Direction.UP;
            // Up and down faces use the X axis. Side faces use (nz, 0, -nx), which is horizontal
            // and perpendicular to the normal; for example, normal (1, 0, 0) gives (0, 0, -1).
            net.minecraft.world.phys.Vec3 tangent = supportFace.getAxis() == Direction.Axis.Y
                    ? new net.minecraft.world.phys.Vec3(1.0D, 0.0D, 0.0D)
                    : new net.minecraft.world.phys.Vec3(normal.z, 0.0D, -normal.x);
            // tangent, bitangent and normal form a basis. A random spin inside the face plane sets
            // surfaceU, and surfaceV = U × N is perpendicular to both.
            net.minecraft.world.phys.Vec3 bitangent = normal.cross(tangent);
            double spin = random.nextDouble() * Math.PI * 2.0D;
            surfaceU = tangent.scale(Math.cos(spin)).add(bitangent.scale(Math.sin(spin)));
            surfaceV = surfaceU.cross(normal);
        }

        @Override
        public void render(VertexConsumer consumer, Camera camera, float partialTick) {
            if (!CombatBloodClientFilter.allowsScope(hywUnit)) return;
            // Droplets in flight use the vanilla camera-facing quad.
            if (!attached) {
                super.render(consumer, camera, partialTick);
                return;
            }
            net.minecraft.world.phys.Vec3 cameraPosition = camera.getPosition();
            // Vertices are relative to the camera position.
            float px = (float) (x - cameraPosition.x);
            float py = (float) (y - cameraPosition.y);
            float pz = (float) (z - cameraPosition.z);
            // The corners are centre ± U·quadSize ± V·quadSize, so the splat's side length is
            // twice quadSize, lying flat in the face plane.
            float sizeU = (float) surfaceU.x * quadSize;
            float sizeUy = (float) surfaceU.y * quadSize;
            float sizeUz = (float) surfaceU.z * quadSize;
            float sizeV = (float) surfaceV.x * quadSize;
            float sizeVy = (float) surfaceV.y * quadSize;
            float sizeVz = (float) surfaceV.z * quadSize;
            int light = getLightColor(partialTick);
            surfaceVertex(consumer, px - sizeU - sizeV, py - sizeUy - sizeVy, pz - sizeUz - sizeVz, getU1(), getV1(), light);
            surfaceVertex(consumer, px - sizeU + sizeV, py - sizeUy + sizeVy, pz - sizeUz + sizeVz, getU1(), getV0(), light);
            surfaceVertex(consumer, px + sizeU + sizeV, py + sizeUy + sizeVy, pz + sizeUz + sizeVz, getU0(), getV0(), light);
            surfaceVertex(consumer, px + sizeU - sizeV, py + sizeUy - sizeVy, pz + sizeUz - sizeVz, getU0(), getV1(), light);
        }

        private void surfaceVertex(VertexConsumer consumer, float x, float y, float z, float u, float v, int light) {
            // The colour uses the fade alpha computed in tick().
            consumer.addVertex(x, y, z).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
        }

        @Override
        public java.util.Optional<ParticleGroup> getParticleGroup() {
            // One shared group caps the number of live blood droplets.
            return java.util.Optional.of(BLOOD_GROUP);
        }

        @Override
        public ParticleRenderType getRenderType() {
            // Translucent, so the fade alpha is visible.
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /**
     * One provider per spray size; the size passes on to every emitter it creates.
     */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final int size;

        public Provider(SpriteSet sprites, int size) {
            this.sprites = sprites;
            this.size = size;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            var minecraft = Minecraft.getInstance();
            // ySpeed only carries this flag; values above 0.5 mark it. It never sets vertical
            // motion.
            boolean hywUnit = ySpeed > 0.5D;
            if (!CombatBloodClientFilter.allowsScope(hywUnit) || minecraft.options.particles().get() == ParticleStatus.MINIMAL
                    || minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z) > 96.0D * 96.0D) {
                // Returning null means no particle is created.
                return null;
            }
            return new BloodSprayParticle(level, x, y, z, xSpeed, zSpeed, size, sprites, hywUnit);
        }
    }
}
