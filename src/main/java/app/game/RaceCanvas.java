/*
 * Drives a phone racing game's screens as a state machine that the render callback advances once
 * per frame. The field state2 picks the top-level mode: 0 for one-time setup, 1 for a modal screen
 * chosen by nextState, 2 for loading or running a race, 96 for the pause notice and 99 while an
 * SMS send is in progress. Each frame the active branch draws, reads key bits and may switch state
 * through setState, so transitions take effect on the next frame. Title-menu choices, in-race
 * pause choices and race results lead into level loading, which builds a LevelData and RaceGame
 * from per-level tables. SMS purchase screens hand off to SmsSender, and hideNotify parks the
 * current state so it can be restored later.
 */
package app.game;

import app.data.GameStatus;
import app.res.ConfigReader;
import app.res.ResourceLoader;
import app.sms.Config;
import app.sms.SmsSender;
import app.util.FixedMath;
import game.race.LevelData;
import game.race.RaceGame;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class RaceCanvas extends GameView {
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Top-level mode (0, 1, 2, 96 or 99). When it is 1, nextState selects which modal screen
	 * render draws.
	 */
	public byte state2 = 0;

	/**
	 * Holds the sub-screen that was showing before the last setState call. The help screen returns
	 * here, so opening help from the title (3) or the pause menu (13) goes back to that same
	 * screen.
	 */
	private byte prevState;
	private int menuIndex;
	/**
	 * The value 110 marks a level as loaded and running. Setting it to 0 before entering state 2
	 * makes render start a fresh load.
	 */
	public int loadProgress = 0;
	public boolean needsReload = true;
	public static int spareCounterA = 0;
	public static int spareCounterB = 0;

	private byte loadingDots = 0;
	private Thread loadThread = null;
	private byte nextState;
	/**
	 * The state to restore after the pause notice (96) or the SMS-sending screen (99) ends.
	 */
	private static byte pausedState;

	// Fonts
	private Font font;
	private int fontHeight;

	// Layout
	private static int rowHeight = 0;
	private static int marginX = 0;
	private static int contentWidth = 0;
	private static int spareX = 0;
	private static int lineSpacing = 0;

	// Title screen
	private Image okFocusedImage; // 格式 PNG
	private Image okImage; // 格式 PNG
	private Image exitFocusedImage; // 格式 PNG
	private Image exitImage; // 格式 PNG
	private static final String PAUSED_TEXT = "按任意键继续";
	private Image splashImage;
	private String[] mainMenuItems = { "返回", "游戏帮助", "回主菜单" };
	private int elapsedTime = 0;
	private static final String LOADING_TEXT = "读取中";
	private int rank = 0;
	private int[] lapTimes = null;
	private Image backImage = null;
	private Image continueImage = null;

	private int levelIndex;
	private String[] titleMenuItems = { "巡回模式", "帮助", "关于", "离开" };
	private static int pageCount;
	private static int linesPerPage;
	/**
	 * Kept static and not reset by setState, so the help, about and purchase screens share one
	 * page position. Each pager wraps it back into range when the new screen has fewer pages.
	 */
	private static int pageIndex; // current page index

	// Blinking press-to-continue
	private int blinkPeriod = 15;
	private boolean blinkOn = true;
	/**
	 * okHeld/exitHeld record that a key was seen. The draw helpers then show the focused image and
	 * raise okPressed/exitPressed, so an action fires one frame later, after the pressed art has
	 * been drawn at least once.
	 */
	private boolean okPressed = false;
	private boolean exitPressed = false;
	private int blinkTick = 0;
	private boolean okHeld = false;
	private boolean exitHeld = false;
	private int spareCounterC = 0;
	private int spareCounterD = 0;

	// Race/level engine
	public RaceGame raceView = null;
	public LevelData levelData = null;
	public static int spareFlag = 0;
	private int trackVariant = 0;

	private String[] configNames = { "c1" };
	/**
	 * Parallel per-level tables indexed by levelIndex. levelLaps.length (6) also serves as the
	 * level count when deciding whether the last level was won. Only the first
	 * opponentCounts[level] entries of each opponentSpeeds row are read.
	 */
	private String[] levelNames = { "s1", "s2", "s3", "s4", "s5", "s6" };
	private int[] opponentCounts = { 3, 3, 3, 3, 3, 3 };
	private int[] levelLaps = { 2, 2, 3, 3, 4, 4 };
	private int[][] opponentSpeeds = { { 4, 4, 4, 4 }, { 5, 5, 5, 5 }, { 7, 7, 7, 7 }, { 8, 8, 8, 8 },
			{ 6, 6, 6, 6 }, { 7, 7, 7, 7 } };

	private int nextLevel = 0;
	private int currentLevel = 0;
	private static boolean buyRequested = false;
	private static boolean exitRequested = false;
	public static boolean restartPending = false;
	private int scrollOffset = 0;

	public static boolean hasCredit = false;
	public static int smsSentCount = 0;
	public static boolean smsPending = false;
	public static int smsCount = 0;

	/**
	 * Drops the current race and level objects and asks for garbage collection. It always zeroes
	 * loadProgress, even when no race exists.
	 */
	private void releaseLevel(){
		if(raceView!=null){
			raceView.release();
			raceView = null;
			levelData = null;
			System.gc();
		}
		loadProgress = 0;
	}

	/**
	 * Publishes this canvas through the inherited raceCanvas field, caches the screen size in
	 * statics for the layout code, and loads the SMS settings. state2 = 0 makes the first render
	 * run one-time setup.
	 */
	public RaceCanvas(MIDlet midlet) {
		super(midlet);
		raceCanvas = this;
			
		screenWidth = getWidth();
		screenHeight = getHeight();

		state2 = 0;
		Config.load("/bin/sms.txt");
		Config.loadExtra("/bin/subChannels.txt");
	}

	/**
	 * Switches to a modal screen. It resets the menu cursor and clears pending keys so the key
	 * that caused the switch does not also act on the new screen.
	 */
	private void setState(byte newState) {
		prevState = nextState;
		state2 = 1; // state: menu/modal screen
		menuIndex = 0;
		nextState = newState;
		resetKeys();
	}

	/**
	 * Runs once per frame. It clears to the background colour, then dispatches on state2. Modal
	 * screens return early after their own drawing.
	 */
	protected final void render(Graphics gfx) {
		gfx.setClip(0, 0, screenWidth, screenHeight);
		gfx.setColor(0x340f1e);
		gfx.fillRect(0, 0, screenWidth, screenHeight);

		switch (state2) {
		default:
			break;
		// Runs only once, because setState moves state2 to 1. It loads saved status and copies its
		// SMS counters and credit flag into the statics that the purchase screens use.
		case 0:
			GameStatus.load();
			font = Font.getDefaultFont();
			fontHeight = font.getHeight();
			if (okFocusedImage == null) {
				okFocusedImage = loadImage("/ok_Selected.png");
			}
			if (okImage == null) {
				okImage = loadImage("/ok_unSelected.png");
			}
			if (exitFocusedImage == null) {
				exitFocusedImage = loadImage("/exit_Selected.png");
			}
			if (exitImage == null) {
				exitImage = loadImage("/exit_unSelected.png");
			}
			// Layout scales from a 240x320 reference. At 240x320: rowHeight 40, lineSpacing 2,
			// marginX 10, contentWidth 220, so the prompt baseline sits at rowHeight*7 = 280.
			rowHeight = screenHeight >> 3;
			lineSpacing = (screenHeight * 2) / 320;
			marginX = (screenWidth * 10) / 240;
			
			contentWidth = screenWidth - (marginX << 1);
			setState((byte) 2);
			smsSentCount = GameStatus.smsSentCount;
			smsCount = GameStatus.smsCount;
			hasCredit = GameStatus.hasCredit;
			break;
		case 1: // menu / intermediate state
			gfx.setClip(0, 0, screenWidth, screenHeight);
			switch (nextState) {
			case 2:
				if (splashImage == null) {
					splashImage = loadImage("/splash.png");
				}
				gfx.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				blinkTick++;
				if (blinkTick % blinkPeriod == 0) {
					blinkOn = !blinkOn;
				}
				if (blinkOn) {
					gfx.setClip(marginX, 0, contentWidth, screenHeight);
					gfx.setColor(0xffffff);
					gfx.drawString("按任意键继续", screenWidth >> 1, rowHeight * 7, Graphics.BASELINE | Graphics.HCENTER);
					gfx.setClip(0, 0, screenWidth, screenHeight);
				}
				// Caps the counter so it stays bounded, restarting the blink with the text
				// visible.
				if (blinkTick >= 1000) {
					blinkTick = 0;
					blinkOn = true;
				}
				// Any key leaves the splash. The image is dropped so its memory can be reclaimed
				// before the title menu loads.
				if (getKeyStates() != 0) {
					resetKeys();

					splashImage = null;
					setState((byte) 3);
					blinkTick = 0;
				}
				break;
			case 3:
				gfx.setClip(0, 0, screenWidth, screenHeight);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
				if (okFocusedImage == null) {
					okFocusedImage = loadImage("/ok_Selected.png");
				}
				if (okImage == null) {
					okImage = loadImage("/ok_unSelected.png");
				}
				
				if (exitFocusedImage == null) {
					exitFocusedImage = loadImage("/exit_Selected.png");
				}
				if (exitImage == null) {
					exitImage = loadImage("/exit_unSelected.png");
				}
				drawMenu(gfx, titleMenuItems);
				
				drawSoftKeys(gfx, okImage, exitImage, okFocusedImage, exitFocusedImage, true);
				// Title choice 0 starts a race at nextLevel. Without credit it first routes to the
				// activation screen (104).
				if (okPressed) {
					okHeld = false;
					okPressed = false;
					switch (menuIndex) {
					default:
						break;
					case 0: // start new game
					{
						currentLevel = nextLevel;
						levelIndex = currentLevel;
						loadProgress = 0;
						needsReload = true;
						clearImages();
						if(hasCredit){
							state2 = 2;
						}else{
							setState((byte) 104);
						}
					}
						break;
					case 1:
						setState((byte) 9);
						break;
					case 2:
						setState((byte) 10);
						break;
					case 3: {
						setState((byte) 11);
					}
						break;
					}
				}
				// Bit 0x1000 moves the cursor back and 0x2000 moves it forward, both wrapping:
				// from item 0, moving back gives 3 of 4. The else-if chain handles one key per
				// frame.
				if ((getKeyStates() & 0x1000) != 0) {
					menuIndex = (menuIndex - 1 + titleMenuItems.length) % titleMenuItems.length;
					resetKeys();
				} else if ((getKeyStates() & 0x2000) != 0) {
					menuIndex = (menuIndex + 1) % titleMenuItems.length;
					resetKeys();
				} else if ((getKeyStates() & 0x410000) != 0) {
					okHeld = true;
					resetKeys();
				}
				break;
			case 4:
				drawResult(gfx);
				break;
			case 5:
				drawResult(gfx);
				break;
			case 9:
				gfx.setClip(0, 0, screenWidth, screenHeight);
				if (exitFocusedImage == null) {
					exitFocusedImage = loadImage("/exit_Selected.png");
				}
				if (exitImage == null) {
					exitImage = loadImage("/exit_unSelected.png");
				}
				drawRightButton(gfx, exitImage, exitFocusedImage);
				String[] helpPages = new String[10];
				helpPages[0] = "游戏介绍:";
				helpPages[1] = "这是款赛车竞速";
				helpPages[2] = "3d游戏让您在城市,";
				helpPages[3] = "山间,海边体验速度";
				helpPages[4] = "的激情.";
				helpPages[5] = "操作说明:";
				helpPages[6] = "方向键左/4 - 左转";
				helpPages[7] = "方向键右/6 - 右转";
				helpPages[8] = "方向键下/8 - 刹车";
				helpPages[9] = "确认键/5  - 氮气";
				drawPagedList(gfx, helpPages);
				if (exitPressed) {
					exitHeld = false;
					exitPressed = false;
					setState(prevState);
				}
				// The exit bits only set exitHeld. Leaving happens on the next frame, after
				// drawRightButton has shown the pressed image and raised exitPressed.
				if ((getKeyStates() & 0xa00000) != 0) {
					exitHeld = true;
					resetKeys();
				}
				// Bits 0x4010 and 0x8040 step pages, clamped between 0 and pageCount-1. The ten
				// help lines fit one 11-line page, so pageCount is 1 and neither key moves.
				if ((getKeyStates() & 0x4010) != 0) {
					System.out.println("dddd" + pageIndex + "sssssss" + pageCount);
					if (pageIndex > 0) {
						pageIndex--;
					}
					resetKeys();
				}
				if ((getKeyStates() & 0x8040) != 0) {
					System.out.println("dddd" + pageIndex + "sssssss" + pageCount);
					if (pageIndex < pageCount - 1) {
						pageIndex++;
					}
					resetKeys();
				}
				break;
			case 10:
				gfx.setClip(0, 0, screenWidth, screenHeight);
				if (exitFocusedImage == null) {
					exitFocusedImage = loadImage("/exit_Selected.png");
				}
				if (exitImage == null) {
					exitImage = loadImage("/exit_unSelected.png");
				}
				drawRightButton(gfx, exitImage, exitFocusedImage);
				gfx.setColor(255, 255, 255);
				gfx.drawString("火爆狂飙—死亡游戏", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
				if (exitPressed) {
					exitHeld = false;
					exitPressed = false;
					setState((byte) 3);
				}
				if ((getKeyStates() & 0xa00000) != 0) {
					exitHeld = true;
					resetKeys();
				}
				if ((getKeyStates() & 0x4010) != 0) {
					if (pageIndex > 0)
						pageIndex--;
					resetKeys();
				}
				if ((getKeyStates() & 0x8040) != 0) {
					if (pageIndex < pageCount - 1)
						pageIndex++;
					resetKeys();
				}
				break;
			case 11:
				gfx.setClip(0, 0, screenWidth, screenHeight);
				if (okFocusedImage == null) {
					okFocusedImage = loadImage("/ok_Selected.png");
				}
				if (okImage == null) {
					okImage = loadImage("/ok_unSelected.png");
				}
				if (exitFocusedImage == null) {
					exitFocusedImage = loadImage("/exit_Selected.png");
				}
				if (exitImage == null) {
					exitImage = loadImage("/exit_unSelected.png");
				}
				drawSoftKeys(gfx, okImage, exitImage, okFocusedImage, exitFocusedImage, false);
				gfx.setColor(0xffffff);
				gfx.drawString("你确定吗", screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
				if (okPressed) {
					okHeld = false;
					okPressed = false;
					// Confirming on the quit dialog (11) ends the application through
					// GameView.stop.
					GameView.stop();
				}
				if (exitPressed) {
					exitHeld = false;
					exitPressed = false;
					setState((byte) 3);
				}
				if ((getKeyStates() & 0x410000) != 0) {
					okHeld = true;
					resetKeys();
				} else if ((getKeyStates() & 0xa00000) != 0) {
					exitHeld = true;
					resetKeys();
				}
				break;
			case 13:
				gfx.setClip(0, 0, screenWidth, screenHeight);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
				if (okFocusedImage == null) {
					okFocusedImage = loadImage("/ok_Selected.png");
				}
				if (okImage == null) {
					okImage = loadImage("/ok_unSelected.png");
				}
				if (exitFocusedImage == null) {
					exitFocusedImage = loadImage("/exit_Selected.png");
				}
				if (exitImage == null) {
					exitImage = loadImage("/exit_unSelected.png");
				}
				drawMenu(gfx, mainMenuItems);
				// This pause menu draws its soft keys inline with the same held-then-pressed
				// handshake as drawSoftKeys.
				if (okHeld) {
					gfx.drawImage(okFocusedImage, 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
					okPressed = true;
				} else {
					gfx.drawImage(okImage, 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				}
				if (exitHeld) {
					gfx.drawImage(exitFocusedImage, screenWidth - 3, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
					exitPressed = true;
				} else {
					gfx.drawImage(exitImage, screenWidth - 3, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				if (okPressed) {
					okHeld = false;
					okPressed = false;
					// Choice 0 resumes the paused race. Choice 1 opens help, which returns here
					// through prevState. Choice 2 discards the level and goes to the title.
					switch (menuIndex) {
					default:
						break;
					case 0:
						clearImages();
						state2 = 2;
						raceView.setPaused(false);
						break;
					case 1:
						setState((byte) 9); // "How to Play" screen
						break;
					case 2:
						loadProgress = 0;
						needsReload = true;
						releaseLevel();
						restartPending = false;
						setState((byte) 3);
						break;
					}
				} else if (exitPressed) {
					exitHeld = false;
					exitPressed = false;
				}

				if ((getKeyStates() & 0x1000) != 0) {
					menuIndex = (menuIndex - 1 + mainMenuItems.length) % mainMenuItems.length;
					resetKeys();
				} else if ((getKeyStates() & 0x2000) != 0) {
					menuIndex = (menuIndex + 1) % mainMenuItems.length;
					resetKeys();
				} else if ((getKeyStates() & 0x410000) != 0) {
					okHeld = true;
					resetKeys();
				} else if ((getKeyStates() & 0xa00000) != 0) {
					// The exit bits resume the race at once, without waiting for the pressed-image
					// frame.
					state2 = 2;
					raceView.setPaused(false);
					exitHeld = true;
					resetKeys();
				}
				break;
			case 103: // fuel purchase screen
			{
				gfx.setColor(0);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
				gfx.setColor(0xffffff);
				// Shown before each race once loading finishes. The text depends on how many of
				// the two fuel messages have been sent.
				if (smsCount == 0) {
					drawScrollText(gfx, "功能：开启高能燃料。开启后，比赛中每次氮气用尽，5秒钟之后自动补满，付费后可使用 1 局，需发送2条短信。" + Config.smsMsg);
				} else {
					drawScrollText(gfx, "您已经发送" + String.valueOf(smsCount) + "条短信，还需要再发送1条。" + Config.smsMsg);
				}
				drawYesNo(gfx);
				if ((getKeyStates() & 0x410000) != 0) {
					buyRequested = true;
					resetKeys();
				} else if ((getKeyStates() & 0xa00000) != 0) {
					exitRequested = true;
					resetKeys();
				} else if ((getKeyStates() & 0x4010) != 0) {
					if (pageIndex > 0) {
						pageIndex--;
					}
					resetKeys();
				} else if ((getKeyStates() & 0x8040) != 0) {
					if (pageIndex < pageCount - 1) {
						pageIndex++;
					}
					resetKeys();
				}
				// Buying re-enters this screen and starts a send. Declining enters state 2, where
				// loadProgress is already 110, so the race begins.
				if (buyRequested) {
					buyRequested = false;
					setState((byte) 103);
					SmsSender smsActive = new SmsSender(this);
					smsActive.startSendOnce();
				}
				if (exitRequested) {
					exitRequested = false;
					state2 = 2;
				}
			}
				break;
			case 104: // activation purchase screen
			{
				gfx.setColor(0);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
				gfx.setColor(0xffffff);
				fontHeight = font.getHeight();
				// Activation needs four messages. After two sends, for example, the text reports 2
				// sent and 4 - 2 = 2 remaining.
				if (smsSentCount == 0) {
					drawScrollText(gfx, "功能：付费激活游戏，在城市与山野中感受风一般的速度，一次激活终身免费，需发送4条短信。" + Config.smsMsg);
				} else {
					drawScrollText(gfx, "您已经发送" + String.valueOf(smsSentCount) + "条短信，还需要再发送" + String.valueOf(4 - smsSentCount) + "条激活游戏。" + Config.smsMsg);
				}
				drawYesNo(gfx);
				if ((getKeyStates() & 0x410000) != 0) {
					buyRequested = true;
					resetKeys();
				} else if ((getKeyStates() & 0xa00000) != 0) {
					exitRequested = true;
					resetKeys();
				}

				if (0 > screenHeight) {
					if ((getKeyStates() & 0x1004) != 0) {
						scrollOffset += 1;
						if (scrollOffset >= 0) {
							scrollOffset = 0;
						}
					}
					if ((getKeyStates() & 0x2100) != 0) {
						scrollOffset -= 1;
						if (scrollOffset < -(0 - screenHeight + (fontHeight << 1))) {
							scrollOffset = -(0 - screenHeight + (fontHeight << 1));
						}
					}
				} else {
					if ((getKeyStates() & 0x4010) != 0) {
						if (pageIndex > 0) {
							pageIndex--;
						}
						resetKeys();
					} else if ((getKeyStates() & 0x8040) != 0) {
						if (pageIndex < pageCount - 1) {
							pageIndex++;
						}
						resetKeys();
					}
				}

				// A confirmed activation re-enters screen 104 and starts a batch send. Declining
				// returns to the title.
				if (buyRequested) {
					buyRequested = false;
					setState((byte) 104);
					SmsSender smsActive = new SmsSender(this);
					smsActive.startSendBatch();
				}
				if (exitRequested) {
					exitRequested = false;
					setState((byte) 3);
				}
			}
				break;
			}
			return;

		case 2: // game view state
			// Loading starts when loadProgress is 0: loadLevel builds the level on this thread,
			// then a LoadingTask thread runs. While that thread is alive, only the loading
			// animation is drawn.
			if (loadProgress < 110) {
				if (loadProgress == 0) {
					loadLevel();
					needsReload = true;
					clearImages();
					loadThread = new Thread(new LoadingTask(this));
					loadThread.start();
				}
				if (loadThread != null) {
					if (loadThread.isAlive()) {
						drawLoading(gfx);
						return;
					}
					try {
						Thread.yield();
						Thread.sleep(100L);
					} catch (InterruptedException ex) {
					}
					loadThread = null;

					// After the loader finishes, marking 110 stops this branch from running again,
					// and the fuel offer (103) appears before the race.
					loadProgress = 110;
					setState((byte) 103);
				}
				return;
			}
			// While the race runs, the 0x410000 bits pause it and open menu 13. The soft-key
			// images are reloaded first because clearImages dropped them when the load began.
			if (!raceView.raceOver) {
				raceView.render(gfx, getKeyStates());
				if ((getKeyStates() & 0x410000) != 0) {
					if (okFocusedImage == null) {
						okFocusedImage = loadImage("/ok_Selected.png");
					}
					if (okImage == null) {
						okImage = loadImage("/ok_unSelected.png");
					}
					if (exitFocusedImage == null) {
						exitFocusedImage = loadImage("/exit_Selected.png");
					}
					if (exitImage == null) {
						exitImage = loadImage("/exit_unSelected.png");
					}
					setState((byte) 13);
					raceView.setPaused(true);
					return;
				}
			} else {
				// When the race ends, results are copied out before releaseLevel drops levelData,
				// so the order of these calls matters.
				loadProgress = 0;
				loadRankings();
				releaseLevel();
				restartPending = false;
				setState((byte) 4);
			}
			break;
		case 96: // paused screen
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xffffff);
			gfx.drawString(PAUSED_TEXT, screenWidth >> 1, rowHeight * 7, Graphics.BASELINE | Graphics.HCENTER);
			// Any key ends the pause notice and restores the mode saved by hideNotify.
			if (getKeyStates() != 0) {
				state2 = pausedState;
				resetKeys();
				return;
			}
			break;
		case 99: // sending SMS
		{
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xffffff);
			gfx.drawString("短信发送中", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			// Waits while SmsSender.sending is set. Afterwards a pending send returns to the
			// activation screen once four messages exist, or to the race path once two fuel
			// messages exist. Otherwise the mode saved before the send is restored.
			if (SmsSender.sending) {
				break;
			} else {
				if (smsSentCount == 4) {
					if (smsPending) {
						state2 = 1; // state: menu/modal screen
						nextState = 104;
						smsPending = false;
						return;
					}
				} else if (smsCount == 2) {
					if (smsPending) {
						state2 = 2;
						nextState = 103;
						smsPending = false;
						return;
					}
				}
				state2 = pausedState;
			}
		}
			break;
		}
	}

	/**
	 * Draws the loading label with up to three trailing dots. loadingDots counts frames: 9–15 draw
	 * one dot, 16–23 two, and 24–25 three, after which it resets to 0.
	 */
	private void drawLoading(Graphics gfx) {
		gfx.setClip(0, 0, screenWidth, screenHeight);
		gfx.setColor(0x0);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		gfx.setColor(0xffffff);
		gfx.drawString(LOADING_TEXT, (screenWidth >> 1) - 20, screenHeight - 40, Graphics.BASELINE | Graphics.HCENTER);
		loadingDots++;
		if (loadingDots > 8) {
			for (int i = 0; i < (loadingDots / 8); i++) {
				gfx.drawString(".", (screenWidth >> 1) - 20 + 18 + (i + 1) * 10, screenHeight - 40, Graphics.BASELINE | Graphics.HCENTER);
			}
		}
		if (loadingDots > 24) {
			loadingDots = 0;
		}
	}

	/**
	 * Releases the four soft-key images. Each screen that needs them reloads any that are null.
	 */
	private void clearImages() {
		if (okFocusedImage != null) {
			okFocusedImage = null;
		}
		if (okImage != null) {
			okImage = null;
		}
		if (exitFocusedImage != null) {
			exitFocusedImage = null;
		}
		if (exitImage != null) {
			exitImage = null;
		}
	}

	/**
	 * The player's row in levelData.results has 0 in column 0. Its column 1 becomes elapsedTime
	 * and its position plus one becomes rank. If no row matches, both keep their earlier values.
	 * Lap times are copied into a new array.
	 */
	private void loadRankings() {
		if (levelData != null) {
			lapTimes = null;
			int j = 0;
			for (int i = 0; i < levelData.results.length; i++) {
				if (levelData.results[i][0] == 0) {
					elapsedTime = levelData.results[i][1];
					rank = i + 1;
				}
			}
			lapTimes = new int[levelData.lapCount];
			for (j = 0; j < levelData.lapCount; j++) {
				lapTimes[j] = levelData.lapTimes[j];
			}
		}
	}

	/**
	 * Drawn every frame on result screens 4 and 5. A first place on a non-final level advances
	 * nextLevel, and recomputing it each frame gives the same value.
	 */
	private void drawResult(Graphics gfx) {
		gfx.setClip(0, 0, screenWidth, screenHeight);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		if (backImage == null) {
			backImage = loadImage("/back.png");
		}
		if (continueImage == null) {
			continueImage = loadImage("/continue.png");
		}
		String[] resultLines = new String[3];
		if (rank == 1) {
			if (currentLevel < levelLaps.length - 1) {
				resultLines[0] = "恭喜你取得比赛胜利";
			} else {
				resultLines[0] = "恭喜你取得全部胜利";
			}
		} else {
			resultLines[0] = "很遗憾，请再接再厉";
		}
		resultLines[1] = "名次  " + rank;
		// elapsedTime is split as milliseconds. For example, 83456 gives 1 minute, 23 seconds and
		// 45 hundredths.
		int minutes = elapsedTime / 1000 / 60;
		String time = "" + minutes;
		time = time + "分" + (elapsedTime / 1000) % 60;
		time = time + "秒" + (elapsedTime % 1000) / 10;
		resultLines[2] = "用时" + time;
		drawMenu(gfx, resultLines);
		if (rank == 1 && currentLevel < levelLaps.length - 1) {
			nextLevel = currentLevel + 1;
			nextLevel = Math.min(nextLevel, levelLaps.length - 1);
		}
		// The continue button is hidden only after winning the last level. In that case the
		// continue key does nothing and only back works.
		if ( currentLevel < levelLaps.length - 1 || rank != 1) 
			gfx.drawImage(continueImage, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		gfx.drawImage(backImage, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		// Back returns to the title. After the final level, progress resets to level 0. Continue
		// reloads at nextLevel, which is the same level again after a loss. Keys are reset only
		// when one of these two acts.
		if ((getKeyStates() & 0xa00000) != 0) {
			backImage = null;
			continueImage = null; 
			if (currentLevel >= levelLaps.length - 1) {
				currentLevel = 0;
				nextLevel = 0;
			}
			setState((byte) 3);
		} else if ((getKeyStates() & 0x410000) != 0) {
			if ( currentLevel < levelLaps.length - 1 || rank != 1) {
				backImage = null;
				continueImage = null;
				currentLevel = nextLevel;
				levelIndex = currentLevel;
				loadProgress = 0;
				needsReload = true;
				clearImages();
				state2 = 2;
			}
		} else {
			return;
		}
		resetKeys();
	}

	/**
	 * Shows up to 11 centred lines per page, with << and >> markers when earlier or later pages
	 * exist. For example, 23 lines give (23-1)/11+1 = 3 pages.
	 */
	private void drawPagedList(Graphics gfx, String[] lines) {
		gfx.setColor(0xffffff);
		int centerX = screenWidth >>> 1;
		linesPerPage = 11;
		pageCount = (lines.length - 1) / linesPerPage + 1;
		if (pageIndex >= pageCount || pageIndex < 0) {
			pageIndex = (pageIndex + pageCount) % pageCount;
		}
		int startIndex = pageIndex * linesPerPage;
		int lineIndex = 0;
		while (lineIndex < linesPerPage && startIndex + lineIndex < lines.length) {
			gfx.drawString(lines[startIndex + lineIndex], centerX, 20 + (fontHeight + 1) * lineIndex, Graphics.TOP | Graphics.HCENTER);
			lineIndex++;
		}
		if (pageIndex != 0) {
			gfx.drawString("<<", 0, 20 + (fontHeight + 1) * lineIndex, Graphics.TOP | Graphics.LEFT);
		}
		if (pageIndex != pageCount - 1) {
			gfx.drawString(">>", screenWidth - font.stringWidth("<<"), 20 + (fontHeight + 1) * lineIndex, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Centres the items vertically, one font height apart. The item at menuIndex is drawn in the
	 * highlight colour, so result and status lists also highlight whichever row the cursor index
	 * points to.
	 */
	private void drawMenu(Graphics gfx, String[] items) {
		int centerX = screenWidth / 2;
		int startY = (screenHeight - fontHeight * items.length) / 2;
		int i = 0;
		while (i < items.length) {
			int y = startY + i * fontHeight + fontHeight / 2;
			if (i == menuIndex) {
				gfx.setColor(0xffc221);
			} else {
				gfx.setColor(0xffffff);
			}
			gfx.drawString(items[i], centerX, y, Graphics.BASELINE | Graphics.HCENTER);
			i++;
		}
	}

	/**
	 * Draws the right soft key. If exitHeld is set, it draws the pressed image and raises
	 * exitPressed for the caller to act on.
	 */
	private void drawRightButton(Graphics gfx, Image normalImage, Image pressedImage) {
		if (exitHeld) {
			gfx.drawImage(pressedImage, screenWidth - pressedImage.getWidth() - 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			exitPressed = true;
		} else {
			gfx.drawImage(normalImage, screenWidth - normalImage.getWidth() - 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * The image parameters shadow the okPressed/exitPressed fields, so this.* is needed to set the
	 * flags. With skipExit true, as on the title, no exit image is drawn and exitPressed is never
	 * raised.
	 */
	private void drawSoftKeys(Graphics gfx, Image okNormal, Image exitNormal, Image okPressed, Image exitPressed, boolean skipExit) {
		if (this.okHeld) {
			gfx.drawImage(okPressed, 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			this.okPressed = true;
		} else {
			gfx.drawImage(okNormal, 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (skipExit) {
			return;
		} else
			if (exitHeld) {
				gfx.drawImage(exitPressed, screenWidth - 3, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				this.exitPressed = true;
			} else {
				gfx.drawImage(exitNormal, screenWidth - 3, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
	}

	public final void showNotify() {
	}

	/**
	 * Called when the canvas is hidden. A hide that follows a completed send (sent) is consumed
	 * and ignored.
	 */
	public final void hideNotify() {
		if (SmsSender.sent) {
			SmsSender.sent = false;
			return;
		}
		// While a send is running, the mode goes to the SMS screen and the prior mode is saved
		// once. Guarding against 99 keeps a second hide from saving 99 as the state to return to.
		if (SmsSender.sending) {
			if (state2 != 99) {// SMS send state
				pausedState = state2;
				state2 = 99;
				return;
			}
			return;
		}

		// Any other hide shows the pause notice. The guard stops repeated hides from overwriting
		// pausedState with 96.
		if (state2 != 96) { // paused screen
			pausedState = state2;
			state2 = 96;
		}
	}

	/**
	 * Frees the old race, reads the level's .level and .cfg resources, and builds the level and
	 * race objects. levelIndex must already be set and within the six-entry tables.
	 */
	private void loadLevel() {
		releaseLevel();
		byte[] mapData = ResourceLoader.load("/" + levelNames[levelIndex] + ".level");
		ConfigReader cfgReader = new ConfigReader(ResourceLoader.load("/" + levelNames[levelIndex] + ".cfg"));
		System.gc();

		do {
			// Draws again until the result is non-zero.
			trackVariant = FixedMath.random(2);
		} while (trackVariant == 0);

		int opponentCount = opponentCounts[levelIndex];
		// Slot 0 is the player and slots 1 to opponentCount are opponents. Every car uses
		// configNames[0], and speeds[0] stays 0.
		String[] carConfigs = new String[opponentCount + 1];
		for (int n = 0; n < opponentCount; n++) {
			carConfigs[n + 1] = "/" + configNames[0] + ".cfg";
		}
		int[] speeds = new int[opponentCount + 1];
		for (int n = 0; n < opponentCount; n++) {
			speeds[n + 1] = opponentSpeeds[levelIndex][n];
		}

		// The layout is laps at [0], [1] left at 0, then one (index, speed, random) triple per
		// opponent. For level 0 this gives 11 entries: 2, 0, then 1,4,r, 2,4,r, 3,4,r.
		int[] aiParams = new int[2 + 3 * opponentCount];
		aiParams[0] = levelLaps[levelIndex];
		for (int n = 0; n < opponentCount; n++) {
			// per opponent: index, speed, random value
			aiParams[2 + 3 * n] = n + 1;
			aiParams[2 + 3 * n + 1] = speeds[n + 1];
			aiParams[2 + 3 * n + 2] = FixedMath.random(5);
		}
		// one random opponent gets one extra speed point
		if (opponentCount > 0) {
			int rnd = FixedMath.random(opponentCount - 1);
			aiParams[2 + 3 * rnd + 1] = aiParams[2 + 3 * rnd + 1] + 1;
		}
		for (int n = 0; n < opponentCount; n++) {
			aiParams[2 + 3 * n] = n + 1;
			aiParams[2 + 3 * n + 1] = speeds[n + 1];
			aiParams[2 + 3 * n + 2] = FixedMath.random(5);
		}
		if (opponentCount > 0) {
			int rnd = FixedMath.random(opponentCount - 1);
			aiParams[2 + 3 * rnd + 1] = aiParams[2 + 3 * rnd + 1] + 1;
		}
		carConfigs[0] = "/" + configNames[0] + ".cfg";

		levelData = new LevelData(mapData, cfgReader, carConfigs, aiParams);
		raceView = new RaceGame(this);
		System.gc();
	}

	/**
	 * Returns null when the resource cannot be read, after printing the stack trace. Callers draw
	 * whatever is returned.
	 */
	private static Image loadImage(String path) {
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return img;
	}

	/**
	 * Pads the text with spaces to a multiple of 10 characters, cuts it into 10-character lines,
	 * and pages them. For example, 73 characters get 7 spaces, making 80 characters and 8 lines.
	 * Because that is more than 6 lines, 5 go on each page, giving 2 pages.
	 */
	private void drawScrollText(Graphics gfx, String text) {
		gfx.setColor(0xffffff);
		String padded = text;
		int charsPerLine = 10;
		// When the length is already a multiple of 10, the remainder is 0 and ten spaces are
		// added, which appends one blank line.
		int remainder = text.toCharArray().length % charsPerLine;
		for (int i = 0; i < charsPerLine - remainder; i++) {
			padded = padded + " ";
		}
		String[] lines = new String[padded.toCharArray().length / charsPerLine];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = padded.substring(10 * i, 10 * (i + 1));
		}
		int centerX = screenWidth >>> 1;
		if (lines.length > 6) {
			linesPerPage = 5;
		} else {
			linesPerPage = 6;
		}
		pageCount = (lines.length - 1) / linesPerPage + 1;
		if (pageIndex >= pageCount || pageIndex < 0) {
			pageIndex = (pageIndex + pageCount) % pageCount;
		}
		int startIndex = pageIndex * linesPerPage;
		int lineHeight = font.getHeight();
		int lineIndex = 0;
		while (lineIndex < linesPerPage && startIndex + lineIndex < lines.length) {
			gfx.drawString(lines[startIndex + lineIndex], centerX, 10 + (lineHeight + 1) * lineIndex, Graphics.TOP | Graphics.HCENTER);
			lineIndex++;
		}
		if (pageIndex != 0) {
			gfx.drawString("<<", font.stringWidth("<<") << 1, 10 + (lineHeight + 1) * lineIndex, Graphics.TOP | Graphics.LEFT);
		}
		if (pageIndex != pageCount - 1) {
			gfx.drawString(">>", screenWidth - (font.stringWidth("<<") << 1), 10 + (lineHeight + 1) * lineIndex, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Draws the yes and no labels on the left and right soft-key positions used by the purchase
	 * screens.
	 */
	private void drawYesNo(Graphics gfx) {
		gfx.setColor(0xffffff);
		gfx.drawString("是", 0, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		gfx.drawString("否", screenWidth, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	static {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Resets the SMS and credit statics when the class is first loaded. The constructor's
		// setup later overwrites them from GameStatus.
		restartPending = false;
		hasCredit = false;
		smsSentCount = 0;
		smsPending = false;
		smsCount = 0;
	}
}
