/*
 * Runs one race from loading to final ranking. loadStage is called repeatedly with stage numbers
 * whose tens digit selects a loading step: renderer reset, track load, grid and car placement,
 * frame-rate config, HUD images, renderer setup. After loading, render runs once per frame. It
 * turns the measured frame time into a 20-bit fixed-point delta (1.0 = 1048576), reorders places,
 * steps every car held in carSlots, pushes overlapping cars apart, counts laps and finishes, fills
 * levelData.results, and draws the road and HUD. release drops the cars, slots, images and the
 * static current reference.
 */
package game.race;

import app.core.InputHandler;
import app.game.GameView;
import app.game.RaceCanvas;
import app.math.Vec2;
import app.engine.GameObject;
import app.res.Banner;
import app.res.ConfigReader;
import app.res.ResourceLoader;
import app.tilemap.RoadRenderer;
import app.tilemap.TileImage;
import app.tilemap.TileMap;
import app.util.FixedMath;
import game.car.Camera;
import game.car.CarPhysics;
import game.track.Track;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame {
	
	// cars
	public CarPhysics playerCar = null;
	/**
	 * Indexed by grid order, with the player at playerIndex; each car is also linked to its
	 * neighbours through leftCar and rightCar.
	 */
	public CarPhysics[] cars = null;
	private Track track;
	private Camera camera = new Camera();
	public RoadRenderer renderer;
	/**
	 * Milliseconds added once the intro is over, and only while the player has not finished.
	 */
	private int raceTime;
	/**
	 * Set once the final results have been estimated and sorted, so that work runs a single time.
	 */
	private boolean positionsSorted;
	public boolean raceOver;

	private LevelData levelData;
	private int carCount = 0;
	/**
	 * Cars stepped by render; only indices firstSlot..lastSlot are visited, and lastSlot starts at
	 * -1 so the range is empty until a car is added.
	 */
	private GameObject[] carSlots;
	private int firstSlot = 0;
	private int lastSlot = firstSlot - 1;
	/**
	 * Index where the search for a null slot begins; release lowers it to reuse freed slots.
	 */
	private int nextFreeSlot = 0;
	
	public static RaceGame current;
	
	private Banner startBanner;
	private Banner overBanner;
	
	private byte state;
	private String[] carNames = null;
	
	// HUD
	private Image emptyBar = null;
	private Image fillBar = null;
	private Image meterImage = null;
	private Image[] digitImages = null;
	private Image[] rankImages = null;
	/**
	 * Two entries per AI car, in grid order: a speed scale followed by a steering bias.
	 */
	private int[] gridOffsets;
	private int playerIndex;
	private static int screenWidth;
	private static int screenHeight;

	private boolean paused;
	
	private long lastFrameTime = 0;
	/**
	 * Raised or lowered by measureFrameTime and kept within 1..6.
	 */
	private int frameSkip = 3;
	/**
	 * Counts frames in which the finished player car stands still; more than 35 sets raceOver.
	 */
	private int overTicks = 0;
	/**
	 * Number of AI cars in the grid parameters plus one for the player.
	 */
	private int carTotal;
	
	/**
	 * Laps needed to finish; zero or less makes a timed race that ends once raceTime passes
	 * timeLimit.
	 */
	public int lapCount;
	private int timeLimit;
	/**
	 * Copied from the track in stage 3; used as the grid's starting offset and as the reference
	 * point for the lap checks in render.
	 */
	public long trackLength = 0;
	private long elapsedTotal;

	/**
	 * Running mean of accepted frame times: frameTimeSum / frameCount gives avgFrameTime.
	 */
	private long frameCount;
	private long frameTimeSum;
	private long avgFrameTime;
	
	/**
	 * Non-zero until the start banner finishes; while it is positive, render skips the race clock
	 * and the lap logic.
	 */
	private long introDelay = 4194304L;
	private int scaleFactor;
	
	
	/**
	 * Reference resolution used to scale HUD positions to the real screen.
	 */
	private static int referenceWidth  = 320;
	private static int referenceHeight = 240;
	
	/**
	 * Read from driver.cfg in stage 5; measureFrameTime divides 1000 by it, so it must be loaded
	 * before render runs.
	 */
	private long fps;
	
	// Constructor
	public RaceGame(RaceCanvas canvas) {
		// screenHeight is static, so this uses the value left by an earlier loadStage (zero if
		// none); render recomputes scaleFactor on frames without nitro.
		scaleFactor = 2 * screenHeight / referenceWidth;
		fps = 0;
		state = 0;
		current = this;
		startBanner = new Banner("start");
		overBanner = new Banner("over");
	}
	
	/**
	 * The tens digit of stage picks the step, e.g. 34 runs case 3. The steps depend on each other:
	 * case 3 needs the renderer from case 2, case 4 needs levelData and trackLength from case 3,
	 * and case 9 needs the cars placed in case 4.
	 */
	public final void loadStage(LevelData data, int stage, int width, int height, int offset) {
		screenWidth = width;
		// The vertical offset is removed so the HUD is laid out inside the playable area.
		screenHeight = height - offset;

		System.out.println("========\tLOAD STAGE "+stage);
		switch (stage / 10) {
		case 2:
			carSlots    = new GameObject[16];
			renderer    = new RoadRenderer();
			RoadRenderer.instance = renderer;
			RoadRenderer.tileMaps = new TileMap[0xff];
			TileMap.releaseMemory();
			TileImage.clearCache();
			RoadRenderer.globalList = new InputHandler();
			System.gc();
			break;
		case 3:
			levelData = data;
			byte[] trackData = data.trackData;
			// The bytes are held in a local and cleared from the level data, so they can be
			// collected once the track has loaded.
			data.trackData = null;
			
			track = new Track();
			track.load(trackData, renderer, data.config, false);
			
			trackLength = track.trackLength;
			break;
		case 4:
			carNames = data.names;
			setupGrid(data.grid, 0);
			placeCars(trackLength);
			// The player's probe starts at its grid position and heading before the first frame
			// runs.
			CarPhysics.probeTarget.set(playerCar.position);
			CarPhysics.probeVector.set(playerCar.heading.x, playerCar.heading.z);
			break;
		case 5:
			fps = new ConfigReader(ResourceLoader.load("/driver.cfg")).getLong("basic.fps");
			break;
		case 6:
			emptyBar = ResourceLoader.loadImage("/nitro_empty.png", -1);
			fillBar = ResourceLoader.loadImage("/nitro_fill.png", -1);
			meterImage = ResourceLoader.loadImage("/meter.png", -1);

			digitImages = new Image[10];

			// Digit images n0..n9 are indexed by digit value when the speed is drawn.
			for (int i = 0; i < 10; i++) {
				digitImages[i] = ResourceLoader.loadImage("/n" + i + ".png", -1);
			}

			// Entries 10 to 12 are drawn as fixed HUD pieces; playerCar.place and carTotal also
			// index this array, so both must stay within 0..12.
			rankImages = new Image[13];
			for (int i = 0; i < 13; i++) {
				rankImages[i] = ResourceLoader.loadImage("/r" + i + ".png", -1);
			}
			break;
		case 9:
			RoadRenderer.instance.setup(track, cars, data.config, this);
			overTicks = 0;
			break;
		default:
			break;
		}
		// A short pause and a collection run after every step.
		try { Thread.sleep(100L); } catch (Exception e) { }
		System.gc();
	}
	
	/**
	 * params holds [laps, timeLimit] followed by one triple per AI car: id, speed scale, steering
	 * bias. For example, 8 entries give (8-2)/3 = 2 AI cars, with triples at 2..4 and 5..7, so
	 * carTotal becomes 3.
	 */
	private void setupGrid(int[] params, int want) {
		carTotal = (params.length - 2) / 3;

		gridOffsets = new int[carTotal * 2];
		for (int i = 0; i < carTotal; i++) {
			gridOffsets[i << 1] = params[1 + i * 3 + 2];
			gridOffsets[(i << 1) + 1] = params[2 + i * 3 + 2];
		}

		carTotal++;
		playerIndex = 0;
		if (playerIndex >= carTotal) {
			playerIndex = (carTotal - 1);
		}

		// Each row is [car id, score]. The player's id is 0, and the score is filled in later with
		// a finish time or a distance.
		levelData.results = new int[carTotal][2];
		int carIndex = 0;
		for (int slot = 0; slot < carTotal; slot++) {
			levelData.results[slot] = new int[2];
			levelData.results[slot][1] = 0;
			if (slot == playerIndex) {
				levelData.results[slot][0] = 0;
			} else {
				levelData.results[slot][0] = params[carIndex * 3 + 2];
				carIndex++;
			}
		}
		// Lap count and time limit come from the first two parameters.
		lapCount = params[0];
		timeLimit = params[1];
		levelData.lapCount = lapCount;
	}

	
	/**
	 * Puts every car on the grid starting at offset along the track, alternating sides of the
	 * road, and registers each one in carSlots.
	 */
	private void placeCars(long offset) {
		int lane = 0;
		if (carTotal == 1) {
			// With a single car, the start is moved back by a fixed distance and wrapped into
			// 0..track.length.
			offset = (offset - 10066329600L + track.length) % track.length;
		}

		RoadRenderer.startPosition = offset;
		cars = new CarPhysics[carTotal];

		for (int i = 0; i < cars.length; i++) {
			if (i == playerIndex) {
				// The player takes carNames[0] and MODE_2D; AI cars take carNames[lane + 1] and
				// the grid offsets for their lane.
				playerCar = new CarPhysics(track, levelData, carNames[0], camera, levelData.config, CarPhysics.MODE_2D);
				cars[i] = playerCar;
			} else {
				cars[i] = new CarPhysics(track, levelData, carNames[(lane + 1)], camera, levelData.config, CarPhysics.MODE_3D);
				cars[i].setSpeedScale(gridOffsets[(lane << 1)]);
				cars[i].setSteeringBias(gridOffsets[(lane << 1) + 1]);
				lane++;
			}

			// Every car after the first is spaced a fixed distance further along the track.
			offset += i > 0 ? 2516582400L : 0L;
			Vec2 pos;

			// Even indices sit a quarter road width to one side and odd indices to the other,
			// forming two columns.
			if (i % 2 == 0) {
				pos = track.pointAt(offset, track.roadWidth / 4L * 20L, 0);
			} else {
				pos = track.pointAt(offset, -(track.roadWidth / 4L) * 20L, 0);
			}
			cars[i].position.set(pos);

			long distance = track.projectDistance(cars[i].position.x, cars[i].position.z, 0);
			cars[i].distanceTravelled = distance;

			// Positions past the half-lap point count as behind the start; e.g. with length 1000
			// and halfLength 500, a projected 900 becomes -100 travelled.
			if (cars[i].distanceTravelled > track.halfLength) {
				cars[i].distanceTravelled -= track.length;
			}

			cars[i].trackPosition = distance;
			cars[i].previousPosition = distance;

			int nearestIndex = track.findSegment(distance, 0);
			// Sideways offset is measured against the segment from the nearest point to the next
			// point.
			cars[i].lateralOffset = Track.lateralOffset(cars[i].position.x, cars[i].position.z,
					track.pointX(nearestIndex), track.pointZ(nearestIndex),
					track.pointX(1 + nearestIndex), track.pointZ(1 + nearestIndex));

			Vec2 normal = track.normalAt(nearestIndex);
			// The car is nudged by the segment's normal.
			cars[i].setPosition(cars[i].position.x + normal.x, cars[i].position.y, cars[i].position.z + normal.z);

			cars[i].saveHistory();
			// The first grid car starts last: with 3 cars, places are 3, 2 and 1.
			cars[i].place = (carTotal - i);
			cars[i].lapCount = 1;
			// A car starting less than half a lap ahead of the reference point is already armed,
			// so its next forward crossing counts as a lap.
			cars[i].lapPending = isNear(cars[i].trackPosition, trackLength);

			// Neighbours are chained in grid order; sortCars later swaps these links when places
			// change.
			if (i > 0) {
				cars[i].leftCar = cars[(i - 1)];
				cars[(i - 1)].rightCar = cars[i];
			}
			
			GameObject obj = cars[i];
			
			// When the slot array is full it doubles in size. The car takes the first null slot at
			// or after nextFreeSlot, and that slot widens the firstSlot..lastSlot window.
			if (obj.slotIndex < 0) {
				if (carCount == carSlots.length) {
					GameObject[] slots = new GameObject[carSlots.length << 1];
					System.arraycopy(carSlots, 0, slots, 0, carSlots.length);
					carSlots = slots;
				}
				for (int j = nextFreeSlot; j < carSlots.length; j++) {
					if (carSlots[j] == null) {
						obj.slotIndex = j;
						carSlots[j] = obj;
						carCount++;
						nextFreeSlot = j + 1;
						if (j > lastSlot) {
							lastSlot = j;
							break;
						}
						if (j < firstSlot) {
							firstSlot = j;
						}
						break;
					}
				}
			}
		}
		// Cars stay frozen until the start banner finishes and render sets this to true.
		CarPhysics.simulating = false;
	}
	
	/**
	 * True when a is less than halfLength ahead of b, going forward around the loop. Example with
	 * length 1000 and halfLength 500: a=100, b=900 gives diff 200 (true); a=900, b=100 gives 800
	 * (false).
	 */
	private boolean isNear(long a, long b) {
		long diff = (a - b + track.length) % track.length;
		if (diff < track.halfLength) {
			return true;
		}
		return false;
	}
	
	/**
	 * Expects a completed load, because playerCar, digitImages and rankImages are dereferenced
	 * without null checks.
	 */
	public final void release() {
		RoadRenderer.instance.reset();

		startBanner = null;
		overBanner = null;

		track = null;
		levelData = null;
		track = null;
		playerCar.release();
		
		emptyBar  = null;
		fillBar   = null;
		meterImage = null;
		
		for (int i = 0; i < 10; i++) {
			digitImages[i] = null;
		}
		digitImages = null;
		
		for (int i = 0; i < rankImages.length; i++) {
			rankImages[i] = null;
		}
		rankImages = null;
		
		if (cars != null) {
			for (int i = 0; i < cars.length; i++) {
				GameObject obj = cars[i];
				
				// Freeing a slot shrinks the window at whichever end it sat on and pulls
				// nextFreeSlot back, so the slot can be reused.
				if (obj.slotIndex >= 0) {
					carSlots[obj.slotIndex] = null;
					
					if (obj.slotIndex == lastSlot) {
						lastSlot--;
					} else if (obj.slotIndex == firstSlot) {
						firstSlot++;
					}
					
					if (obj.slotIndex < nextFreeSlot) {
						nextFreeSlot = obj.slotIndex;
					}
					carCount--;
					obj.slotIndex = -1;
				}
				cars[i] = null;
			}
		}
		
		playerCar = null;
		cars = null;
		
		if (carSlots != null) {
			for (int i = 0; i < carSlots.length; i++) {
				carSlots[i] = null;
			}
		}
		carSlots = null;
		renderer = null;
		current  = null;
		levelData = null;
		
		System.gc();
	}
	
	/**
	 * Nitro is switched off while paused and its earlier state is restored on resume.
	 */
	public final void setPaused(boolean state) {
		paused = state;
		if (state) {
			playerCar.pausedNitro = playerCar.nitroOn;
			playerCar.nitroOn = false;
		} else {
			playerCar.nitroOn = playerCar.pausedNitro;
		}
	}
	
	/**
	 * Returns the frame time in ms, clamped to at most the target and adjusting frameSkip. At fps
	 * 25, the target is 34 and the minimum 17. A 10 ms frame is under 34*3/4 = 25, so frameSkip
	 * rises, the method sleeps 7 ms and returns 17. A 50 ms frame is over 34*5/4 = 42, so
	 * frameSkip falls and 34 is returned.
	 */
	private long measureFrameTime() {
		long now = System.currentTimeMillis();

		// On the first call dt is 0, so the minimum frame time is slept and returned.
		if (lastFrameTime == 0L) {
			lastFrameTime = now;
		}

		long dt = now - lastFrameTime;
		lastFrameTime = now;

		long targetFrame = 1000L / fps - 6L;
		long minFrame = targetFrame / 2L;

		if (dt < targetFrame) {
			if (dt < targetFrame * 3L / 4L) {
				if (frameSkip < 6) {
					frameSkip++;
				}
			}
			if (dt < minFrame) {
				long sleepTime = minFrame - dt;
				try { Thread.sleep(sleepTime);
				} catch (Exception e) { 
				}
				dt = minFrame;
			}
		}

		if (dt > targetFrame) {
			if (dt > targetFrame * 5L / 4L) {
				if (frameSkip > 1) {
					frameSkip--;
				}
			}
			dt = targetFrame;
		}

		return dt;
	}
	
	/**
	 * Does nothing while paused, so physics, timers and drawing all stop.
	 */
	public final void render(Graphics g, int input) {
		if (paused) return;

		long frameTimeMs = measureFrameTime();

		// Only times between 0 and 1000 ms are added to the mean; every frame then uses the mean,
		// not its raw time.
		if (frameTimeMs > 0L && frameTimeMs < 1000L) {
			frameTimeSum += frameTimeMs;
			frameCount = (frameCount + 1L);
			avgFrameTime = (frameTimeSum / frameCount);
			frameTimeMs = avgFrameTime;
		} else {
			frameTimeMs = avgFrameTime;
		}

		// Milliseconds become fixed-point seconds: 34 ms gives 34 * 1048576 / 1000 = 35651.
		long deltaTime = frameTimeMs * 1048576L / 1000L;

		elapsedTotal = (elapsedTotal + deltaTime);
		// Wraps elapsedTotal so it stays within one fixed-point second.
		if (elapsedTotal > 1048576L) {
			elapsedTotal -= 1048576L;
		}

		// Places are updated before the cars move this frame.
		sortCars();

		camera.flags = input;
		for (int i = firstSlot; i <= lastSlot; i++) {
			GameObject obj;

			if ((obj = carSlots[i]) != null) {
				obj.stepPhysics(deltaTime);
			}
		}

		boolean collided = false;

		// Push overlapping cars apart
		for (int i = 0; i < cars.length; i++) {

			for (int j = i + 1; j < cars.length; j++) {
				CarPhysics carA = cars[i];
				CarPhysics carB;

				if ((carB = cars[j]) == null || carA == null || !carB.needsRedraw
						|| !carA.needsRedraw) {
					continue;
				}

				// Half-extents: along the track, half the mean of length and height; across it,
				// half the width.
				long carBLength = (carB.bodyLength + carB.bodyHeight) / 2L;
				long carBWidth = carB.bodyWidth / 2L;
				long carALength = (carA.bodyLength + carA.bodyHeight) / 2L;
				long carAWidth = carA.bodyWidth / 2L;

				long carAPlayerBias = 0L;

				if (carA == playerCar) {
					// The player's collision box widens with drift: curveLevels[|driftState|]
					// scales the half-width in fixed point, with the sign following the drift
					// direction. Half of this bias shifts the centre and its full size widens the
					// box.
					carAPlayerBias = carAWidth * carA.curveLevels[Math.abs(carA.driftState)] >> 20;

					if (carA.driftState < 0) {
						carAPlayerBias = -carAPlayerBias;
					}
				}

				long carACollOffset = carA.lateralOffset + carAPlayerBias / 2L;
				long carAWidthAdj = (carAWidth + Math.abs(carAPlayerBias));

				long carBPlayerBias = 0L;

				if (carB == playerCar) {
					carBPlayerBias = carBWidth * carB.curveLevels[Math.abs(carB.driftState)] >> 20;

					if (carB.driftState < 0) {
						carBPlayerBias = -carBPlayerBias;
					}
				}
				
				long carBCollOffset = carB.lateralOffset + carBPlayerBias / 2L;
				long carBWidthAdj = (carBWidth + Math.abs(carBPlayerBias));

				long trackDist = Math.abs(carA.trackPosition - carB.trackPosition);

				// Uses the shorter way around the loop.
				if (trackDist > track.length / 2L) {
					trackDist = track.length - trackDist;
				}
				
				long traversalDist = Math.abs(carACollOffset - carBCollOffset);
				long trackOverlap = trackDist - (carALength + carBLength);
				long traversalOverlap = traversalDist - (carAWidthAdj + carBWidthAdj);
				
				// Both overlaps are negative only when the boxes intersect along the track and
				// across it.
				if (trackOverlap < 0L && traversalOverlap < 0L) {
					// Vibration fires only for contacts involving a MODE_2D car, which is the
					// player.
					if (carA.mode == CarPhysics.MODE_2D || carB.mode == CarPhysics.MODE_2D) {
						collided = true;
					}

					// When the cars are farther apart along the track than sideways, they are
					// separated along the track. The car that isNear finds ahead is pushed forward
					// and sped up, and the other is pushed back and slowed, by an amount scaled by
					// deltaTime.
					if (trackDist > traversalDist) {
						if (isNear(carA.trackPosition, carB.trackPosition)) {
							carA.trackPosition = ((carA.trackPosition - trackOverlap / 2L + track.length)
									% track.length);
							carB.trackPosition = ((carB.trackPosition + trackOverlap / 2L + track.length)
									% track.length);
							carA.speed += 37748736L * deltaTime >> 20;
							carB.speed -= 37748736L * deltaTime >> 20;
						} else {
							carA.trackPosition = ((carA.trackPosition + trackOverlap / 2L + track.length)
									% track.length);
							carB.trackPosition = ((carB.trackPosition - trackOverlap / 2L + track.length)
									% track.length);
							carA.speed -= 37748736L * deltaTime >> 20;
							carB.speed += 37748736L * deltaTime >> 20;
						}
					}

					// traversalOverlap is negative, so the car with the smaller offset moves lower
					// and the other higher. For example, an overlap of -6 gives an offset of -8,
					// spreading them apart.
					long offset = traversalOverlap * 4L / 3L;

					if (carA.lateralOffset < carB.lateralOffset) {
						carA.lateralOffset += offset;
						carB.lateralOffset -= offset;
					} else {
						carA.lateralOffset -= offset;
						carB.lateralOffset += offset;
					}
					// World positions are rebuilt from the corrected track position and the
					// negated lateral offset.
					carA.position.set(track.pointAt(
							carA.trackPosition, -carA.lateralOffset, carA.segmentHint));
					carB.position.set(track.pointAt(
							carB.trackPosition, -carB.lateralOffset, carB.segmentHint));
				}
			}
		}

		if (collided) {
			GameView.vibrate(100);
		}

		playerCar.updateDriftState();
		playerCar.updateProbe();
		
		// Input bit 0x10000 requests nitro; it fires only with a full gauge, an unfinished player
		// and a running simulation.
		if ((input & 0x10000) != 0) {
			GameView.resetKeys();

			if (playerCar.gauge >= CarPhysics.gaugeMax && !playerCar.finished && CarPhysics.simulating) {
				playerCar.nitroOn = true;
			}
		}

		if (introDelay <= 0L) {
			if (!playerCar.finished) {
				raceTime += frameTimeMs;
			}

			// A finished car still gains a lap when it moves forward across the reference point:
			// it was not ahead of it before, is now, and moved less than half a lap forward.
			for (int i = 0; i < carTotal; i++) {
				if (cars[i].finished) {
					boolean r1 = this.isNear(cars[i].trackPosition, cars[i].previousPosition);
					boolean r2 = this.isNear(cars[i].trackPosition, this.trackLength);
					boolean r3 = this.isNear(cars[i].previousPosition, this.trackLength);

					if ((!r3) && (r2) && (r1)) {
						cars[i].lapCount += 1;
					}
				} else {
					boolean lapFinished = false;
					cars[i].lapTime += frameTimeMs;

					boolean r1 = this.isNear(cars[i].trackPosition, cars[i].previousPosition);
					boolean r2 = this.isNear(cars[i].trackPosition, this.trackLength);
					boolean r3 = this.isNear(cars[i].previousPosition, this.trackLength);

					// Moving backward across the reference point disarms the car, so reversing and
					// driving over the line again does not count.
					if ((r3) && (!r2) && (!r1)) {
						cars[i].lapPending = false;
					}
					
					// A forward crossing counts as a lap only if the car was already armed, and
					// every forward crossing arms it. A car that starts behind the line therefore
					// needs its first crossing just to arm.
					if ((r3) || (!r2) || (!r1)) {
						lapFinished = false;
					} else {
						if (cars[i].lapPending) {
							lapFinished = true;
						}
						cars[i].lapPending = true;
					}

					if (lapFinished) {
						if (i == playerIndex) {
							// Stores the cumulative race time for each of the player's laps, at
							// index lapCount - 1.
							levelData.lapTimes[(-1 + cars[i].lapCount)] = raceTime;
						}
						cars[i].lapCount += 1;
						
						if (cars[i].bestLapTime == 0) {
							cars[i].bestLapTime = cars[i].lapTime;
						} else {
							cars[i].bestLapTime = (cars[i].bestLapTime < cars[i].lapTime?cars[i].bestLapTime:cars[i].lapTime);
						}
						cars[i].lapTime = 0;
					}

					// Cars start with lapCount 1, so a 3-lap race finishes when lapCount reaches 4
					// and the score is the finish time. In a timed race the score is the progress
					// shifted out of fixed point, clamped at zero.
					if (lapCount > 0) {
						if (cars[i].lapCount >= 1 + lapCount) {
							sortCars();
							cars[i].finished = true;
							levelData.results[i][1] = raceTime;
						}
					} else if (raceTime > timeLimit) {
						sortCars();
						cars[i].finished = true;
						long progress = getCarProgress(i);
						levelData.results[i][1] = (int) ((progress >= 0L?progress:0L) >> 20);
					}
				}
			}

			// When the player finishes, each unfinished AI car gets an estimated score, once.
			if (playerCar.finished) {
				if (!positionsSorted) {
					for (int i = 0; i < carTotal; i++) {
						if (i != playerIndex && !cars[i].finished) {
							if (lapCount > 0) {
								long progress = getCarProgress(i);

								progress = (progress >= 0L)?progress:0;

								// The estimated finish time is the remaining distance divided by
								// half of maxSpeed scaled by speedScale, added to the current race
								// time.
								long totalDist = (lapCount * track.length / 2L / 10L);
								long remaining = totalDist - progress;
								long finishTime = 1000L * remaining
										/ (cars[i].maxSpeed / 2L * cars[i].speedScale >> 20);

								levelData.results[i][1] = (raceTime + (int) finishTime);
							} else {
								long progress = getCarProgress(i);

								progress = (progress >= 0)?progress:0;
								// In a timed race, the distance the car would cover at that speed
								// in the remaining time is added to its current progress.
								long timeLeft = timeLimit - raceTime;
								long distLeft = (cars[i].maxSpeed / 2 * cars[i].speedScale >> 20)
										* timeLeft / 1000L;

								levelData.results[i][1] = (int) (distLeft + progress >> 20);
							}
							cars[i].finished = true;
						}
					}

					// Sort the results
					for (int i = 0; i < this.carTotal; i++) {
						for (int j = i + 1; j < this.carTotal; j++) {
							boolean shouldSwap = false;

							if (lapCount > 0) {
								shouldSwap = levelData.results[i][1] > levelData.results[j][1];
							} else {
								shouldSwap = levelData.results[i][1] < levelData.results[j][1];
							}

							if (shouldSwap) {
								int tempPos = levelData.results[i][0];
								int tempTime = levelData.results[i][1];

								levelData.results[i][0] = levelData.results[j][0];
								levelData.results[i][1] = levelData.results[j][1];
								levelData.results[j][0] = tempPos;
								levelData.results[j][1] = tempTime;
							}
						}
					}
					
					positionsSorted = true;
				}
				// Nitro is forced off once the player has finished.
				playerCar.nitroOn = false;
			}
		}
		
		if (playerCar.finished) {
			if (playerCar.speed == 0L) {
				overTicks++;
			}
			if (overTicks > 35) {
				raceOver = true;
			}
		}
		RoadRenderer.instance.render(g);

		int viewW = g.getClipWidth();
		int viewH = g.getClipHeight();

		if (startBanner != null) {
			startBanner.render(g, viewW / 2, viewH / 2);

			// When the start banner ends, the intro delay clears and the cars begin moving.
			if (startBanner.finished) {
				startBanner = null;
				introDelay = 0L;
				CarPhysics.simulating = true;
			}
		}

		if (playerCar.nitroOn) {
			g.translate(0, 0);
			RaceCanvas.spareCounterA = 0;
			RaceCanvas.spareCounterB = 0;
		}

		g.setColor(0xFFFF00);

		int barHeight = fillBar.getHeight();
		int barWidth = fillBar.getWidth();

		if (playerCar.nitroOn) {
			scaleFactor = -scaleFactor;
		} else {
			scaleFactor = 2 * screenHeight / referenceWidth;
		}

		// The nitro bar is drawn in full as empty, then the fill image is clipped to gauge /
		// gaugeMax of its width; a half-full gauge shows the left half.
		g.drawImage(emptyBar, 10 * screenWidth / referenceHeight, screenHeight - (barHeight << 1),
				Graphics.TOP | Graphics.LEFT);
		g.setClip(10 * screenWidth / referenceHeight, (screenHeight - (barHeight << 1)),
				(barWidth * playerCar.gauge / CarPhysics.gaugeMax), barHeight);
		g.drawImage(fillBar, 10 * screenWidth / referenceHeight, screenHeight - (barHeight << 1),
				Graphics.TOP | Graphics.LEFT);

		// Restores the full-screen clip for the rest of the HUD.
		g.setClip(0, 0, screenWidth, screenHeight);

		int meterMaxSpeed = 0;
		int kphCurrentSpeed = 0;
		long meterRotation = 0L;
		
		meterRotation += 2013110L;
		meterMaxSpeed = (int) (playerCar.maxSpeed * 36L / 10L >> 20);
		// Speed is multiplied by 3.6 and shifted out of fixed point; a speed of 10 << 20 shows as
		// 36. Negative speeds read as 0.
		kphCurrentSpeed = (int) (Math.max(playerCar.speed, 0L) * 36L / 10L >> 20);
		

		int meterX = screenWidth - meterImage.getWidth() + 5;
		int meterY = screenHeight - meterImage.getHeight();

		// The needle angle grows in proportion to the current speed over the maximum speed.
		long ratio = kphCurrentSpeed * meterRotation / (meterMaxSpeed);
		int needleLength = 20 * screenWidth / referenceHeight;

		g.drawImage(meterImage, meterX, meterY, Graphics.TOP | Graphics.LEFT);
		int centerX = meterX + (meterImage.getWidth() >> 1) + 3;
		int centerY = meterY + (meterImage.getHeight() >> 1) + 1;

		// FixedMath results are shifted down 20 bits to give pixel offsets from the dial centre.
		int needleEndX = centerX - ((int) (needleLength * FixedMath.cos(ratio) >> 20));
		int needleEndY = centerY - ((int) (needleLength * FixedMath.sin(ratio) >> 20));

		g.drawLine(centerX, centerY, needleEndX, needleEndY);

		// Three digit images are used, so hundreds indexes digitImages correctly only for speeds
		// below 1000.
		int hundreds = kphCurrentSpeed / 100;
		int tens = kphCurrentSpeed % 100 / 10;
		int ones = kphCurrentSpeed % 100 % 10;

		int digitX = meterX + 2;
		int digitY = (screenHeight - digitImages[hundreds].getHeight() - 1);
		int digitW = digitImages[0].getWidth();

		g.drawImage(digitImages[hundreds], digitX, digitY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[tens], digitX + digitW, digitY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[ones], digitX + (digitW << 1), digitY, Graphics.TOP | Graphics.LEFT);

		// Draws the fixed rank pieces, then the player's place and the car total as images.
		g.drawImage(rankImages[11], screenWidth, 19 * screenWidth / referenceWidth,
				Graphics.TOP | Graphics.RIGHT);
		g.drawImage(rankImages[10], (screenWidth - 85 * screenWidth / referenceHeight),
				22 * screenWidth / referenceWidth, Graphics.TOP | Graphics.LEFT);
		g.drawImage(rankImages[playerCar.place], screenWidth - 45 * screenWidth / referenceHeight,
				27 * screenWidth / referenceWidth, Graphics.TOP | Graphics.LEFT);
		g.drawImage(rankImages[12], screenWidth - 45 * screenWidth / referenceHeight + 5,
				25 * screenWidth / referenceWidth + 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(rankImages[carTotal], screenWidth - 45 * screenWidth / referenceHeight + 10,
				27 * screenWidth / referenceWidth, Graphics.TOP | Graphics.LEFT);

		if (playerCar.finished) {
			// The finish banner shows only once the player has stopped, and is dropped after it
			// finishes.
			if (playerCar.speed == 0L && overBanner != null) {

				overBanner.render(g, screenWidth / 2, screenHeight / 2);

				if (overBanner.finished) {
					overBanner = null;
				}
			}
		}
	}
	
	private long getCarProgress(int slot) {
		return cars[slot].getRaceProgress();
	}
	
	/**
	 * Pairwise pass over unfinished cars. Whenever the car with more progress holds the larger
	 * place number, the two place values are exchanged, so place 1 ends up with the most progress.
	 * The array order is left as it is, but the neighbour links are swapped to match.
	 */
	private void sortCars() {
		for (int i = 0; i < carTotal; i++) {
			for (int j = i + 1; j < carTotal; j++) {
				if (cars[i].finished || cars[j].finished) {
					continue;
				}
				boolean swap = false;

				long progA = getCarProgress(i);
				long progB = getCarProgress(j);

				if (progA < progB) {
					swap = cars[i].place < cars[j].place;
				} else if (progA > progB) {
					swap = cars[i].place > cars[j].place;
				}
				
				if (swap) {
					int tmp = cars[i].place;
					cars[i].place = cars[j].place;
					cars[j].place = tmp;

					// Swap the two cars in the linked neighbour list
					int idxA = i;
					int idxB = j;

					CarPhysics prevA = cars[idxA].leftCar;
					CarPhysics nextA = cars[idxA].rightCar;
					CarPhysics prevB = cars[idxB].leftCar;
					CarPhysics nextB = cars[idxB].rightCar;

					// B sits directly left of A: A takes B's left link, and B moves to A's right.
					if (prevA == cars[idxB]) {
						cars[idxA].leftCar = prevB;
						if (prevB != null) {
							prevB.rightCar = cars[idxA];
						}
						cars[idxA].rightCar = cars[idxB];
						cars[idxB].leftCar = cars[idxA];
						cars[idxB].rightCar = nextA;
						if (nextA != null) {
							nextA.leftCar = cars[idxB];
						}
					} else if (nextA == cars[idxB]) {
						cars[idxA].leftCar = cars[idxB];
						cars[idxA].rightCar = nextB;
						if (nextB != null) {
							nextB.leftCar = cars[idxA];
						}
						cars[idxB].leftCar = prevA;
						if (prevA != null) {
							prevA.rightCar = cars[idxB];
						}
						cars[idxB].rightCar = cars[idxA];
					} else {
						cars[idxA].leftCar = prevB;
						if (prevB != null) {
							prevB.rightCar = cars[idxA];
						}
						cars[idxA].rightCar = nextB;
						if (nextB != null) {
							nextB.leftCar = cars[idxA];
						}
						cars[idxB].leftCar = prevA;
						if (prevA != null) {
							prevA.rightCar = cars[idxB];
						}
						cars[idxB].rightCar = nextA;
						if (nextA != null) {
							nextA.leftCar = cars[idxB];
						}
					}
				}
			}
		}
	}
}
