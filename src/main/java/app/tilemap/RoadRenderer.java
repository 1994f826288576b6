/*
 * Draws one frame of a pseudo-3D road view on a 128 pixel wide, 160 pixel tall screen: sky and
 * parallax banners, a road built from projected track points, roadside scatter sprites, the other
 * cars, the player's car, a HUD image and speed lines. setup must run first to bind the track,
 * cars and config and to fill the sprite pool. render then runs every frame, and after reset has
 * freed the shared resources, setup is needed again before the next render. Each frame render
 * builds a view matrix from the player's heading and camera target, culls and spawns scatter
 * sprites in a draw list that runs from near at index 0 to far at the end, merges the visible cars
 * into it, projects the road edges and paints from far to near, interleaving road strips with list
 * items. Geometry is mostly 20-bit fixed point, and much of the state is static and shared by
 * every instance.
 */
package app.tilemap;

import java.util.Random;

import app.core.InputHandler;
import app.math.Matrix;
import app.math.Vec2;
import app.math.Vec22;
import app.res.Banner;
import app.res.ConfigReader;
import app.res.ResourceLoader;
import app.track.SegmentTable;
import app.util.FixedMath;
import game.car.CarPhysics;
import game.race.RaceGame;
import game.track.Track;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {
    private int viewAngle = 45;
    public Track track;
    public static RoadRenderer instance;
    private static int counter = 0;
    public static final int SCREEN_HEIGHT;
    /**
     * Lowest screen row a road strip may reach; setup raises it by the HUD image height so the
     * road stops where the HUD begins.
     */
    private static int roadClipBottom;
    private static int horizonOffset;
    private static int halfHeight;
    private static long fovAngle;
    private static long focalY;
    private static long focalX;
    private static int drawDistanceSegments;
    /**
     * Look-ahead distance added to the near distance to find the far end of the view; it also
     * derives segmentLength, stepLength and gradientSteps in the static block.
     */
    public static final long TRACK_LENGTH;
    public static long segmentLength;
    public static long stepLength;
    private Image hudImage;
    private CarPhysics playerCar;
    private CarPhysics[] cars;
    private int[] gradient;
    private int bgColor;
    /**
     * Sprite graphics indexed by the sprite id in column 2 of a segment row; reset replaces the
     * whole array.
     */
    public static TileMap[] tileMaps;
    public static InputHandler globalList;
    public static long startPosition;
    private static int esSetting;
    private static int lapCount;
    private CarPhysics[] carsTemp;
    private long nearDistance;
    private long farDistance;
    public Matrix viewMatrix = new Matrix();
    private Vec2 cameraOrigin = new Vec2();
    private static int gradientSteps;
    public static Banner[] banners;
    public static int[] layerBanners;
    public static int[] layerSpeeds;
    public static int[] layerYs;
    public static int[] layerFrames;
    public static int layerRepeat;
    private Vec2 samplePoint;
    private Vec2 projected;
    private static Vec22 rotated;
    /**
     * Permutation of indices into cars, sorted in place every frame and kept between frames, so
     * each sort starts from the previous frame's order.
     */
    private int[] carOrder;
    /**
     * Next segment row whose scatter sprites have not been spawned yet; being static, it is shared
     * by all renderers and advances round the table as a ring.
     */
    private static int segmentIndex;
    /**
     * Rows copied from SegmentTable: [0] track position in whole units (scaled by 2^20 when used),
     * [1] side offset, [2] sprite id or -1, [3] placement code.
     */
    private int[][] segments;
    /**
     * Items to paint this frame: pooled RoadSprite scatter objects plus the CarPhysics entries
     * that render re-inserts every frame.
     */
    private InputHandler drawList;
    private static Random random;
    private boolean needBackground;
    private static Vec22 heading;
    private static Vec2 cameraPosition;
    private static int nearestSegment;
    private static long playerMark;
    private Vec2 lanePoint;
    /**
     * Row from which the next background pass fills with the first gradient colour; it is read
     * once and reset to 999, below the 160 row screen, so fillRect then gets a negative height and
     * draws nothing.
     */
    public int pendingFillTop;
    private static RoadSprite[] spritePool;
    /**
     * Next slot of spritePool to hand out; it wraps at the pool length.
     */
    private int poolIndex;
    private int[][] spareCoords;
    private static Vec2 spareVector;
    private int firstSegment;
    private int lastSegment;
    private Vec2 edgePoint;
    int fillTop;
    /**
     * Projected road cross-sections, each as {left x, y, right x, centre x}; 96 rows bound how
     * many track points one frame may use.
     */
    private int[][] edges;
    private int edgeCount;
    /**
     * Screen row of the farthest road cross-section, updated by each background pass.
     */
    public static int horizonY;

    static {
        SCREEN_HEIGHT = 160;
        roadClipBottom = SCREEN_HEIGHT;
        // With SCREEN_HEIGHT 160 this is 80 - 36 - 20 = 24, so projectY centres the projection on
        // row 104 rather than 80.
        horizonOffset = SCREEN_HEIGHT / 2 - SCREEN_HEIGHT * 5 / 11 / 2 - 20;
        halfHeight = SCREEN_HEIGHT / 2;
        fovAngle = 45L;
        // 3294198 is pi in 20-bit fixed point
        long halfAngle = fovAngle * 3294198L / 360L;
        // 1099511627776 is 2^40: dividing halfHeight * 2^40 by the 20-bit tangent (sine << 20 over
        // cosine) of half the field of view leaves the focal length in 20-bit fixed point, with 80
        // rows spanning the half angle.
        focalY = halfHeight * 1099511627776L / ((FixedMath.sin(halfAngle) << 20) / FixedMath.cos(halfAngle));
        // Rescales the vertical focal length so 64 pixels, half the 128 pixel width, span the same
        // half angle horizontally.
        focalX = focalY / halfHeight << 6;
        drawDistanceSegments = 16;
        // 104857600 is 100 * 2^20, so this is 1600 units in 20-bit fixed point.
        TRACK_LENGTH = 16 * 104857600L;
        segmentLength = TRACK_LENGTH >> 4;
        stepLength = (TRACK_LENGTH << 1) / 42L;
        tileMaps = new TileMap[255];
        globalList = new InputHandler();
        // 1677721600 / 146800640 truncates to 11 gradient colours.
        gradientSteps = (int) (TRACK_LENGTH / 146800640L);
        banners = null;
        layerBanners = null;
        layerSpeeds = null;
        layerYs = null;
        layerFrames = null;
        layerRepeat = 1;
        rotated = new Vec22();
        random = new Random();
        heading = new Vec22();
        cameraPosition = new Vec2();
        spritePool = new RoadSprite[80];
        spareVector = new Vec2();
        horizonY = 0;
    }

    public RoadRenderer() {
        this.samplePoint = new Vec2();
        this.projected = new Vec2();
        // A single empty row stands in until setup copies the real segment table.
        this.segments = new int[][]{new int[0]};
        this.lanePoint = new Vec2();
        this.pendingFillTop = 999;
        this.spareCoords = new int[48][2];
        this.firstSegment = 0;
        this.lastSegment = -1;
        this.edgePoint = new Vec2();
        this.fillTop = 999;
        this.edges = new int[96][4];
    }

    public final void setup(Track track,
                            CarPhysics[] cars,
                            ConfigReader config,
                            RaceGame raceGame) {
        // Stored in statics, so the last renderer set up decides these values for every instance.
        esSetting = config.getInt("es");
        lapCount = raceGame.lapCount;
        RoadSprite.cleanScatter();
        this.hudImage = ResourceLoader.loadImage("010", -1);
        // roadClipBottom is reset to the full height before subtracting, so calling setup again
        // does not shrink the road area twice.
        if (this.hudImage != null) {
            roadClipBottom = SCREEN_HEIGHT;
            roadClipBottom = roadClipBottom - this.hudImage.getHeight();
        }
        // Every pool slot must hold a RoadSprite before render spawns from it; reset empties the
        // pool again.
        for (int i = 0; i < spritePool.length; i++) {
            spritePool[i] = new RoadSprite();
        }
        this.carOrder = new int[cars.length];
        // render reads playerCar every frame, so cars must contain a car in MODE_2D; if several
        // do, the last one wins.
        for (int i = 0; i < cars.length; i++) {
            if (cars[i].mode == CarPhysics.MODE_2D) {
                this.playerCar = cars[i];
            }
            this.carOrder[i] = i;
        }
        this.carsTemp = new CarPhysics[cars.length];
        this.fillTop = 999;
        int colorEnd = config.getInt("Color1");
        int colorStart = config.getInt("Color0");
        this.gradient = new int[gradientSteps];
        // Linear blend from Color0 to Color1 over gradientSteps entries; with 11 steps entry 5 is
        // the midpoint of each channel.
        for (int i = 0; i < this.gradient.length; i++) {
            this.gradient[i] = blendColor(colorStart,
                    colorEnd,
                    i,
                    gradientSteps);
        }
        this.bgColor = config.getInt("BColor");
        // Any exception here is swallowed, which can leave segments only partly filled.
        try {
            this.cars = cars;
            this.track = track;
            this.drawList = new InputHandler();
            this.segments = new int[SegmentTable.segments.size()][];
            // The loop runs downward and overwrites segmentIndex on each match, so it ends at the
            // smallest index for which track.isBefore(start, startPosition) holds.
            for (int i = this.segments.length - 1; i >= 0; i--) {
                this.segments[i] = (int[]) SegmentTable.segments.elementAt(i);
                if (track.isBefore(this.segments[i][0] * 1048576L, startPosition)) {
                    segmentIndex = i;
                }
            }
            System.gc();
            config.getInt("roadIDA");
            config.getInt("roadIDB");
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Does nothing while banners is null; if the Banner constructor throws, the slot keeps its old
     * value.
     */
    public static void loadSprite(String id, int index) {
        if (banners != null) {
            try {
                Banner sprite = new Banner(id);
                banners[index] = sprite;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Returns the shared samplePoint, which the next call overwrites, and refreshes cameraOrigin
     * from track.origin as a side effect that roadPoint depends on.
     */
    public final Vec2 roadCenter(long pos) {
        this.samplePoint.set(this.track.sampleAt(pos, 104857600L));
        this.cameraOrigin.set(this.track.origin);
        return this.samplePoint;
    }

    /**
     * Rotates the sampled point's (z, -x) pair by angle and subtracts it from the track origin;
     * the result lives in the shared projected vector, so callers must copy it before calling
     * again.
     */
    public final Vec2 roadPoint(long pos, long angle) {
        Vec2 cameraPos = roadCenter(pos);
        rotated.set(cameraPos.z, -cameraPos.x);
        rotated.rotate(angle);
        this.projected.set(this.cameraOrigin.x - rotated.x,
                this.cameraOrigin.y,
                this.cameraOrigin.z - rotated.y);
        return this.projected;
    }

    /**
     * Same as the two-argument form, but samples lookahead units further along the track and lifts
     * the result by extraY.
     */
    public final Vec2 roadPoint(long pos, long angle, long extraY, long lookahead) {
        Vec2 cameraPos = roadCenter(pos + lookahead);
        rotated.set(cameraPos.z, -cameraPos.x);
        rotated.rotate(angle);
        this.projected.set(this.cameraOrigin.x - rotated.x,
                this.cameraOrigin.y + extraY,
                this.cameraOrigin.z - rotated.y);
        return this.projected;
    }

    /**
     * Returns a value from min to max inclusive; for (0, 180) the remainder is taken modulo 181.
     */
    private static int randomBetween(int min, int max) {
        int randomNum;
        if ((randomNum = random.nextInt()) < 0) {
            randomNum = -randomNum;
        }
        return randomNum % (max + 1 - min) + min;
    }

    /**
     * Both factors are shifted down by 10 bits before multiplying so the product of two 20-bit
     * values stays in a long; dividing by the 20-bit depth then leaves whole pixels, offset by 64
     * to centre on the 128 pixel width. z must be non-zero, which projectPoints ensures.
     */
    public static int projectX(Vec2 inputVec) {
        return (int) ((-inputVec.x >> 10) * (focalX >> 10) / inputVec.z + 64L);
    }

    /**
     * Same scaling as projectX, centred on row halfHeight + horizonOffset; y is negated so points
     * above the camera land higher on screen.
     */
    public static int projectY(Vec2 inputVec) {
        return (int) ((-inputVec.y >> 10) * (focalY >> 10) / inputVec.z + halfHeight + horizonOffset);
    }

    /**
     * Blends each 8-bit channel separately by t / (duration - 1). The end checks come first, so a
     * duration of 1 returns color2 without dividing by zero; with duration 11 and t 5 every
     * channel is an even mix.
     */
    private static int blendColor(int color1, int color2, int t, int duration) {
        if (t >= duration - 1) {
            return color2;
        } else if (t <= 0) {
            return color1;
        } else {
            return (((color2 >> 16) & 0xff) * t / (duration - 1) + ((color1 >> 16) & 0xff) * ((duration - 1) - t) / (duration - 1)) << 16
                    | (((color2 >> 8) & 0xff) * t / (duration - 1) + ((color1 >> 8) & 0xff) * ((duration - 1) - t) / (duration - 1)) << 8
                    | ((color2 & 0xff) * t / (duration - 1) + (color1 & 0xff) * ((duration - 1) - t) / (duration - 1));
        }
    }

    /**
     * Replaces the tile maps, sprite pool, lists and banners and releases every car's resources;
     * the new pool holds only nulls, so setup must run again before render.
     */
    public final void reset() {
        System.out.println("   clean  Res!!!");
        tileMaps = new TileMap[255];
        TileImage.clearCache();
        TileMap.releaseMemory();
        this.drawList = new InputHandler();
        globalList = new InputHandler();
        banners = null;
        spritePool = new RoadSprite[80];
        for (int i = 0; i < tileMaps.length; i++) {
            tileMaps[i] = null;
        }
        for (int i = 0; i < this.cars.length; i++) {
            this.cars[i].release();
        }
        System.gc();
    }

    /**
     * Painter's algorithm: everything is drawn from the far end of the view toward the camera, so
     * nearer items cover farther ones.
     */
    public final void render(Graphics graphics) {
        // Heading and camera come from static CarPhysics probe fields, so they must already be
        // updated for this frame.
        heading.set(CarPhysics.probeVector.x, CarPhysics.probeVector.y);
        cameraPosition.set(CarPhysics.probeTarget);
        nearestSegment = this.playerCar.nearestSegment;
        playerMark = this.playerCar.projectionScale;
        this.nearDistance = wrapPosition(this.playerCar.nearestDistance);
        this.farDistance = wrapPosition(this.nearDistance + TRACK_LENGTH);
        RoadSprite.baseTime = 0L;
        this.lanePoint.set(this.track.pointOnSegment(this.farDistance, nearestSegment));
        // Rotation about the vertical axis built from the heading (m5 is 1.0 in 20-bit fixed
        // point); the translation column is minus the rotated camera position, shifted right by 20
        // bits because it is a product of two fixed-point values.
        this.viewMatrix.m0 = heading.y;
        this.viewMatrix.m1 = 0L;
        this.viewMatrix.m2 = -heading.x;
        this.viewMatrix.m3 = -(cameraPosition.x * this.viewMatrix.m0 + cameraPosition.z * this.viewMatrix.m2) >> 20;
        this.viewMatrix.m4 = 0L;
        this.viewMatrix.m5 = 1048576L;
        this.viewMatrix.m6 = 0L;
        this.viewMatrix.m7 = -cameraPosition.y;
        this.viewMatrix.m8 = heading.x;
        this.viewMatrix.m9 = 0L;
        this.viewMatrix.m10 = heading.y;
        this.viewMatrix.m11 = -(cameraPosition.x * this.viewMatrix.m8 + cameraPosition.z * this.viewMatrix.m10) >> 20;
        this.viewMatrix.apply(this.lanePoint);

        // drop all cars and the scatter sprites the camera has already passed
        boolean scatterVisible = true;
        // Cars are always removed, because the merge below re-inserts them at their new positions
        // each frame. Scatter sprites are culled from index 0 only until the first one that fails
        // the isBefore test, since sprites are appended in track order. i is stepped back after
        // each removal so the element that shifts into place is not skipped.
        for (int i = 0; i < this.drawList.size(); i++) {
            Object obj = this.drawList.get(i);
            if (obj instanceof CarPhysics) {
                this.drawList.remove(obj);
                i--;
            } else if (scatterVisible) {
                RoadSprite sprite = (RoadSprite) obj;
                if (this.track.isBefore(this.nearDistance, sprite.position)) {
                    this.drawList.remove(sprite);
                    sprite.release();
                    i--;
                } else {
                    scatterVisible = false;
                }
            }
        }

        // spawn scatter sprites for the segments that came into view
        while (this.track.isBefore(this.farDistance, this.segments[segmentIndex][0] * 1048576L)) {
            int spriteId = this.segments[segmentIndex][2];
            if (spriteId != -1) {
                boolean marked = false;
                if (Track.drawableSprites != null && Track.drawableSprites.length != 0) {
                    for (int k = 0; k < Track.drawableSprites.length; k++) {
                        if (spriteId == Track.drawableSprites[k]) {
                            marked = true;
                            break;
                        }
                    }
                }
                int layer = this.segments[segmentIndex][3];
                // Codes with a magnitude above 10 set the far-layer flag on the spawned sprite;
                // the rest of the code picks the side: -1 and -11 negate the side offset, 0, 1 and
                // 11 keep it, 2 and 12 spawn one sprite on each side, and any other code spawns
                // nothing.
                boolean farLayer = Math.abs(layer) > 10;
                switch (layer) {
                    case -11:
                    case -1:
                        this.drawList.add(spritePool[this.poolIndex].spawn(tileMaps[spriteId], this.segments[segmentIndex][0] * 1048576L, -this.segments[segmentIndex][1] * 1048576L, this, farLayer, marked));
                        // The pool is used as a ring of 80, so a slot is handed out again after 80
                        // spawns whether or not its sprite is still in the list.
                        this.poolIndex = (this.poolIndex + 1) % spritePool.length;
                        break;
                    case 0:
                        this.drawList.add(spritePool[this.poolIndex].spawn(tileMaps[spriteId], this.segments[segmentIndex][0] * 1048576L, this.segments[segmentIndex][1] * 1048576L, this, farLayer, marked));
                        this.poolIndex = (this.poolIndex + 1) % spritePool.length;
                        break;
                    case 1:
                    case 11:
                        this.drawList.add(spritePool[this.poolIndex].spawn(tileMaps[spriteId], this.segments[segmentIndex][0] * 1048576L, this.segments[segmentIndex][1] * 1048576L, this, farLayer, marked));
                        this.poolIndex = (this.poolIndex + 1) % spritePool.length;
                        break;
                    case 2:
                    case 12:
                        this.drawList.add(spritePool[this.poolIndex].spawn(tileMaps[spriteId], this.segments[segmentIndex][0] * 1048576L, this.segments[segmentIndex][1] * 1048576L, this, farLayer, marked));
                        this.poolIndex = (this.poolIndex + 1) % spritePool.length;
                        this.drawList.add(spritePool[this.poolIndex].spawn(tileMaps[spriteId], this.segments[segmentIndex][0] * 1048576L, -this.segments[segmentIndex][1] * 1048576L, this, farLayer, marked));
                        this.poolIndex = (this.poolIndex + 1) % spritePool.length;
                        break;
                    default:
                        break;
                }
            }
            segmentIndex = (segmentIndex + 1) % this.segments.length;
        }

        // order the cars from far to near
        for (int i = 0; i < this.carOrder.length; i++) {
            for (int j = i + 1; j < this.carOrder.length; j++) {
                int id1 = this.carOrder[i];
                int id2 = this.carOrder[j];
                long position1 = this.cars[id1].trackPosition;
                long position2 = this.cars[id2].trackPosition;
                boolean before1 = this.track.isBefore(this.farDistance, position1);
                boolean before2 = this.track.isBefore(this.farDistance, position2);
                boolean swap = false;
                if (before1 && before2) {
                    if (this.track.isBefore(position2, position1)) {
                        swap = true;
                    }
                } else if (before2 && !before1) {
                    swap = true;
                }
                if (swap) {
                    this.carOrder[i] = id2;
                    this.carOrder[j] = id1;
                }
            }
        }

        // insert the visible cars between the scatter sprites
        if (this.carOrder.length != 0) {
            int next = 0;
            for (int i = this.drawList.size() - 1; i >= 0; i--) {
                if (next >= this.carOrder.length) {
                    break;
                }
                RoadSprite sprite = (RoadSprite) this.drawList.get(i);
                int carId = this.carOrder[next];
                CarPhysics car = this.cars[carId];
                long carPosition = car.trackPosition;
                if (this.track.isBefore(this.nearDistance, carPosition)) {
                    break;
                }
                if (this.track.isBefore(this.farDistance, carPosition)) {
                    if (this.track.isBefore(carPosition, sprite.position)) {
                        if (car.carView != null) {
                            car.carView.setScroll(car.lateralOffset, car.trackPosition);
                        }
                        if (i + 1 >= this.drawList.size()) {
                            this.drawList.add(car);
                        } else {
                            this.drawList.insertAt(i + 1, car);
                        }
                        next++;
                        // The i++ cancels the loop's i-- so the same sprite is compared with the
                        // next car.
                        i++;
                    }
                } else {
                    next++;
                    i++;
                }
            }
            // Cars not placed among the sprites go to index 0, the nearest end, which the painting
            // loop reaches last.
            for (; next < this.carOrder.length; next++) {
                int carId = this.carOrder[next];
                CarPhysics car = this.cars[carId];
                long carPosition = car.trackPosition;
                if (this.track.isBefore(this.nearDistance, carPosition)) {
                    break;
                }
                if (car.carView != null) {
                    car.carView.setScroll(car.lateralOffset, car.trackPosition);
                }
                this.drawList.insertAt(0, car);
            }
        }

        // project the road edges
        long halfWidth = this.track.roadWidth / 2L * 20L;
        this.edgeCount = 0;
        int pointCount = this.track.segmentEnds.length;
        this.firstSegment = nearestSegment;
        this.lastSegment = this.track.findSegment(this.farDistance, this.firstSegment);
        this.edgePoint.set(this.track.pointOnSegment(this.nearDistance, this.firstSegment));
        projectPoints(this.edgePoint, this.edges[this.edgeCount++], halfWidth);
        // Counts the whole track points strictly between the first and last segments; the last
        // entry of segmentEnds is not counted as a separate segment. With 11 entries, first 8 and
        // last 2 this gives (2 - 8 + 10) % 10 = 4 points: 9, 0, 1 and 2.
        int between = (this.lastSegment - this.firstSegment + (pointCount - 1)) % (pointCount - 1);
        for (int i = 0; i < between; i++) {
            int pointId = (this.firstSegment + 1 + i) % (pointCount - 1);
            this.edgePoint.set(this.track.pointAt(pointId));
            projectPoints(this.edgePoint, this.edges[this.edgeCount++], halfWidth);
        }
        this.edgePoint.set(this.track.pointOnSegment(this.farDistance, this.lastSegment));
        projectPoints(this.edgePoint, this.edges[this.edgeCount], halfWidth);
        this.edgeCount++;

        graphics.setClip(0, 0, 128, SCREEN_HEIGHT);
        this.needBackground = true;
        // Strip number edge spans edges[edge] (nearer) to edges[edge + 1] (farther), so painting
        // starts with the farthest strip.
        int edge = this.edgeCount - 2;
        int lastDrawn = -1;
        int item = this.drawList.size() - 1;
        while (edge >= 0) {
            // Drawing a list item steps edge back up, so the same strip is visited again;
            // lastDrawn keeps it from being painted twice while further items are tested against
            // it.
            if (edge != lastDrawn) {
                int[] nearPoint = this.edges[edge];
                int[] farPoint = this.edges[edge + 1];
                int nearLeft = nearPoint[0];
                int nearRight = nearPoint[2];
                int nearY = nearPoint[1];
                int farLeft = farPoint[0];
                int farRight = farPoint[2];
                int farY = farPoint[1];
                // Runs once per frame, on the farthest strip: the sky fill above its far row, the
                // parallax layers, the gradient fill from fillTop and the horizon row.
                if (this.needBackground) {
                    this.needBackground = false;
                    graphics.setClip(0, 0, 128, SCREEN_HEIGHT);
                    graphics.setColor(this.bgColor);
                    graphics.setClip(0, 0, 128, farY);
                    graphics.fillRect(0, 0, 128, farY);
                    graphics.setClip(0, 0, 128, SCREEN_HEIGHT);
                    int repeat = layerRepeat;
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int span = graphics.getClipWidth() * repeat;
                    int clipHeight = graphics.getClipHeight();
                    // 2 * pi in 20-bit fixed point
                    long scrollPeriod = 6588396L;
                    long angle = FixedMath.atan2(CarPhysics.probeVector.y, CarPhysics.probeVector.x);
                    for (int layer = 0; layer < layerYs.length; layer++) {
                        // The heading angle, scaled by the layer's speed percentage, is reduced
                        // modulo 2 pi twice so it is never negative, then mapped onto span pixels.
                        // With speed 100, angle pi/2 (1647099) and span 128: -1647099 wraps to
                        // 4941297, and 4941297 * 128 / 6588396 gives 96.
                        int offset = (int) (((-angle * layerSpeeds[layer] / 100) % scrollPeriod + scrollPeriod) % scrollPeriod * span / scrollPeriod);
                        int x = clipX + offset;
                        Banner sprite = banners[layerBanners[layer]];
                        for (int r = 0; r < repeat; r++) {
                            int nextX = x + 128;
                            if (x < 128 && nextX > 0) {
                                // Codes of 100 or more draw one fixed frame (code % 100) on every
                                // tile; lower codes draw frame code + r on tile r.
                                if (layerFrames[layer] >= 100) {
                                    sprite.setFrame(layerFrames[layer] % 100);
                                    sprite.draw(graphics, x + 64, layerYs[layer]);
                                } else {
                                    banners[layerBanners[layer]].drawFrame(graphics, x + 64, layerYs[layer], layerFrames[layer] + r);
                                }
                            }
                            x = nextX;
                        }
                        // A second run starting span pixels to the left covers the gap the offset
                        // opened at the left edge; only tiles overlapping columns 0 to 127 are
                        // drawn, centred at x + 64.
                        int wrappedX = clipX + offset - span;
                        Banner wrappedSprite = banners[layerBanners[layer]];
                        for (int r = 0; r < repeat; r++) {
                            int nextX = wrappedX + 128;
                            if (wrappedX < 128 && nextX > 0) {
                                if (layerFrames[layer] >= 100) {
                                    wrappedSprite.setFrame(layerFrames[layer] % 100);
                                    wrappedSprite.draw(graphics, wrappedX + 64, layerYs[layer]);
                                } else {
                                    banners[layerBanners[layer]].drawFrame(graphics, wrappedX + 64, layerYs[layer], layerFrames[layer] + r);
                                }
                            }
                            wrappedX = nextX;
                        }
                    }
                    graphics.setClip(clipX, clipY, 128, clipHeight);
                    graphics.setColor(this.gradient[0]);
                    // pendingFillTop is set from outside this method and used only for this frame.
                    this.fillTop = this.pendingFillTop;
                    this.pendingFillTop = 999;
                    graphics.fillRect(0, this.fillTop, 128, SCREEN_HEIGHT - this.fillTop);
                    graphics.setClip(0, 0, 128, SCREEN_HEIGHT);
                    horizonY = farY;
                }
                int height = nearY - farY;
                // A strip is skipped when its near row is not below its far row or it starts below
                // roadClipBottom; otherwise its near row is clamped to that limit.
                if (height > 0 && farY <= roadClipBottom) {
                    if (nearY > roadClipBottom) {
                        nearY = roadClipBottom;
                    }
                    // The edge x positions step in 16.16 fixed point from the far row toward the
                    // near row.
                    int leftStep = (nearLeft - farLeft << 16) / height;
                    int rightStep = (nearRight - farRight << 16) / height;
                    int left = farLeft << 16;
                    int right = farRight << 16;
                    // Each pass draws two rows with the same span and then advances the edges by
                    // one step. Before the first pass the strip's whole band is filled at full
                    // width in one colour, and the road rows use a second colour.
                    for (int y = farY; y < nearY; y += 2) {
                        if (y == farY) {
                            graphics.setColor(3693657);
                            graphics.fillRect(0, farY, 128, height);
                            graphics.setColor(4146750);
                        }
                        int leftX = left >> 16;
                        graphics.drawLine(leftX, y, right >> 16, y);
                        graphics.drawLine(leftX, y + 1, right >> 16, y + 1);
                        left += leftStep;
                        right += rightStep;
                    }
                    graphics.setClip(0, 0, 128, SCREEN_HEIGHT);
                }
            }
            lastDrawn = edge;
            // Track segment behind this strip, whose end position decides which list items belong
            // in front of it.
            int segmentId = (this.firstSegment + edge) % (this.track.segmentEnds.length - 1);
            long segmentEnd = this.track.segmentEnds[segmentId];
            edge--;
            if (item >= 0) {
                Object obj = this.drawList.get(item);
                if (obj instanceof CarPhysics) {
                    CarPhysics car = (CarPhysics) obj;
                    // The player's car is not drawn here: continue leaves item on it, so it and
                    // every nearer entry wait for the leftover pass after the road.
                    if (car != this.playerCar) {
                        RoadSprite carSprite = car.carView;
                        if (this.track.isBefore(carSprite.position, segmentEnd)) {
                            long distanceFromPlayer = carSprite.position - this.playerCar.trackPosition;
                            // A distance below minus half a lap is taken as having wrapped past
                            // the start. With length 1000, a sprite at 20 and the player at 950
                            // give -930, which becomes (-930 + 1000) % 1000 = 70.
                            if (distanceFromPlayer < -this.track.length / 2L) {
                                distanceFromPlayer = (distanceFromPlayer + this.track.length) % this.track.length;
                            }
                            if (car.visible) {
                                carSprite.render(graphics, this.nearDistance, distanceFromPlayer);
                            }
                            item--;
                            // Stepping edge back up lets the next item be tested against the same
                            // strip before the loop moves nearer.
                            edge++;
                        }
                    }
                    continue;
                }
                RoadSprite sprite = (RoadSprite) obj;
                if (this.track.isBefore(sprite.position, segmentEnd)) {
                    long distanceFromPlayer = sprite.position - this.playerCar.trackPosition;
                    if (distanceFromPlayer < -this.track.length / 2L) {
                        distanceFromPlayer = (distanceFromPlayer + this.track.length) % this.track.length;
                    }
                    sprite.render(graphics, this.nearDistance, distanceFromPlayer);
                    item--;
                    edge++;
                }
            }
        }

        // draw what is left, cars last
        int carCount = 0;
        // Items not drawn between strips are painted from far to near; scatter sprites are drawn
        // at once and cars are set aside to be drawn after them.
        for (int i = item; i >= 0; i--) {
            Object obj = this.drawList.get(i);
            if (obj instanceof CarPhysics) {
                this.carsTemp[carCount] = (CarPhysics) obj;
                carCount++;
            } else {
                RoadSprite sprite = (RoadSprite) obj;
                long distanceFromPlayer = sprite.position - this.playerCar.trackPosition;
                if (distanceFromPlayer < -this.track.length / 2L) {
                    distanceFromPlayer = (distanceFromPlayer + this.track.length) % this.track.length;
                }
                sprite.render(graphics, this.nearDistance, distanceFromPlayer);
            }
        }
        // Cars are painted after the remaining scenery; the player's car draws itself through this
        // renderer, and other cars draw their carView only when visible.
        if (carCount != 0) {
            for (int i = 0; i < carCount; i++) {
                if (this.carsTemp[i] == this.playerCar) {
                    this.carsTemp[i].render(graphics, this);
                } else {
                    RoadSprite carSprite = this.carsTemp[i].carView;
                    long distanceFromPlayer = carSprite.position - this.playerCar.trackPosition;
                    if (distanceFromPlayer < -this.track.length / 2L) {
                        distanceFromPlayer = (distanceFromPlayer + this.track.length) % this.track.length;
                    }
                    if (this.carsTemp[i].visible) {
                        carSprite.render(graphics, this.nearDistance, distanceFromPlayer);
                    }
                }
            }
        }
        // The HUD sits on the bottom rows, the strip that roadClipBottom keeps the road out of.
        if (this.hudImage != null) {
            int imgHeight = this.hudImage.getHeight();
            graphics.drawImage(this.hudImage, 0, SCREEN_HEIGHT - imgHeight, 0);
        }
        // The routine runs twice, so each frame shows two random pairs of streaks.
        if (this.playerCar.nitroOn && !this.playerCar.drifting) {
            drawSpeedLines(graphics);
            drawSpeedLines(graphics);
        }
    }

    /**
     * Draws two radial streaks through the clip centre in opposite directions, each running from
     * radius inner to radius outer at a random angle from 0 to 180 degrees. With a 128x160 clip,
     * inner falls from 42 to 64 and outer from 64 to 106. Angles below 90 go up-left and
     * down-right, angles above 90 mirror that using 180 - angle, and exactly 90 draws nothing.
     */
    private void drawSpeedLines(Graphics graphics) {
        graphics.setColor(15461355);

        int inner = randomBetween(graphics.getClipWidth() / 3, graphics.getClipWidth() / 2);
        int outer = randomBetween(graphics.getClipWidth() / 2, graphics.getClipHeight() / 3 << 1);

        int centerX = graphics.getClipWidth() >> 1;
        int centerY = graphics.getClipHeight() >> 1;

        int angle = randomBetween(0, 180);
        if (angle < 90) {
            // Degrees are turned into 20-bit radians with the same pi constant as the static
            // block, and the 20-bit sine and cosine products are shifted back down by 20 bits.
            long sin = FixedMath.sin(angle * 3294198L / 180L);
            long cos = FixedMath.cos(angle * 3294198L / 180L);
            graphics.drawLine(centerX - (int) (inner * cos >> 20), centerY - (int) (inner * sin >> 20), centerX - (int) (outer * cos >> 20), centerY - (int) (outer * sin >> 20));
            graphics.drawLine(centerX + (int) (inner * cos >> 20), centerY + (int) (inner * sin >> 20), centerX + (int) (outer * cos >> 20), centerY + (int) (outer * sin >> 20));
            return;
        }
        if (angle > 90) {
            long sin = FixedMath.sin((180 - angle) * 3294198L / 180L);
            long cos = FixedMath.cos((180 - angle) * 3294198L / 180L);
            graphics.drawLine(centerX + (int) (inner * cos >> 20), centerY - (int) (inner * sin >> 20), centerX + (int) (outer * cos >> 20), centerY - (int) (outer * sin >> 20));
            graphics.drawLine(centerX - (int) (inner * cos >> 20), centerY + (int) (inner * sin >> 20), centerX - (int) (outer * cos >> 20), centerY + (int) (outer * sin >> 20));
        }
    }

    /**
     * Adding one lap before the modulo maps any input from minus one lap upward into [0, length);
     * for example -30 on a 1000 unit lap becomes 970.
     */
    private long wrapPosition(long pos) {
        return (pos + this.track.length) % this.track.length;
    }

    /**
     * Changes pos in place: it is moved into view space, has its depth clamped, and is then
     * shifted sideways to project the centre, left and right edges into outputCoords.
     */
    private void projectPoints(Vec2 pos, int[] outputCoords, long width) {
        this.viewMatrix.apply(pos);
        // Depth is held at 80 units or more (83886080 is 80 * 2^20), so points at or behind the
        // camera never reach a zero or negative divisor in projectX and projectY.
        if (pos.z < 83886080L) {
            pos.z = 83886080L;
        }
        outputCoords[3] = projectX(pos);
        // projectX negates x, so shifting by +width gives the left edge and shifting back by twice
        // width gives the right edge; y is taken once, since the shift is horizontal only.
        pos.x += width;
        outputCoords[0] = projectX(pos);
        outputCoords[1] = projectY(pos);
        pos.x -= width << 1;
        outputCoords[2] = projectX(pos);
    }
}
