/*
 * Simulates one race car moving along a Track, using fixed-point longs in which 1048576 stands for
 * 1.0. In MODE_2D the car is steered from the Camera's input flags: lateral and slip velocities
 * index the configured force curves, and the result pushes lateralOffset sideways while
 * trackPosition advances. In MODE_3D the car follows a target offset interpolated from segment
 * curvatures and eases around any car ahead that it would reach within three time units.
 * stepPhysics runs only while the shared static simulating flag is set and updates renderPosition
 * and heading each step. updateDriftState turns the lateralForce left by stepPhysics into sprite
 * animations and effect banners, which render then draws. The static probeVector, probeTarget and
 * carTexture are shared by every instance.
 */
package game.car;

import app.engine.GameObject;
import app.game.GameView;
import app.game.RaceCanvas;
import app.math.Vec2;
import app.math.Vec22;
import app.res.AnimatedSprite;
import app.res.Banner;
import app.res.ConfigReader;
import app.tilemap.CarRenderer;
import app.tilemap.RoadRenderer;
import app.tilemap.TileImage;
import app.tilemap.TileMap;
import app.track.SegmentTable;
import app.util.FixedMath;
import game.race.LevelData;
import game.race.RaceGame;
import game.track.Track;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CarPhysics extends GameObject
{
    public static final int MODE_2D = 0;
    public static final int MODE_3D = 1;
    public boolean needsRedraw = true;
    /**
     * Static, so it is shared by all cars; each constructor resets it to false, which pauses
     * stepPhysics and applyThrottle for every car until it is set again.
     */
    public static boolean simulating = false;
    private Track track;
    private Camera driver = null;
    private RaceGame race = RaceGame.current;
    public int place;
    public int lapTime;
    public int bestLapTime;
    public int lapCount;
    public boolean lapPending;
    public boolean finished = false;
    public int mode = MODE_2D;
    /**
     * Track distance in fixed point; the constructor passes its value to CarRenderer. stepPhysics
     * keeps it in [0, track.length) by adding track.length before the modulo.
     */
    private int cooldownTicks = 0;
    private int gearLevel = 6;
    private int currentGear = 1;
    public CarPhysics leftCar;
    public CarPhysics rightCar;
    /**
     * Speed threshold read from the "driftSpeed" key; updateDriftState needs speed above it before
     * it plays the drift animation or grants a gauge bonus.
     */
    private long driftSpeed;
    public int segmentHint = 0;
    public long trackPosition = 0;
    public long previousPosition = 0;
    /**
     * Sideways distance from the road centre, in the same ×20 units as roadWidth * 20. pointAt
     * receives its negation.
     */
    public long lateralOffset = 0;
    private long previousLateralOffset = 0;
    public long speed = 0;
    private int tickCounter = 0;
    private Vec2 trackAhead = new Vec2(0L, 0L, -1048576L);
    private long tireTractionK;
    private long dispTractionK;
    public boolean drifting = false;
    public long maxSpeed;
    private long acceleration;
    public long bodyWidth;
    public long bodyHeight;
    public long bodyLength;
    /**
     * Traction curves map lateralVelocity, and slip curves map slipVelocity, to a force. Each
     * entry covers 0.1 of velocity, so a curve of length n allows a velocity magnitude of up to
     * (n-1)/10.
     */
    private long[] straightTractionCurve = null;
    private long[] bendTractionCurve = null;
    private long[] straightSlipCurve = null;
    private long[] bendSlipCurve = null;
    /**
     * A running average of the absolute dot product between the current heading and a stored
     * heading; computeTractionSpeed halves its distance to each new sample.
     */
    private long smoothedAlignment;
    public long distanceTravelled;
    /**
     * Nitro gauge limits. The gauge drains by gaugeDrain on each throttle step while nitroOn is
     * set, and gains 30 on refills and drift bonuses, capped at gaugeMax.
     */
    public static int gaugeMax = 1000;
    private static int gaugeDrain = 20;
    public int gauge = gaugeMax;
    public boolean nitroOn = false;
    public boolean pausedNitro = false;
    public long speedScale = 1048576L;
    private long steeringBias = 1048576L;
    /**
     * Percentages for setSpeedScale, indexed 0 to 14.
     */
    private static final int[] speedScaleTable = { 50, 55, 60, 65, 72, 76, 80, 84, 88, 92, 96, 97, 98, 99, 100 };
    /**
     * Effect type ids drawn before the car sprite (behind it); the constructor replaces the
     * default list with the "Effect_display_back_side" array.
     */
    private int[] behindEffectIds = { 1, 2, 8, 9 };
    /**
     * Indexed by effect type id, so it marks which types already have a live banner. Only MODE_2D
     * allocates it, with 60 entries.
     */
    private boolean[] effectActive;
    private Vec2 screenPos = new Vec2();
    private AnimatedSprite carSprite;
    private Banner effectTemplate;
    private Vector effects = new Vector();
    public CarRenderer carView;
    private int effectCollideLeft = 0;
    private int effectCollideRight = 0;
    private int effectDisplaceLeft = 7;
    private int effectDisplaceRight = 8;
    private int effectNitroRun = 0;
    private int effectNitroRight1 = 0;
    private int effectNitroRight2 = 0;
    private int effectNitroDriftLeft = 0;
    private int effectNitroDriftRight = 0;
    private int effectNitroOffset = 0;
    private static TileMap carTexture;
    public int driftState = 0;
    private int effectTimer = 0;
    private long[] gearRatios = { 0L, 1L, 1L, 1L, 1L, 1L, 1L };
    private int[] gearWeights = { 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576 };
    private long[] curveThresholds = new long[6];
    private byte sideEffectId;
    private byte driftEffectId;
    private boolean nitroBurst = false;
    private long smoothedLateralForce = 0L;
    private long lateralForce = 0L;
    private Vec22 trackDirection = new Vec22(0L, -1048576L);
    private Vec22 frontProbe = new Vec22(0L, -1048576L);
    private Vec22 rearProbe = new Vec22(0L, -1048576L);
    private int segmentCursor = 0;
    private long lateralCorrection = 0L;
    /**
     * Heading history shifted once per stepPhysics: olderPosition takes pastPosition, which takes
     * recentPosition, which takes the current heading.
     */
    private Vec2 pastPosition = new Vec2(0L, 0L, -1048576L);
    private Vec2 olderPosition = new Vec2(0L, 0L, -1048576L);
    private Vec2 recentPosition = new Vec2(0L, 0L, -1048576L);
    private Vec2 lastRenderedPos = new Vec2();
    private int steerDirection = 0;
    public long[] curveLevels = { 0L, 157286L, 440401L, 440401L, 440401L, 440401L, 440401L };
    private boolean hasFinished = false;
    private boolean wasBoosting = false;
    private boolean firstFrame = true;
    private long lateralVelocity = 0L;
    private long slipVelocity = 0L;
    private int slipDelay = 0;
    private int trackSide = 0;
    private int idleFrames = 0;
    private long discCoefficient = 52428L;
    private long maxSideForce = 15728640L;
    private long driftSpeedLimit = 41943040L;
    public long nearestDistance;
    public int nearestSegment;
    public long projectionScale = 1048576L;
    /**
     * Static and therefore shared by all cars. updateProbe blends it toward each MODE_2D car's
     * trackDirection on every call.
     */
    public static Vec22 probeVector;
    public static Vec2 probeTarget;
    private Vec22 tempVector = new Vec22();
    // sentinel value until the first curvature sample is taken
    private long curvatureEstimate = 1099511627776L;

    /**
     * Both probes start pointing along negative z, matching the default trackDirection.
     */
    static
    {
        probeVector = new Vec22(0L, -1048576L);
        probeTarget = new Vec2(0L, 0L, -1048576L);
    }

    /**
     * Reads the tuning for nameIn through a fresh ConfigReader; -911 is the value this constructor
     * checks for a missing key. It builds sprites and effect banners for MODE_2D and a CarRenderer
     * for MODE_3D.
     */
    public CarPhysics(Track trackIn, LevelData levelDataIn, String nameIn, Camera driverIn, ConfigReader configIn, int modeIn)
    {
        simulating = false;
        mode = modeIn;
        track = trackIn;
        driver = driverIn;
        ConfigReader reader = new ConfigReader(nameIn);
        // Scales the configured "mv" value by 10/36; for example 360 becomes 100.
        maxSpeed = reader.getLong("mv") * 10L / 36L;
        if(mode == MODE_2D)
        {
            reader.getInt("mv");
        }
        acceleration = reader.getLong("acc");
        tireTractionK = reader.getLong("tretk");
        dispTractionK = reader.getLong("disptk");
        straightTractionCurve = reader.getLongArray("tdl");
        bendTractionCurve = reader.getLongArray("tdc");
        straightSlipCurve = reader.getLongArray("dsl");
        bendSlipCurve = reader.getLongArray("dsc");
        driftSpeedLimit = reader.getLong("drift_speed");
        // When "drift_speed" is absent (-911), the field-initialiser limit is restored.
        if(driftSpeedLimit == -911L)
        {
            driftSpeedLimit = 41943040L;
        }
        discCoefficient = reader.getLong("disK");
        reader.getLong("rtnDgK");
        gearLevel = reader.getInt("gearLevel");
        if(gearLevel == -911)
        {
            gearLevel = 6;
        }
        driftSpeed = reader.getLong("driftSpeed");
        reader.getInt("CColor");
        int effectNum = reader.getInt("effectNum");
        reader.getInt("Effect_side");
        reader.getInt("Effect_landing");
        effectCollideLeft = reader.getInt("Effect_collide_left");
        effectCollideRight = reader.getInt("Effect_collide_right");
        reader.getInt("Effect_break");
        effectDisplaceLeft = reader.getInt("effect_displace_left");
        effectDisplaceRight = reader.getInt("effect_displace_right");
        effectNitroRun = reader.getInt("effect_nitro_run");
        effectNitroRight1 = reader.getInt("effect_nitro_right1");
        effectNitroRight2 = reader.getInt("effect_nitro_right2");
        reader.getInt("effect_nitro_right3");
        reader.getInt("effect_nitro_right4");
        effectNitroDriftLeft = reader.getInt("effect_nitro_drift_left");
        effectNitroDriftRight = reader.getInt("effect_nitro_drift_right");
        effectNitroOffset = reader.getInt("effect_nitro_offset");
        behindEffectIds = reader.getIntArray("Effect_display_back_side");
        int carName = reader.getInt("CarName");
        String carSpriteName = reader.getString("CarSprite");
        String carImageName = reader.getString("CarImage");
        // MODE_2D loads the animated car sprite and an effect banner template whose resource name
        // is "effect" plus effectNum. spawnEffect copies this template for every effect.
        if(mode == MODE_2D)
        {
            reader.getInt("playspeed");
            Banner.carName = carName;
            carSprite = new AnimatedSprite(new StringBuffer().append("/").append(carSpriteName).toString(), new StringBuffer().append("/").append(carImageName).toString());
            effectTemplate = new Banner(new StringBuffer().append("effect").append(effectNum).toString());
            effectActive = new boolean[60];
        }
        else
        {
            // The car texture is static and loaded once for all MODE_3D cars. pendingPalette is
            // set to carName only while the TileMap is built and then reset to -1, so later tile
            // images do not pick up this car's palette. release() clears it, which forces the next
            // MODE_3D constructor to load it again.
            if(carTexture == null)
            {
                TileImage.pendingPalette = carName;
                carTexture = new TileMap("car");
                TileImage.pendingPalette = -1;
            }
            // renderPosition is passed in before stepPhysics has moved the car, so the renderer
            // starts from the object's initial position.
            carView = new CarRenderer(carTexture, trackPosition, RoadRenderer.instance, renderPosition, track);
        }
        bodyWidth = reader.getLong("bw");
        bodyHeight = reader.getLong("bh");
        bodyLength = reader.getLong("be");
    }

    /**
     * Converts speed into the distance covered in dt, in track units. The result is (speed * dt) *
     * 20. For example, speed 2.0 and dt 0.5 give 1.0 * 20 = 20.0 units.
     */
    private long computeTractionSpeed(long dt)
    {
        // In MODE_2D, speed is first damped by how well the current heading lines up with the
        // stored one. smoothedAlignment moves halfway toward the new |dot| each call, and the
        // factor never drops below 943718 (about 0.9), so each step multiplies speed by a value of
        // at least about 0.9.
        if(mode == MODE_2D)
        {
            long dot;
            if(Math.abs(heading.x) + Math.abs(heading.y) + Math.abs(heading.z) + Math.abs(pastPosition.x) + Math.abs(pastPosition.y) + Math.abs(pastPosition.z) > Integer.MIN_VALUE)
            {
                dot = FixedMath.mul(heading.x, pastPosition.x) + FixedMath.mul(heading.y, pastPosition.y) + FixedMath.mul(heading.z, pastPosition.z);
            }
            else
            {
                dot = heading.x * pastPosition.x + heading.y * pastPosition.y + heading.z * pastPosition.z >> 20;
            }
            long diff = Math.abs(dot) - smoothedAlignment;
            long smoothed = smoothedAlignment + diff / 2L;
            smoothedAlignment = smoothed;
            long factor = Math.max(smoothed, 943718L);
            speed = speed * factor >> 20;
        }
        return (speed * dt >> 20) * 20L;
    }

    /**
     * MODE_2D adds a flat 3.0 to the limit while nitro is on. MODE_3D scales maxSpeed by
     * speedScale, for example by 0.72 after setSpeedScale(4).
     */
    private long currentMaxSpeed()
    {
        if(mode == MODE_2D)
        {
            long total = maxSpeed;
            if(nitroOn)
            {
                total = maxSpeed + 3145728L;
            }
            return total;
        }
        return speedScale * maxSpeed >> 20;
    }

    /**
     * Advances the car by one step of length dt. The previous track position, render position and
     * heading history are saved first, so the heading difference and the traction alignment below
     * compare against the previous step.
     */
    public final void stepPhysics(long dt)
    {
        previousPosition = trackPosition;
        lastRenderedPos.set(renderPosition);
        olderPosition.set(pastPosition);
        pastPosition.set(recentPosition);
        recentPosition.set(heading);
        switch(mode)
        {
            case MODE_2D:
            {
                int flags = driver.flags;
                if(simulating)
                {
                    if(finished)
                    {
                        drifting = true;
                        // The gear is scaled from the share of maxSpeed and clamped to
                        // 1..gearLevel. For example, with gearLevel 6 at half of maxSpeed, 6 * 0.5
                        // + 1 gives gear 4.
                        currentGear = (int)(gearLevel * speed / maxSpeed) + 1;
                        currentGear = Math.max(currentGear, 1);
                        currentGear = Math.min(currentGear, gearLevel);
                    }
                    else
                    {
                        // Flag 0x2000 sets drifting, which applyThrottle treats as braking instead
                        // of accelerating.
                        if((flags & 0x2000) != 0)
                        {
                            drifting = true;
                        }
                        else
                        {
                            drifting = false;
                        }
                        currentGear = (int)(gearLevel * speed / maxSpeed) + 1;
                        currentGear = Math.max(currentGear, 1);
                        currentGear = Math.min(currentGear, gearLevel);
                        trackSide = 0;
                        // Searches SegmentTable.curves from segmentCursor for the entry whose
                        // absolute value is at or beyond the integer part of the position. Only
                        // the cursor entry and the two entries after it are checked, wrapping at
                        // the end of the array. If none of them matches, the index falls back to
                        // 0.
                        int[] curves = SegmentTable.curves;
                        long pos = trackPosition;
                        int cursor = segmentCursor;
                        // upper 16 bits: side code (4095 = none), lower 16 bits: segment index
                        int packed;
                        if(curves == null)
                        {
                            packed = 268435455;
                        }
                        else
                        {
                            int side = 4095;
                            int index = 0;
                            int next = (cursor + 1) % curves.length;
                            int afterNext = (cursor + 2) % curves.length;
                            if(pos >> 20 <= Math.abs(curves[cursor]))
                            {
                                side = 4095;
                                index = cursor;
                            }
                            else if(pos >> 20 <= Math.abs(curves[next]))
                            {
                                side = 1;
                                index = cursor;
                            }
                            else if(pos >> 20 <= Math.abs(curves[afterNext]))
                            {
                                side = 4095;
                                index = afterNext;
                            }
                            packed = side << 16 | index;
                        }
                        segmentCursor = packed & 0xFFFF;
                        // Only side code 1 marks a bend. trackSide becomes -1 when the curve entry
                        // at the cursor is positive and 1 otherwise, and it selects the bend
                        // traction and slip curves below.
                        if((packed >> 16) != 4095)
                        {
                            trackSide = curves[segmentCursor] > 0 ? -1 : 1;
                        }
                        if((flags & 0x2000) != 0)
                        {
                            GameView.releaseKey(4096);
                            drifting = true;
                        }
                        else
                        {
                            GameView.releaseKey(8192);
                            drifting = false;
                        }
                        // When both 0x4000 and 0x8000 are set, steerDirection keeps its previous
                        // value. 0x4000 alone steers -1 and 0x8000 alone steers +1.
                        if((flags & 0x4000) == 0 || (flags & 0x8000) == 0)
                        {
                            if((flags & 0x4000) != 0)
                            {
                                steerDirection = -1;
                                GameView.releaseKey(32768);
                            }
                            else if((flags & 0x8000) != 0)
                            {
                                steerDirection = 1;
                                GameView.releaseKey(16384);
                            }
                            else
                            {
                                steerDirection = 0;
                                GameView.releaseKey(16384);
                                GameView.releaseKey(32768);
                            }
                        }
                        int direction = steerDirection;
                        long[] tractionCurve = trackSide == 0 ? straightTractionCurve : bendTractionCurve;
                        // When the car is not steering, or is steering against the current lateral
                        // velocity, that velocity decays toward zero by tireTractionK * dt and
                        // never crosses zero.
                        if(lateralVelocity * direction < 0L || direction == 0)
                        {
                            if(lateralVelocity > 0L)
                            {
                                lateralVelocity -= dt * tireTractionK >> 20;
                                lateralVelocity = Math.max(lateralVelocity, 0L);
                            }
                            if(lateralVelocity < 0L)
                            {
                                lateralVelocity += dt * tireTractionK >> 20;
                                lateralVelocity = Math.min(lateralVelocity, 0L);
                            }
                        }
                        // Steering adds dt per step in the steering direction, clamped so that the
                        // index computed below stays inside the curve.
                        if(direction != 0)
                        {
                            lateralVelocity += direction * dt;
                            long limit = (tractionCurve.length - 1) * 1048576L / 10L;
                            lateralVelocity = Math.max(lateralVelocity, -limit);
                            lateralVelocity = Math.min(lateralVelocity, limit);
                        }
                        // Each 0.1 of velocity is one curve entry. For example, a lateral velocity
                        // of 0.35 gives 0.35 * 10 = 3, so tractionCurve[3] is used, with its sign
                        // taken from the velocity.
                        int tractionIndex = (int)(Math.abs(lateralVelocity) * 10L >> 20);
                        lateralForce = lateralVelocity > 0L ? tractionCurve[tractionIndex] : -tractionCurve[tractionIndex];
                        int slipDirection = steerDirection;
                        long[] slipCurve = trackSide == 0 ? straightSlipCurve : bendSlipCurve;
                        if(0 < 0)
                        {
                            slipDelay = 20;
                        }
                        // slipDelay counts down to zero and never goes below it; blend then
                        // reaches 20, and smoothedLateralForce moves all the way to targetForce
                        // each step.
                        slipDelay = Math.max(0, slipDelay - 1);
                        // Slip velocity decays with dispTractionK only when there is no steering
                        // input; unlike the traction branch, it does not decay when the input
                        // reverses.
                        if(slipDirection == 0)
                        {
                            if(slipVelocity > 0L)
                            {
                                slipVelocity -= dt * dispTractionK >> 20;
                                slipVelocity = Math.max(slipVelocity, 0L);
                            }
                            if(slipVelocity < 0L)
                            {
                                slipVelocity += dt * dispTractionK >> 20;
                                slipVelocity = Math.min(slipVelocity, 0L);
                            }
                        }
                        if(slipDirection != 0)
                        {
                            slipVelocity += slipDirection * dt;
                            long slipLimit = (slipCurve.length - 1) * 1048576L / 10L;
                            slipVelocity = Math.max(slipVelocity, -slipLimit);
                            slipVelocity = Math.min(slipVelocity, slipLimit);
                        }
                        int slipIndex = (int)(Math.abs(slipVelocity) * 10L >> 20);
                        long targetForce = slipVelocity > 0L ? slipCurve[slipIndex] : -slipCurve[slipIndex];
                        int blend = 20 - slipDelay;
                        smoothedLateralForce += (targetForce - smoothedLateralForce) * blend / 20L;
                    }
                }
                if(simulating)
                {
                    applyThrottle(dt);
                    long traction = computeTractionSpeed(dt);
                    // Sideways push for this step: 23 * smoothedLateralForce * sqrt(traction) *
                    // discCoefficient. It grows with the force and with the square root of the
                    // distance covered.
                    long spinForce = 23L * (smoothedLateralForce * FixedMath.sqrt(traction << 20) >> 20) * discCoefficient >> 20;
                    long halfWidth = track.roadWidth / 2L * 20L;
                    // Beyond the half road width, while steering against the sign of the offset,
                    // the push is multiplied by 6 in a bend and doubled on a straight.
                    if(Math.abs(lateralOffset) > halfWidth && lateralOffset * steerDirection < 0L)
                    {
                        if(trackSide != 0)
                        {
                            spinForce *= 6L;
                        }
                        else
                        {
                            spinForce <<= 1;
                        }
                    }
                    // Steering with the bend applies only a quarter of the push.
                    if(trackSide * steerDirection > 0)
                    {
                        lateralOffset += spinForce / 4L;
                        trackPosition = (trackPosition + traction + track.length) % track.length;
                        distanceTravelled += traction;
                    }
                    else if(steerDirection == 0)
                    {
                        Vec2 frontDir = track.directionAt(trackPosition + 104857600L, segmentHint);
                        frontProbe.x = frontDir.x;
                        frontProbe.y = frontDir.z;
                        frontProbe.normalize();
                        Vec2 rearDir = track.directionAt(trackPosition - 104857600L, segmentHint);
                        rearProbe.x = rearDir.x;
                        rearProbe.y = rearDir.z;
                        rearProbe.normalize();
                        long crossProd = rearProbe.cross(frontProbe) << 1;
                        // The estimate holds the largest recent bend and otherwise decays to 60%
                        // each step. For example, an estimate of 1.0 followed by a smaller sample
                        // of 0.4 becomes 0.6. The sentinel value is replaced by the first sample.
                        if(curvatureEstimate == 1099511627776L)
                        {
                            curvatureEstimate = crossProd;
                        }
                        else if(Math.abs(crossProd) > Math.abs(curvatureEstimate))
                        {
                            curvatureEstimate = crossProd;
                        }
                        else
                        {
                            curvatureEstimate = curvatureEstimate * 6L / 10L;
                        }
                        long curvAdvance = traction * curvatureEstimate >> 20;
                        // The curvature drift is capped at ±maxSideForce per step before the push
                        // is added.
                        long curvAdvanceCapped = Math.max(-maxSideForce, Math.min(maxSideForce, curvAdvance));
                        lateralOffset += curvAdvanceCapped + spinForce;
                        trackPosition = (trackPosition + traction + track.length) % track.length;
                        distanceTravelled += traction;
                    }
                    else
                    {
                        lateralOffset += spinForce;
                        trackPosition = (trackPosition + traction + track.length) % track.length;
                        distanceTravelled += traction;
                    }
                    // The hard limit is the half road width plus the track's edgeMargin, both in
                    // ×20 units. Hitting it pins lateralOffset to the limit, plays the collision
                    // effect on that side and vibrates.
                    long edgeLimit = halfWidth + track.edgeMargin * 20L;
                    if(Math.abs(lateralOffset) > edgeLimit)
                    {
                        if(lateralOffset > 0L)
                        {
                            spawnEffect(effectCollideRight);
                            lateralOffset = edgeLimit;
                        }
                        else
                        {
                            spawnEffect(effectCollideLeft);
                            lateralOffset = -edgeLimit;
                        }
                        // Velocities that point further into the wall lose half their value, so
                        // the car does not keep pressing into the limit.
                        if(lateralVelocity * lateralOffset >= 0L)
                        {
                            lateralVelocity -= lateralVelocity / 2L;
                        }
                        if(slipVelocity * lateralOffset >= 0L)
                        {
                            slipVelocity -= slipVelocity / 2L;
                        }
                        GameView.vibrate(100);
                    }
                    // The world position is rebuilt from track distance and offset. The heading is
                    // recomputed only when x or z actually changed, because normalizing a zero
                    // difference would have no direction.
                    renderPosition.set(track.pointAt(trackPosition, -lateralOffset, segmentHint));
                    if(renderPosition.x != lastRenderedPos.x || renderPosition.z != lastRenderedPos.z)
                    {
                        heading.set(renderPosition);
                        heading.subtract(lastRenderedPos);
                        heading.normalize();
                    }
                    applyFriction(dt);
                    // segmentHint is refreshed after the move so that the chord 200 units ahead,
                    // and the next step's lookups, start from the right segment.
                    segmentHint = track.findSegment(trackPosition, segmentHint);
                    trackAhead.set(track.chordAhead(trackPosition, segmentHint, 209715200L));
                    trackDirection.set(trackAhead.x, trackAhead.z);
                    trackDirection.normalize();
                }
                break;
            }
            case MODE_3D:
            {
                if(simulating)
                {
                    if(finished)
                    {
                        drifting = true;
                    }
                    applyThrottle(dt);
                    long traction = computeTractionSpeed(dt);
                    // MODE_3D ignores input: the car advances by traction and takes the eased
                    // curvature target as its base offset.
                    trackPosition = (trackPosition + traction + track.length) % track.length;
                    distanceTravelled += traction;
                    previousLateralOffset = lateralOffset;
                    lateralOffset = computeLateralLimit(trackPosition);
                    long savedLateral = lateralOffset;
                    // avoid the closest car ahead that would be reached within the look-ahead time
                    long maxDelta = -1L;
                    CarPhysics[] cars = race.cars;
                    // For every other car, this estimates the time to close the forward gap,
                    // wrapped by track.length, at the current speed difference. Equal speeds leave
                    // a very large time, so that car is skipped.
                    for(int i = 0; i < cars.length; i++)
                    {
                        CarPhysics other;
                        if((other = cars[i]) != this)
                        {
                            long posDiff = (other.trackPosition - trackPosition + track.length) % track.length;
                            long speedDiff = (speed - other.speed) * 20L;
                            long timeToReach = 2251799812636672L;
                            if(speedDiff != 0L)
                            {
                                timeToReach = (posDiff << 20) / speedDiff;
                            }
                            long gapRatio;
                            // Only cars reached within 3.0 time units count. gapRatio = 1 - time/3
                            // rises as the meeting gets closer, and a later car replaces the
                            // chosen one only when its gapRatio is at least as large, so the
                            // soonest meeting wins.
                            if(timeToReach >= 0L && timeToReach <= 3145728L && (gapRatio = 1048576L - (timeToReach << 20) / 3145728L) >= maxDelta)
                            {
                                // Eases gapRatio through a sine from 0 to 1, so the needed
                                // clearance grows smoothly. For example, a gap reached in 1.5
                                // gives gapRatio 0.5, eased to 0.5, which requires half of the
                                // combined body width.
                                long angle = (gapRatio * 3294198L >> 20) - 1647099L;
                                long sigmoid = FixedMath.sin(angle) + 1048576L >> 1;
                                long combinedWidth = bodyWidth + other.bodyWidth;
                                long clearance = combinedWidth * sigmoid >> 20;
                                long delta = 0L;
                                long latDiff = savedLateral - other.lateralOffset;
                                // A car in the outer third on either side is passed on the
                                // opposite side. A car near the middle is passed on the side away
                                // from where it sits relative to its own curvature target. delta
                                // is the shortfall from the required clearance, or 0 if there is
                                // already enough room.
                                if(other.lateralOffset > track.roadWidth / 2L * 20L / 3L)
                                {
                                    if(latDiff > -clearance)
                                    {
                                        delta = -clearance - latDiff;
                                    }
                                }
                                else if(other.lateralOffset < -track.roadWidth / 2L * 20L / 3L)
                                {
                                    if(latDiff < clearance)
                                    {
                                        delta = clearance - latDiff;
                                    }
                                }
                                else
                                {
                                    long otherTarget = computeLateralLimit(other.trackPosition);
                                    if(other.lateralOffset > otherTarget)
                                    {
                                        if(latDiff > -clearance)
                                        {
                                            delta = -clearance - latDiff;
                                        }
                                    }
                                    else if(latDiff < clearance)
                                    {
                                        delta = clearance - latDiff;
                                    }
                                }
                                long offsetMag = delta * gapRatio >> 20;
                                maxDelta = gapRatio;
                                lateralCorrection = offsetMag;
                            }
                        }
                    }
                    // With no qualifying car, maxDelta stays -1 and the last correction decays by
                    // a factor of (1 - 4 * dt) each step, reaching 0 when dt is 0.25 or more.
                    if(maxDelta < 0L || maxDelta > 1048576L)
                    {
                        lateralCorrection = lateralCorrection * Math.max(0L, 1048576L - (dt << 2)) >> 20;
                    }
                    lateralOffset = savedLateral + lateralCorrection;
                    // Limits the change in offset to 5.0 per step, so switching avoidance targets
                    // cannot make the car jump sideways.
                    if(Math.abs(lateralOffset - previousLateralOffset) > 5242880L)
                    {
                        lateralOffset = lateralOffset > previousLateralOffset ? previousLateralOffset + 5242880L : previousLateralOffset - 5242880L;
                    }
                    segmentHint = track.findSegment(trackPosition, segmentHint);
                    renderPosition.set(track.pointAt(trackPosition, -lateralOffset, segmentHint));
                    if(renderPosition.x != lastRenderedPos.x || renderPosition.z != lastRenderedPos.z)
                    {
                        heading.set(renderPosition);
                        heading.subtract(lastRenderedPos);
                        heading.normalize();
                    }
                    applyFriction(dt);
                }
                // Requests a redraw once the player car's remaining race distance drops below
                // track.lapCheck. The race distance is lapCount laps of track.length.
                if(race.lapCount * track.length - race.playerCar.distanceTravelled < track.lapCheck)
                {
                    needsRedraw = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clamps scale to 0..14 and stores the table percentage as a fixed-point factor. For example,
     * 4 gives 72/100, that is 754974.
     */
    public final void setSpeedScale(int scale)
    {
        int clamped = scale;
        if(scale < 0)
        {
            clamped = 0;
        }
        if(clamped > 14)
        {
            clamped = 14;
        }
        speedScale = 1048576L * speedScaleTable[clamped] / 100L;
    }

    /**
     * Clamps bias to 0..5 and maps it to (bias - 3) / 3. 0 gives -1.0, 3 gives 0, which makes
     * computeLateralLimit return 0, and 5 gives about 0.67.
     */
    public final void setSteeringBias(int bias)
    {
        int clamped = bias;
        if(bias < 0)
        {
            clamped = 0;
        }
        if(clamped > 5)
        {
            clamped = 5;
        }
        steeringBias = 1048576L * (clamped - 3) / 3L;
    }

    /**
     * Draws in two passes around the sprite: effects listed in behindEffectIds first, then the
     * car, then all other effects. Finished banners are removed and their type is marked inactive,
     * and the index steps back so the next element is not skipped.
     */
    public final void render(Graphics graphics, RoadRenderer view)
    {
        screenPos.set(renderPosition);
        view.viewMatrix.apply(screenPos);
        int sx = RoadRenderer.projectX(screenPos);
        int sy = RoadRenderer.projectY(screenPos);
        for(int i = 0; i < effects.size(); i++)
        {
            Banner banner = (Banner) effects.elementAt(i);
            boolean isBehind = false;
            if(behindEffectIds != null)
            {
                for(int j = 0; j < behindEffectIds.length; j++)
                {
                    if(behindEffectIds[j] == banner.typeId)
                    {
                        isBehind = true;
                        break;
                    }
                }
                if(isBehind)
                {
                    banner.render(graphics, sx, sy);
                    if(banner.finished)
                    {
                        effectActive[banner.typeId] = false;
                        effects.removeElement(banner);
                        i--;
                    }
                }
            }
        }
        carSprite.update(System.currentTimeMillis());
        carSprite.render(graphics, sx, sy);
        for(int i = 0; i < effects.size(); i++)
        {
            Banner banner = (Banner) effects.elementAt(i);
            boolean isBehind = false;
            if(behindEffectIds != null)
            {
                for(int j = 0; j < behindEffectIds.length; j++)
                {
                    if(behindEffectIds[j] == banner.typeId)
                    {
                        isBehind = true;
                        break;
                    }
                }
            }
            if(!isBehind)
            {
                // A side-displacement banner is ended as soon as the sprite leaves turn state 6 or
                // 3, or when the state no longer matches the sideEffectId chosen by
                // updateDriftState.
                if(banner.typeId == effectDisplaceLeft || banner.typeId == effectDisplaceRight)
                {
                    int animState;
                    if((animState = carSprite.getState()) != 6 && animState != 3)
                    {
                        banner.finished = true;
                    }
                    else if(animState == 6 && sideEffectId != effectDisplaceLeft)
                    {
                        banner.finished = true;
                    }
                    else if(animState == 3 && sideEffectId != effectDisplaceRight)
                    {
                        banner.finished = true;
                    }
                }
                banner.render(graphics, sx, sy);
                if(banner.finished)
                {
                    effectActive[banner.typeId] = false;
                    effects.removeElement(banner);
                    i--;
                }
            }
        }
    }

    /**
     * Returns null, and adds nothing, when a banner of this type is already live, so each type has
     * at most one instance. Ids between effectNitroRun and effectNitroDriftRight count as nitro
     * effects.
     */
    private Banner spawnEffect(int id)
    {
        if(!effectActive[id])
        {
            Banner effect = new Banner(effectTemplate);
            // a new nitro effect replaces any running one
            if(id >= effectNitroRun && id <= effectNitroDriftRight)
            {
                for(int i = 0; i < effects.size(); i++)
                {
                    Banner other;
                    if((other = (Banner) effects.elementAt(i)).typeId >= effectNitroRun && other.typeId <= effectNitroDriftRight && !other.finished)
                    {
                        effectActive[other.typeId] = false;
                        effects.removeElement(other);
                    }
                }
            }
            effect.setId(id);
            effects.addElement(effect);
            effectActive[effect.typeId] = true;
            return effect;
        }
        return null;
    }

    /**
     * Chooses the sprite animation, effects and driftState from the size of lateralForce, compared
     * with thresholds 1, 2 and 6 of the bend traction curve. A negative force moves the animation
     * index down by 3 and picks the left or right effect variants. While turn animation 3 or 6 is
     * still playing its frames, the animation is left alone, but the nitro gauge bonus still
     * applies.
     */
    public final void updateDriftState()
    {
        long curvature = Math.abs(lateralForce);
        int stateOffset = lateralForce >= 0L ? 0 : 3;
        int driftStateIdx = lateralForce >= 0L ? 6 : 3;
        sideEffectId = (byte) (lateralForce >= 0L ? effectDisplaceLeft : effectDisplaceRight);
        driftEffectId = (byte) (lateralForce >= 0L ? effectNitroDriftRight : effectNitroDriftLeft);
        byte offsetEffectId = (byte) (lateralForce >= 0L ? 0 : effectNitroOffset);
        boolean animating = false;
        int currentAnim;
        if(((currentAnim = carSprite.getState()) == 3 || currentAnim == 6) && !(carSprite.getCurrentFrame() >= carSprite.getFrameCount() - 1))
        {
            animating = true;
        }
        curveThresholds = bendTractionCurve;
        // A strong enough turn at high enough speed adds 30 to the gauge, capped at gaugeMax.
        nitroBurst = curvature > curveThresholds[6] && speed > driftSpeed;
        if(nitroBurst)
        {
            gauge += 30;
            gauge = Math.min(gaugeMax, gauge);
        }
        // Drifting moves the animation index up by 7. For example, drifting with a negative force
        // above threshold 2 gives 5 + 7 - 3 = 9.
        int state = drifting ? 1 : 0;
        if(!animating)
        {
            if(Math.abs(curvature) < curveThresholds[1])
            {
                carSprite.setAnimation(0 + state * 7);
                if(nitroOn && !drifting)
                {
                    spawnEffect(effectNitroRun);
                }
                driftState = 0;
            }
            else if(curvature > curveThresholds[6] && speed > driftSpeed)
            {
                carSprite.setAnimation(driftStateIdx);
                spawnEffect(sideEffectId);
                if(nitroOn && !drifting)
                {
                    spawnEffect(driftEffectId);
                }
                driftState = 6;
            }
            else if(curvature > curveThresholds[2])
            {
                carSprite.setAnimation(5 + state * 7 - stateOffset);
                if(nitroOn && !drifting)
                {
                    spawnEffect(effectNitroRight2 - offsetEffectId);
                }
                driftState = 2;
            }
            else if(curvature >= curveThresholds[1])
            {
                carSprite.setAnimation(4 + state * 7 - stateOffset);
                if(nitroOn && !drifting)
                {
                    spawnEffect(effectNitroRight1 - offsetEffectId);
                }
                driftState = 1;
            }
        }
        // The magnitude is 0, 1, 2 or 6. The sign follows lateralForce, and a zero or negative
        // force makes the value negative or zero.
        driftState = lateralForce > 0L ? driftState : -driftState;
    }

    private long getSegmentDistance(int i)
    {
        return track.segmentPositions[i];
    }

    private long getSegmentCurvature(int i)
    {
        return track.segmentCurvatures[i];
    }

    /**
     * Drifting brakes by 1.0 per step, or by 2.0 once finished, down to no lower than zero, and
     * skips acceleration. Otherwise speed rises by a rate inversely proportional to the configured
     * "acc" value and is clamped to currentMaxSpeed().
     */
    private void applyThrottle(long deltaTime)
    {
        if(simulating)
        {
            if(drifting)
            {
                long brake = finished ? 2L : 1L;
                speed = Math.max(0L, speed - (brake << 20));
                return;
            }
            long cur = Math.max(speed, 0L);
            long accel = 30541989543936L / acceleration;
            if(mode == MODE_2D)
            {
                // Nitro gives 1.5 times the acceleration and drains gaugeDrain per step. It
                // switches itself off when the gauge empties.
                if(nitroOn)
                {
                    accel = accel * 3L >> 1;
                    gauge -= gaugeDrain;
                    if(gauge <= 0)
                    {
                        gauge = 0;
                        nitroOn = false;
                    }
                }
                else if(RaceCanvas.restartPending && gauge < gaugeMax)
                {
                    gauge += 30;
                    if(gauge > gaugeMax)
                    {
                        gauge = gaugeMax;
                    }
                }
            }
            long newSpeed = cur + (accel * deltaTime >> 20);
            long topSpeed = currentMaxSpeed();
            if(newSpeed > topSpeed)
            {
                newSpeed = topSpeed;
            }
            speed = newSpeed;
        }
    }

    /**
     * Returns the target lateral offset at pos. The value is eased between the curvature of the
     * last segment at or before pos and that of the next one, wrapping past the final segment, and
     * is then scaled by steeringBias.
     */
    private long computeLateralLimit(long pos)
    {
        int i = 0;
        long seg = track.segmentPositions[i];
        if(pos < seg)
        {
            i = 0;
            seg = track.segmentPositions[0];
        }
        int segCount = track.segmentPositions.length;
        int foundSeg;
        while(true)
        {
            if(pos <= seg)
            {
                foundSeg = i;
                break;
            }
            if(++i >= segCount)
            {
                foundSeg = 0;
                break;
            }
            seg = track.segmentPositions[i];
        }
        long nextSeg = getSegmentDistance(foundSeg);
        long nextCurv = getSegmentCurvature(foundSeg);
        int prevIdx;
        if((prevIdx = foundSeg - 1) < 0)
        {
            prevIdx = track.segmentPositions.length - 1;
        }
        long prevSeg = getSegmentDistance(prevIdx);
        long prevCurv = getSegmentCurvature(prevIdx);
        // t is the fraction of the way from the previous segment to the next one. Both differences
        // wrap by track.length, so a span that crosses the start line still gives a positive
        // length.
        long targetDelta = (pos - prevSeg + track.length) % track.length;
        long segDelta = (nextSeg - prevSeg + track.length) % track.length;
        long t = (targetDelta << 20) / segDelta;
        // sine easing between the curvatures of the surrounding segments
        long lateral;
        // When the two curvatures have the same sign and the span is longer than 1600 units, the
        // angle is doubled, so the ease rises and falls back within the span. The value starts at
        // prevCurv, sags to half of prevCurv midway and ends at prevCurv again. Otherwise it eases
        // once from prevCurv to nextCurv.
        if(prevCurv * nextCurv > 0L && segDelta > 1677721600L)
        {
            lateral = ((0L - prevCurv) * (FixedMath.sin((t * 3294198L >> 20 << 1) + -1647099L) + 1048576L >> 1) / 2L >> 20) + prevCurv;
        }
        else
        {
            lateral = ((nextCurv - prevCurv) * (FixedMath.sin((t * 3294198L >> 20) + -1647099L) + 1048576L >> 1) >> 20) + prevCurv;
        }
        return lateral * steeringBias >> 20;
    }

    /**
     * Each copy reads the vector just set, so all three history vectors end up equal to the
     * current heading.
     */
    public final void saveHistory()
    {
        recentPosition.set(heading);
        pastPosition.set(recentPosition);
        olderPosition.set(pastPosition);
    }

    /**
     * Moves the shared probe direction partway toward this car's track direction and places
     * probeTarget behind the car along that direction, raised by 45 in y. The distance back grows
     * with speed by up to 1.125 times at top speed. The target is then projected onto the track to
     * update nearestDistance and nearestSegment.
     */
    public final void updateProbe()
    {
        if(mode != MODE_2D)
        {
            return;
        }
        long blend = 262144L;
        tempVector.set(trackDirection);
        tempVector.add(probeVector);
        tempVector.scale(blend);
        probeVector.set(tempVector);
        probeVector.normalize();
        probeTarget.set(probeVector.x, 0L, probeVector.y);
        long distance = 175927751L;
        // Divides by currentMaxSpeed(), which is taken to be nonzero. For example, |speed| at the
        // limit gives 1 + 0.25 / 2 = 1.125.
        long scale = 1048576L + 262144L * Math.abs(speed) / currentMaxSpeed() / 2L;
        projectionScale = scale;
        probeTarget.scale(-distance * scale >> 20);
        probeTarget.add(renderPosition);
        probeTarget.y += 47185920L;
        nearestDistance = track.projectDistance(probeTarget.x, probeTarget.z, nearestSegment);
        nearestSegment = track.findSegment(nearestDistance, nearestSegment);
    }

    /**
     * Beyond half the road width, and only while faster than track.minSpeed, speed drops by
     * frictionScale * 24 * dt. The speed may end slightly below minSpeed.
     */
    private void applyFriction(long deltaTime)
    {
        if(Math.abs(lateralOffset / 20L) > track.roadWidth / 2L && speed > track.minSpeed)
        {
            speed -= track.frictionScale * 24L * deltaTime >> 20;
        }
    }

    /**
     * Distance since the race start line, divided by 20. The position is taken relative to
     * race.trackLength and wrapped into one lap, then whole laps are added: lapCount - 1 laps when
     * a lap is pending, otherwise lapCount - 2.
     */
    public final long getRaceProgress()
    {
        int extraLaps = lapPending ? lapCount - 1 : lapCount - 2;
        return (extraLaps * track.length + (trackPosition - race.trackLength + track.length) % track.length) / 20L;
    }

    /**
     * Disposes the sprite and drops the renderer and banner template. The static shared carTexture
     * is cleared as well, so every MODE_3D car built afterwards reloads it.
     */
    public final void release()
    {
        if(carSprite != null)
        {
            carSprite.dispose();
        }
        carSprite = null;
        effectTemplate = null;
        carView = null;
        carTexture = null;
    }
}
