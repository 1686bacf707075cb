/*
 * Runs the game on one worker thread and draws every screen. `run` first does a one-time setup of
 * strings, atlases, the level picker and saved options. After that, each pass reads input,
 * advances the current screen, calls `repaint` and waits until `paint` clears `paintPending`. A
 * byte `state` picks the screen, and `setState` switches it. `pushState` and `popState` keep a
 * small stack whose top entry selects the menu, the gameplay screen, the level map or a message
 * box. During gameplay, `handleInput` turns the `keyState` bits into track motion, `updateHero`
 * resolves it against level platforms, enemies and pickups, and `updateCamera` places the hero and
 * camera models.
 */
package MiroNex;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

public final class MainCanvas extends GameCanvas implements Runnable
{
	// key bits: 1 jump, 2 down, 4 left, 8 right, 0x10 debug, 0x20 action
	private byte keyState = 0;

	/**
	 * Interface atlas, set during setup; the HUD, loading bar, level picker and banners pick its
	 * frames by index.
	 */
	static SpriteAtlas sheet;

	/**
	 * The worker loop runs while this is true; once `stop` clears it, `run` leaves the loop and
	 * calls `destroyApp`.
	 */
	private boolean running;
	/**
	 * Set by `startGame`. The next pass of `run` does the one-time setup and clears it, and
	 * `keyPressed` ignores keys until then.
	 */
	private boolean loadPending;
	/**
	 * Setup fixes the screen size at 208 by 208 whatever the device reports, so `centerX` and
	 * `centerY` are both 104.
	 */
	public static short screenWidth;
	public static short screenHeight;
	static short baseWidth;
	static short baseHeight;
	static short centerX;
	static short centerY;
	
	/**
	 * Handshake flag: set before each `repaint`, cleared by `paint` with `notifyAll`, so a frame
	 * update never overlaps a paint.
	 */
	private boolean paintPending;
	/**
	 * `paint` returns at once while this is true, except during level loading (state 4).
	 */
	private boolean notReady = true;
	
	// 0 main menu, 1 level map, 2 game, 3 message box, 4 level loading, 5 cover, 7 hero reload, 8 logo
	private static byte state;
	
	/**
	 * Either a loaded background image or a screen-sized image that `paint` renders into when
	 * leaving gameplay or the level map for a message box. That frozen frame is then shown behind
	 * the box.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	
	/**
	 * A gap longer than this between frames is treated as 50 ms, so a stall does not make the hero
	 * jump ahead.
	 */
	public static int secondMs = 1000;
	
	private Graphics3D graphics3D;
	private Level level;
	private HeroModel hero;
	/**
	 * Return value of `hero.update()`. The code compares it with -1 where an animation has run
	 * out, and with 51 to 56 as the window in which a shot counts.
	 */
	private int animStatus;
	
	public static CameraRig camera;
	
	/**
	 * Static and shared between pickup sparkles and the delta's trail; a pickup replaces whatever
	 * effect is running.
	 */
	private static ParticleEffect effect;
	private float[] effectPos = new float[3];

	/**
	 * Distance along `heroPath`; `moveAlongTrack` keeps it in 0 to `heroPath.length` - 0.001.
	 */
	private float trackPos = 0;
	/**
	 * Movement for this frame, set by input and platforms and cleared at the end of `updateHero`.
	 */
	private float trackSpeed = 0;
	private float probeStep = defaultWalkSpeed;
	/**
	 * Wagon speed in units per second, kept between 2/3 and 2 times `walkSpeed` in `handleInput`.
	 */
	private float targetSpeed = defaultWalkSpeed;
	/**
	 * Height of the hero's feet; the body spans `heroY` to `heroY` + `heroHeight` in every overlap
	 * test.
	 */
	private float heroY = 0;
	/**
	 * Respawn point, overwritten by every level event the hero reaches.
	 */
	private float checkpointY = 0.2f;
	private float checkpointTrackPos = 0;
	private float startHeight = 0.1f;
	private TrackPath heroPath;
	/**
	 * Slots addressed by the high byte of a pickup or lock mask; each slot holds OR-ed bits from
	 * its low byte.
	 */
	private short[] collected = new short[20]; 

	/**
	 * `System.gc` is forced when more than 10 s have passed since this time.
	 */
	private int gcTimer;
	
	private int turnStartTime;
	/**
	 * -1 while no tilt tween runs; otherwise the start time of the tween in `updateTilt`.
	 */
	private int tweenStart = -1;
	private float tweenFrom;
	/**
	 * True for the 500 ms in which `updateCamera` swings the hero and camera after a change of
	 * facing.
	 */
	private boolean turning = false;
	
	private int hideTimeout = 0;
	/**
	 * Non-zero while the hero is invulnerable and blinking; damage and enemy contact are skipped
	 * until `hideTimeout` ms have passed.
	 */
	private int invulnStart = 0;
	private int blinkToggleTime = 0;
	private boolean heroVisible = true;
	
	/**
	 * Distance fallen in the last frame, used as extra tolerance in `canLandOn`.
	 */
	private float verticalSpeed = 0;
	/**
	 * The delta's vertical move in the last frame, used as margin in `isBelowPlatform` while
	 * rising.
	 */
	private float frameDy = 0;
	
	/**
	 * Float so the HUD loop `i` < `lives` works directly; damage and pickups change it by whole
	 * units.
	 */
	private float lives = 3;
	private int score;
	private int bonus;
	
	/**
	 * Defaults meaning no ceiling and a floor far below any level, used when no platform is found.
	 */
	private float ceiling = Float.MAX_VALUE;
	private float floor = -100f;

	/**
	 * The platform the hero stands on, as found by `moveAlongTrack`; null over a gap.
	 */
	private Platform platform;
	
	private boolean shotInFlight;
	/**
	 * `shotPos[0]` is the shot's start at the hero's mid-height and `shotPos[1]` a point
	 * `shotRange` ahead; only `shotPos[0]`'s height is read in `checkShots`.
	 */
	private float[][] shotPos = new float[2][];
	
	private byte shotPower = 1;
	private float shotRange = 0.27f;

	public static Scene3D scene;
	
	/**
	 * Base for `elapsedMs`, so game times are milliseconds since the class was loaded.
	 */
	private static final long startTime = System.currentTimeMillis();
	private static int lastFrameTime = 0;
	private static int now = 0;
	/**
	 * About 0.424. The delta's vertical speed is capped at half of it, so about ±0.212 per second.
	 */
	private final float maxAirSpeed = (float) Math.sqrt(0.18f);

	private float walkSpeed = defaultWalkSpeed;
	/**
	 * Tolerance for snapping to floors and landing; it is the frame's track speed, doubled for the
	 * wagon.
	 */
	private static float absSpeed = 0.07f;
	private float jumpSpeed = 0;
	private float fallSpeed = 0;
	private int jumpStartTime;
	private float jumpStartY;
	private float jumpGravity;
	private float jumpDuration;


	/**
	 * Per-hero-type animation tables filled in state 4. Each name is paired with a frame range and
	 * a speed; `animFrameCount` and `heroPartCount` are passed to `HeroModel.load`.
	 */
	private String[] animNames;
	private int[][] animRanges;
	private float[] animSpeeds;
	private int animFrameCount;
	private int heroPartCount;
	
	// 0 wagon, 1 delta, 2 walking hero
	private byte heroType = 0;
	/**
	 * Static and set per hero type when a level loads. `defaultWalkSpeed` is read by the field
	 * initializers of `probeStep`, `targetSpeed` and `walkSpeed`, so those start at the value
	 * current when the canvas was built.
	 */
	public static float heroHeight;
	public static float defaultWalkSpeed;
	/**
	 * 0 standing, 3 rising in a jump, 4 falling; the vertical physics in `updateHero` branches on
	 * these values.
	 */
	private byte jumpPhase = 0;
	// 3 facing forward along the path, 4 facing back
	private byte facing = 3;
	private boolean onGround = true;
	/**
	 * Set when a fatal hit starts the killed animation; input is ignored and further damage
	 * refused until `resetPosition` clears it.
	 */
	private boolean dying = false;

	/**
	 * Level loading spreads over passes. From idle the level is loaded and the step becomes start;
	 * start loads the hero and moves to ready. From ready the step counts up to 10, so nine more
	 * passes run before gameplay begins.
	 */
	private byte loadStep = 0;
	private static byte loadStepIdle = 0;
	private static byte loadStepStart = 1;
	private static byte loadStepReady = 2;

	public static int levelIndex = 0;	
	/**
	 * Static, so a new canvas reuses the loaded hero model when the next level needs the same hero
	 * type.
	 */
	private static byte loadedHeroType;
	/**
	 * Set by a level event of type 4. In gameplay it stores the level score and opens message 17;
	 * the message-box pass then advances `levelIndex` and clears it.
	 */
	private boolean advanceLevel;
	

	private int bgColor = 0;	
	
	// LOAD
	public int progress = 0;
	private String loadingText = "";
	private int loadingDots;
	public static int progressMax = 5;
	
	// STATE
	private int[] stateStack;
	private int stackTop;
	
	// OPTIONS
	private boolean soundEnabled;
	public boolean vibrationEnabled;
	/**
	 * Highest level reached; `loadOptions` replaces this start value with the stored one or 0.
	 */
	public int unlockedLevels = 9;
	public boolean firstRun = true;

	private int[] scores; 
	public int totalScore;
	public String[] highScoreNames;
	public int[] highScores;
	
	// HINTS
	private boolean overlayPending;
	
	private boolean firstLevelHint;
	private boolean enemyHintDue;
	private boolean strongEnemyHintDue;
	private boolean springHintDue;
	private boolean itemFoundHintDue;
	private boolean keyHintDue;
	private boolean jumpHintDue;
	private boolean spikeHintDue; 
	private boolean shootHintDue;
	private boolean keyItemHintDue;
	
	private boolean debugToggle = false;
	/**
	 * The state before the last `setState`. `paint` uses a previous value of 2 or 1 to render into
	 * `buffer` once before showing a message box over it.
	 */
	private byte prevState;
	private int logoStartTime;
	private boolean hidden = false;
	private Light light;
	private Background background;
	/**
	 * 0 no banners moving, 2 sliding up into view, 1 shown, 3 sliding down out of view.
	 */
	public byte transitionPhase = 0;
	private int transitionStart = -1;
	/**
	 * Per banner, x and current y; the y moves during a transition.
	 */
	private short[][] bannerPos;
	private Image[] bannerImages;
	private int bannerHeight;
	private boolean bannerWithEnds;
	public int[] bannerIds = new int[2];
	
	/**
	 * `super(false)` keeps key events flowing to `keyPressed` and `keyReleased`, which the whole
	 * input path depends on.
	 */
	public MainCanvas()
	{
		super(false);
		setFullScreenMode(true);
	}

	/**
	 * Setup runs on the first pass only. Each later pass handles input, updates the active state's
	 * block, paints unless hidden, and sleeps out the rest of 20 ms.
	 */
	public final void run()
	{
		while (running)
		{
			if (loadPending)
			{
				// A blank screen-sized buffer is made first so setup has an image to work with
				// before any screen is loaded.
				screenWidth = 208;
				screenHeight = 208;
				loadImage(null, false);
				baseWidth = screenWidth; 
				baseHeight = screenHeight;
				centerX = (short) (screenWidth >> 1);
				centerY = (short) (screenHeight >> 1);
				TextRenderer.loadStrings(MiroNexMidlet.getInstance(), "/en.str");
				TextRenderer.createGroup("gfx_interface.obj");
				TextRenderer.createGroup("gfx_shrift.obj");
				TextRenderer.addImage("gfx_interface.obj", "interface.png", TextRenderer.loadResource("/interface.png"));
				TextRenderer.addImage("gfx_shrift.obj", "shrift.png", TextRenderer.loadResource("/shrift.png"));
				sheet = TextRenderer.getAtlas("gfx_interface.obj", "interface.png");
				TextRenderer.fontAtlas = TextRenderer.getAtlas("gfx_shrift.obj", "shrift.png");
				TextRenderer.init();
				
				LoadScreen.init(this, unlockedLevels);
				
				LevelSelect.canvas = this;
				// String ids for the level picker entries; the loop starts the selection on the
				// entry whose id is 2.
				LevelSelect.items = new int[] {2, 5, 3, 4, 6, 7};
				LevelSelect.atlas = sheet;
				LevelSelect.selected = 0;
				for (byte i = 0; i < LevelSelect.items.length; i++)
				{
					if (LevelSelect.items[i] == 2)
					{
						LevelSelect.selected = i;
						break;
					}
				}
				loadOptions();
				
				notReady = false;
				loadPending = false;
				
				// Setup ends on the logo screen; `continue` skips painting for this pass.
				setState(8);
				gcTimer = elapsedMs();
				continue;
			}
			// Losing the screen during gameplay opens message 11 and drops held keys, so no
			// direction stays pressed when play resumes.
			if (!isShown())
			{
				if (state == 2)
				{
					pushState(11);
					keyState = 0;
					hidden = true;
				}
			}
			else
			{
				hidden = false;
			}
			now = elapsedMs();
			// Example: after a 3000 ms stall, `lastFrameTime` becomes `now` - 50, so this pass
			// moves as if 50 ms had passed.
			if (now - lastFrameTime > secondMs)
				lastFrameTime = now - 50;
            
			// game loop
			handleInput();

			// logo is followed by the cover screen
			if (state == 8 && now - logoStartTime > 2000)
			{
				setState(5);
			}

			
			// Message box screen. `keyState` is cleared every pass so keys used in the box do not
			// act once gameplay resumes.
			if (state == 3)
			{
				if (advanceLevel)
				{
					// The level counter moves on once; `unlockedLevels` only grows, and it is
					// saved before the level is released.
					levelIndex++;
					if (unlockedLevels < levelIndex) 
						unlockedLevels = levelIndex;
					
					saveOptions();
					releaseLevel();
					advanceLevel = false;
				}
				updateTransition();
				MessageBox.update();
				keyState = 0;
			}
			
			if (state == 0)
			{
				updateTransition();
				LevelSelect.update();
			}
			
			// level map screen
			if (state == 1)
			{
				updateTransition();

				// The map is rebuilt when the number of unlocked levels it shows is out of date;
				// otherwise it just animates.
				if (LoadScreen.shownLevels != unlockedLevels)
				{
					LoadScreen.init(this, unlockedLevels);
				}
				else
					LoadScreen.update();
				
				if (firstRun && unlockedLevels == 0)
				{
					firstRun = false;
					pushState(41);
				}
			}

			// Restart after losing all lives. Dropping `buffer` makes the next gameplay pass
			// create a fresh one and show message 31 again.
			if (state == 7)
			{
				bufferGraphics = null;
				buffer = null;
				resetPosition();
				level.restart(this);
				setState(2);
				
				System.gc();
			}
			
			if (state == 4)
			{
				if (loadStep == loadStepIdle)
				{
					bufferGraphics = null;
					buffer = null;
					jumpPhase = 0;
					// The first-level hints are armed only on level 0 when nothing beyond it is
					// unlocked.
					firstLevelHint = levelIndex == 0 && unlockedLevels == levelIndex;
					if (firstLevelHint)
					{
						// A hint is due while its flag is true; the flag is cleared once its
						// message is pushed. The first five are armed only in this case, the rest
						// on every level.
						enemyHintDue = true;
						strongEnemyHintDue = true;
						itemFoundHintDue = true;
						springHintDue = true;
						keyHintDue = true;
					}
					shootHintDue = true;
					jumpHintDue = true;
					keyItemHintDue = true;
					spikeHintDue = true;
					
					scene = null;
					
					camera = new CameraRig();
					// File names come from the level number, e.g. level 3 reads "/3.s3p" for paths
					// and "/3.s3g" for the scene.
					String trackName = "/" + String.valueOf(levelIndex) + ".s3p";
					String sceneName = "/" + String.valueOf(levelIndex) + ".s3g";

					// Level 2 uses the wagon, level 6 the delta and every other level the walking
					// hero.
					if (levelIndex == 2)
						heroType = 0;
					else
						if (levelIndex == 6)
							heroType = 1;
						else
							heroType = 2;
					if (heroType == 2)
					{
						animNames = new String[] {"stay", "stayTired", "move", "jump", "fall", "dmg", "shoot", "killed" };
						// Frame ranges per name. The walking hero's "shoot" spans frames 41 to 58,
						// which contains the 51 to 56 window tested in `checkShots`.
						animRanges = new int[][] { {0, 4}, {5, 12}, {13, 28}, {30, 32}, {33, 36}, {37, 40}, {41, 58}, {59, 65} };
						animSpeeds = new float[] {0.1f, 0.15f, 0.6f, 0.5f, 0.5f, 0.15f, 1f, 0.18f };
						animFrameCount = 65;
						heroPartCount = 13;
						heroHeight = 0.18f;
						defaultWalkSpeed = 0.3f;
						
					}
					else 
						if (heroType == 1)
						{
							animNames = new String[] {"moveHoriz", "jump", "fall", "moveUp", "killed" };
							animRanges = new int[][] { {0, 24}, {25, 30}, {43, 48}, {31, 42}, {58, 77} };
							animSpeeds = new float[] {1f, 1f, 1f, 1f, 0.5f };
							animFrameCount = 78;
							heroPartCount = 14;
							heroHeight = 0.09f;
							defaultWalkSpeed = 0.3f;
						}
						else
							if (heroType == 0)
							{
								animNames = new String[] {"move", "jump", "fall", "dmg", "killed" };
								animRanges = new int[][] { {0, 29}, {0, 29}, {0, 2}, {0, 29}, {0, 29} };
								animSpeeds = new float[] {1f, 3f, 2f, 1f, 1f, 1f };
								animFrameCount = 30;
								heroPartCount = 14;
								heroHeight = 0.09f;
								defaultWalkSpeed = 0.2f;
							}
					

					if (levelIndex != 0 && levelIndex != 9)
						bgColor = 0;
					else
						bgColor = 0x848C24;
					
					// resetPosition copies the start height into heroY.
					switch (levelIndex)
					{
					case 0:
					case 1:
					case 6:
					case 7:
					case 9:
						startHeight = 0.01f;
						break;
					case 2:
						startHeight = -0.01f;
						break;
					case 3:
						startHeight = -1.65f;
						break;
					case 4:
						startHeight = -0.117f;
						break;
					case 5:
						startHeight = -0.24f;
						break;
					case 8:
						startHeight = 1.9f;
						break;
					default:
						startHeight = 0f;
						break;
					}
					
					// The old level is dropped and collected before the new one is built.
					level = null;
					progress = 0;
					System.gc();


					ScriptLoader scriptLoader = new ScriptLoader();
					// The track file must define paths named "camera" and "hero"; a missing one
					// raises an error screen.
					Hashtable paths = scriptLoader.load(trackName);
					
					camera.path = (TrackPath) paths.get("camera");
					if (camera.path == null)
						MiroNexMidlet.getInstance().showError("camera path is null");
					
					heroPath = (TrackPath) paths.get("hero");
					if (heroPath == null)
						MiroNexMidlet.getInstance().showError("hero path is null");
					level = new Level(this);
					level.load(sceneName, camera.path, heroPath);
					loadStep = loadStepStart;
				}
				else
					if (loadStep == loadStepStart)
					{
						loadHero();
						loadStep = loadStepReady;
					}
					else
						if (loadStep >= loadStepReady)
						{
							// Counts steps 2 to 10 over the following passes, then switches to
							// gameplay and resets the step for the next load.
							if (loadStep < 10)
								loadStep++;
							else
							{
								setState(2);
								loadStep = loadStepIdle;
							}
						}
				System.gc();
			}
			
			if (state == 2)
			{
				// The level total is stored before the message; the message-box pass then moves
				// `levelIndex` on.
				if (advanceLevel)
				{
					scores[levelIndex] = score + bonus;
					pushState(17);
				}
				else
				{
					// With no buffer, a blank screen-sized one is made; `loadImage` returns false
					// here because no file is given, and that result is ignored.
					if (buffer == null)
					{
						loadImage(null, true);
						overlayPending = true;
					}
					else
						if (overlayPending)
						{
							 overlayPending = false;
							 pushState(31);
						}
					// Level objects move first, so `updateHero` tests against this frame's
					// positions.
					level.update(trackPos);
					updateHero();
					
					if (firstLevelHint)
						checkHintEvents();
				}
			}
			
			if (!hidden)
			{
				// `repaint` only schedules `paint`; waiting on `paintPending` makes this thread
				// block until the frame is drawn.
				paintPending = true;
				repaint();
				synchronized (this)
				{
					try
					{
						while (paintPending)
							wait();
					}
					catch (InterruptedException ie)
					{
					}
					catch (IllegalMonitorStateException monex)
					{
					}
				}
				// `lastFrameTime` only advances after a painted frame, so while hidden the gap
				// grows until the `secondMs` clamp applies.
				lastFrameTime = now;
				if (now - gcTimer > 10000)
				{
					gcTimer = elapsedMs();
					System.gc();
				}
			}
			// A pass lasts at least 20 ms, so the moves that scale with now - lastFrameTime never
			// get a zero step, and the loop does not spin while the screen is hidden.
			try
			{
				Thread.sleep(Math.max(1, 20 - (elapsedMs() - now)));
			}
			catch (InterruptedException ie)
			{
			}
		}
		if (!running)
		{
			try
			{
				// Reached after `stop` clears `running`.
				MiroNexMidlet.getInstance().destroyApp(false);
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	
	}

	/**
	 * Starts the worker thread; setup happens on its first pass, and `paint` shows nothing until
	 * then.
	 */
	public final void startGame()
	{
		running = true;
		loadPending = true;
		notReady = true;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Drops level objects and the static scene and effect, and lets `Level` free its resources.
	 */
	private void releaseLevel()
	{
		platform = null;
		effect = null;
		scene = null;
		if (level != null)
			level.release();
		level = null;
	}
	
	/**
	 * The model, light and background are rebuilt only when there is no hero yet or the hero type
	 * changed. The position is reset in every case, and any failure shows an error screen.
	 */
	private void loadHero()
	{
		try
		{
			String modelPath;
			if (hero == null || loadedHeroType != heroType)
			{
				modelPath = "hero";
				if (heroType == 1)
				{
					modelPath = "heroDelta";
				}
				else
					if (heroType == 0)
					{
						modelPath = "heroVagon";
					}
				loadedHeroType = heroType;
				graphics3D = Graphics3D.getInstance();
				background = new Background();
				background.setColor(bgColor);
				light = new Light();
				light.setMode(Light.DIRECTIONAL);
				light.setIntensity(2f);
				graphics3D.resetLights();
				graphics3D.addLight(light, new Transform());
				// Model file by hero type: "/hero.m3g", "/heroDelta.m3g" or "/heroVagon.m3g".
				hero = HeroModel.load("/" + modelPath + ".m3g", heroPartCount, animNames, animRanges, animSpeeds, animFrameCount, 0);
			}
			resetPosition();
			if (heroType == 1)
				if (effect == null || !effect.alive)
				{
					effect = new ParticleEffect((byte) 0, 10, 6000000, 1000, 0.01f, (short) 160, (short) 40, 1, true, true);
					effect.start();
				}
		}
		catch (Exception ex)
		{
			MiroNexMidlet.getInstance().showError("load hero error");
		}
	}

	/**
	 * Full restart state: score, bonus, items and lives are reset. Ground heroes then run
	 * `moveAlongTrack` at 0 to find their first floor and platform, while the delta only checks
	 * for contact.
	 */
	private void resetPosition()
	{
		keyState = 0;
		score = 0;
		bonus = 0;
		dying = false;
		heroY = startHeight;
		trackPos = 0;
		checkpointY = heroY;
		checkpointTrackPos = trackPos;
		collected = new short[20];
		lives = 3;
		walkSpeed = defaultWalkSpeed;
		targetSpeed = walkSpeed;
		facing = 3;
		
		if (heroType == 2 || heroType == 0)
		{
			moveAlongTrack(trackPos);
		}
		else
			checkHazards();
	}
	

	/**
	 * Unlike `resetPosition`, score, items and lives are kept; the hero returns to the last event
	 * position with 3 s of invulnerability.
	 */
	private void respawnAtCheckpoint()
	{
	    keyState = 0;
		heroY = checkpointY;
		trackPos = checkpointTrackPos;
		walkSpeed = defaultWalkSpeed;
		targetSpeed = walkSpeed;
		if (heroType == 2 || heroType == 0)
	    {
	    	moveAlongTrack(trackPos);
		}
		else
			checkHazards();
		startBlink(3000);
	}

	
	/**
	 * Draws the screen chosen by `state` and finally clears `paintPending` to release the waiting
	 * worker thread.
	 */
	public final void paint(Graphics g)
	{
		if (notReady && state != 4)
			return;
		
		// When gameplay has just given way to a message box (`prevState` 2), the scene and HUD are
		// rendered into `buffer`. That image is copied to the screen and `prevState` set to
		// `state`, so later message-box paints reuse it as a frozen backdrop.
		if (state == 2 || (prevState == 2 && state == 3))
		{
			Graphics bg;
			
			if (prevState == 2)
				bg = bufferGraphics;
			else 
				bg = g;
			graphics3D.bindTarget(bg, true, 0);

			graphics3D.clear(background);
			if (scene != null)
			{
				// The skybox is moved to the camera each frame so it stays around the viewer.
				scene.skybox.setPosition(camera.node.getPosition());
				
				scene.render(graphics3D);
			}
			level.render(graphics3D, trackPos);
			if (heroVisible)
				hero.render(graphics3D);
			
			if (effect != null && effect.alive)
			{
				// The delta's trail is drawn at the hero's mid-height; other effects use
				// `effectPos`, fixed when the pickup was taken.
				if (heroType == 1)
					effect.render(graphics3D, camera, new float[] {hero.node.getPosition()[0], heroY + heroHeight / 2f, hero.node.getPosition()[2]} );
				else
					effect.render(graphics3D, camera, effectPos);
			}
			else
				if (heroType == 1)
				{
					effect = new ParticleEffect((byte) 0, 10, 6000000, 1000, 0.01f, (short) 160, (short) 40, 1, true, true);
					effect.start();
				}
			
			graphics3D.releaseTarget();
			bg.setColor(0xff);
			TextRenderer.drawSprite(bg, sheet, 16, 4, screenHeight - sheet.frames[16].height - 4);
			TextRenderer.drawSprite(bg, sheet, 14, 4, 4);
			// One sprite per life, capped at three; with `lives` 2.5 the loop draws three because
			// `i` = 2 < 2.5.
			for (int i = 0; i < lives && i < 3; i++)
				TextRenderer.drawSprite(bg, sheet, 15, 4 + sheet.frames[14].width + i * (sheet.frames[15].width + 4), 8);
			int offsetY = 0;
			// Right-hand HUD icons follow the `collected` slots 2 and 4; the second icon moves
			// down when slot 2 shows one.
			if (collected[2] != 0)
			{
				TextRenderer.drawSprite(bg, sheet, 27, screenWidth - 4 - sheet.frames[27].width, 4);
				offsetY = 4 + sheet.frames[27].height;
			}
			if (collected[4] != 0 && collected[4] != 2)
			{
				TextRenderer.drawSprite(bg, sheet, 26, screenWidth - 4 - sheet.frames[26].width, offsetY + 4);
			}
			if (collected[4] == 2 || collected[4] == 3)
				TextRenderer.drawSprite(bg, sheet, 39, screenWidth - 8 - sheet.frames[26].width - sheet.frames[39].width, 4);

			if (prevState == 2)
			{
				g.drawImage(buffer, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				prevState = state;
			}
		}
		else
			if (state == 5)
			{
				g.drawImage(buffer, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				String[] strs = new String[] {TextRenderer.getString(38)};
				int stringWidth = TextRenderer.stringWidth(strs[0], 2);
				// Text 38 is wrapped only when one line is wider than the screen. The lines are
				// stacked upward from the bottom, two font heights apart.
				if (stringWidth > screenWidth)
					strs = TextRenderer.wrapText(strs[0], (byte) 2, screenWidth - 10);
					
				for (int i = 0; i < strs.length; i++)
				{
					TextRenderer.drawString(g, screenWidth - TextRenderer.stringWidth(strs[i], 2) >> 1, screenHeight - (strs.length - i) * (TextRenderer.fontHeights[2] << 1), strs[i], 2);
				}
			}
			else
			if (state == 8)
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(buffer, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
				if (state == 0)
				{
					g.drawImage(buffer, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					
					// For 100 ms after a selection change only the plain frame 13 is shown; then
					// the full frame with the current item and its neighbours appears.
					if (LevelSelect.changeTime + 100 < elapsedMs())
					{
						int w = LevelSelect.atlas.frames[12].width;
						int h = LevelSelect.atlas.frames[12].height;
						int startX = centerX - (w >> 1);
						int startY = centerY - (h >> 1);
						TextRenderer.drawSprite(g, LevelSelect.atlas, 12, startX, startY);
						TextRenderer.drawSprite(g, LevelSelect.atlas, 8, startX - LevelSelect.atlas.frames[8].width, startY + (h - LevelSelect.atlas.frames[8].height >> 1));
						TextRenderer.drawSprite(g, LevelSelect.atlas, 9, startX + w, startY + (h - LevelSelect.atlas.frames[8].height >> 1));
						String str = TextRenderer.getString(LevelSelect.items[LevelSelect.selected]);
						int textWidth = TextRenderer.stringWidth(str, 0);
						TextRenderer.drawString(g, screenWidth - textWidth >> 1, screenHeight - TextRenderer.fontHeights[0] >> 1, str, 0);
						// Neighbours wrap around: with `selected` 0 the upper line shows the last
						// item and the lower line the item at index 1.
						if (LevelSelect.selected - 1 < 0)
							str = TextRenderer.getString(LevelSelect.items[LevelSelect.items.length - 1]);
						else
							str = TextRenderer.getString(LevelSelect.items[LevelSelect.selected - 1]);
						textWidth = TextRenderer.stringWidth(str, 1);
						TextRenderer.drawString(g, screenWidth - textWidth >> 1, startY + 9 - TextRenderer.fontHeights[1] / 2, str, 1);
						if (LevelSelect.selected + 1 >= LevelSelect.items.length)
							str = TextRenderer.getString(LevelSelect.items[0]);
						else
							str = TextRenderer.getString(LevelSelect.items[LevelSelect.selected + 1]);
						textWidth = TextRenderer.stringWidth(str, 1);
						TextRenderer.drawString(g, screenWidth - textWidth >> 1, startY + h - 9 - TextRenderer.fontHeights[1] / 2, str, 1);
					}
					else
					{
						int w = LevelSelect.atlas.frames[13].width;
						int h = LevelSelect.atlas.frames[13].height;
						int startX = centerX - (w >> 1);
						int startY = centerY - (h >> 1);
						TextRenderer.drawSprite(g, LevelSelect.atlas, 13, startX, startY);
						TextRenderer.drawSprite(g, LevelSelect.atlas, 10, startX - LevelSelect.atlas.frames[10].width, startY + (h - LevelSelect.atlas.frames[10].height >> 1));
						TextRenderer.drawSprite(g, LevelSelect.atlas, 11, startX + w, startY + (h - LevelSelect.atlas.frames[11].height >> 1));
					}
					
					drawBanners(g);
				}
				else
					if (state == 1 || (prevState == 1 && state == 3))
					{
						// Same capture as gameplay: on the first message-box paint after the level
						// map, the map is drawn into `buffer` and reused.
						Graphics lsg;
						
						if (prevState == 1)
							lsg = bufferGraphics;
						else 
							lsg = g;
						
						lsg.drawImage(buffer, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
						LoadScreen.paint(lsg);
						
						drawBanners(lsg);
						
						if (prevState == 1)
						{
							g.drawImage(buffer, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
							prevState = state;
						}
					}
					else if (state == 4 || state == 7)
					{
						g.setColor(0xE3E1B8);
						g.fillRect(0, 0, screenWidth, screenHeight);
						// Bar is 70% of the screen: at 208 wide it is 145 px, starting at x 31.
						int barWidth = 7 * screenWidth / 10;
						int x = screenWidth - barWidth >> 1;
						int y = screenHeight >> 1;
						int startWidth = sheet.frames[30].width;
						int endWidth = sheet.frames[32].width;
						int tileWidth = sheet.frames[31].width;
						int fillTileWidth = sheet.frames[33].width;
						int innerWidth = barWidth - startWidth - endWidth;
						int tileCount = innerWidth / tileWidth + 1;
						int textWidth = TextRenderer.stringWidth(TextRenderer.getString(17), 2);
						
						TextRenderer.drawString(g, screenWidth - textWidth >> 1, y - 2 * TextRenderer.fontHeights[2], loadingText, 2);

						TextRenderer.drawSprite(g, sheet, 30, x, y);
						TextRenderer.drawSprite(g, sheet, 32, x + barWidth - endWidth, y);
						// Tiles fill left to right; one that would run into the end cap is drawn
						// flush against it instead.
						for (int i = 0; i < tileCount; i++)
						{
							int tileX;
							if ((tileX = x + startWidth + i * tileWidth) + tileWidth > x + barWidth - endWidth)
								TextRenderer.drawSprite(g, sheet, 31, x + barWidth - endWidth - tileWidth, y);
							else
								TextRenderer.drawSprite(g, sheet, 31, tileX, y);
						}
						
						// Fill length with innerWidth 100, progressMax 5 and progress 2 is 2 * 100 /
						// 5 - 1 = 39. Whole tiles go left to right; the last partial one is drawn
						// ending at the fill end, and only once the fill exceeds one tile.
						int fill = progress * innerWidth / progressMax - 1;
						int fillOffset = sheet.frames[31].height - sheet.frames[33].height >> 1;
						for (int i = 0; i * fillTileWidth < fill; i++)
						{
							if (i * fillTileWidth + fillTileWidth > fill)
							{
								if (fill > fillTileWidth)
									TextRenderer.drawSprite(g, sheet, 33, x + startWidth + fill - fillTileWidth, y + fillOffset);
							}
							else
								TextRenderer.drawSprite(g, sheet, 33, x + startWidth + i * fillTileWidth, y + fillOffset);
						}
					}
					else 
						if (state == 3)
						{
							g.drawImage(buffer, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
							MessageBox.paint(g);
							drawBanners(g);
						}

		g.drawRect(screenWidth, screenHeight, 1, 1);
		// Releases the worker thread waiting in `run` or `showLoading`.
		synchronized (this)
		{
			try
			{
				paintPending = false;
				notifyAll();
			}
			catch (IllegalMonitorStateException monex)
			{
			}
		} 
	}

	/**
	 * Moves the hero one frame. Ground heroes pick an animation, move along the track, then apply
	 * jump or fall physics and floor and ceiling rules; the delta moves at a fixed pace and checks
	 * contact. Enemies, pickups, blinking and shots follow, and the camera is placed last.
	 */
	private void updateHero()
	{
		try
		{
			animStatus = hero.update();
			if (heroType == 2 || heroType == 0)
			{
				// Once the killed animation has run out the hero respawns or the game-over message
				// opens; until then the hero stays put.
				if (hero.getAnimation().equals("killed"))
				{
					if (animStatus == -1)
					{
						handleDeath();
						startBlink(3000);
						hero.setAnimation("stay", HeroModel.INFINITE);
					}
					else
						trackSpeed = 0;
					shotInFlight = false;
				}
				else
					if (trackSpeed == 0 && (!hero.getAnimation().equals("stay") && animStatus == -1 || hero.getAnimation().equals("move")))
					{
						hero.setAnimation("stay", HeroModel.INFINITE);
						shotInFlight = false;
					}
					else
						if (trackSpeed != 0 && (!hero.getAnimation().equals("move") && animStatus == -1 || hero.getAnimation().equals("stay") || hero.getAnimation().equals("stayTired")))
						{
							hero.setAnimation("move", HeroModel.INFINITE);
							shotInFlight = false;
						}
						else
							if (hero.getAnimation().equals("fall") || hero.getAnimation().equals("shoot") || hero.getAnimation().equals("dmg"))
								trackSpeed = 0;
							else
								if (hero.getAnimation().equals("stay") && jumpPhase == 0 && VectorMath.random(0, 160) == 19)
									hero.setAnimation("stayTired", (byte) 0);
				
				absSpeed = Math.abs(trackSpeed);
				if (heroType == 0)
					absSpeed *= 2;
				
				// a kinematic platform carries the hero along
				trackSpeed += platform != null && platform.motion == 2 && heroY == platform.maxY(trackPos) ? platform.speed : 0;
				int frameTime;
				// A frame over 100 ms is split into `frameTime` / 100 + 1 steps. For 250 ms that
				// is three steps of a third each, and any step that collides sends the hero back
				// to the start position.
				if ((frameTime = now - lastFrameTime) > 100 && trackSpeed != 0)
				{
					// long frame: move in small steps and undo the move on collision
					float startPos = trackPos;
					int iterations;
					if ((iterations = frameTime / 100 + 1) == 0)
						iterations = 1;
					float step = trackSpeed / iterations;
					for (int i = 0; i < iterations; i++)
					{
						if (moveAlongTrack(trackPos + step) != 0f)
						{
							moveAlongTrack(startPos);
							break;
						}
					}
					trackSpeed = 0;
				}
				else
				{
					// `moveAlongTrack` returns a push-out distance when the new position overlaps
					// a platform. It is applied again up to three more times until the hero is
					// clear.
					trackSpeed = moveAlongTrack(trackPos + trackSpeed);
					for (int i = 0; trackSpeed != 0 && i < 3; i++)
					{
						trackSpeed = moveAlongTrack(trackPos + trackSpeed);
					}
				}
				if (jumpPhase == 4) // falling
				{
					float acceleration = 0.5f;
					float deltaTime = (now - lastFrameTime) / 1000f;
					// Falling uses s = v·t + a·t²/2 with a = 0.5. From rest with a 20 ms frame,
					// the first drop is 0.0001 and `fallSpeed` becomes 0.01.
					verticalSpeed = fallSpeed * deltaTime + acceleration * deltaTime * deltaTime / 2f;
					fallSpeed += acceleration * deltaTime;
					heroY -= verticalSpeed;
				}
				else
					if (jumpPhase == 3) // jumping
					{
						int jumpTime = now - jumpStartTime;
						// Height comes from the jump start, not added per frame. For `jump(0.18)`
						// after 0.5 s: 0.424·0.5 − 0.5·0.25/2 ≈ 0.15 above the start. Past
						// `jumpDuration` the hero is set to the apex and starts falling.
						heroY = jumpStartY + jumpSpeed * jumpTime / 1000f + jumpGravity * jumpTime * jumpTime / 2000000f;
						if (now - jumpStartTime > jumpDuration * 1000f)
						{
							heroY = jumpStartY + jumpSpeed * jumpDuration + jumpGravity * jumpDuration * jumpDuration / 2f;
							jumpPhase = 4;
						}
					}
				 
				// Dropping below -2 counts as falling out of the level: a life is lost unless the
				// hero is invulnerable, in which case it just returns to the checkpoint.
				if (heroY < -2)
				{
					land();
					if (invulnStart == 0)
					{
						lives--;
						handleDeath();
					}
					else
						respawnAtCheckpoint();
				} 
				else
				{
					if (platform != null && platform.kind == 0 && !platform.activated && jumpPhase == 0 && heroY == platform.maxY(trackPos))
						onPlatformTouched(platform);
					
					// Small gaps are snapped. A hero up to `absSpeed` below the floor is lifted
					// onto it, and on a vertically moving platform it is also pulled down when up
					// to `absSpeed` above.
					if (jumpPhase != 4 && floor - heroY > 0 && floor - heroY <= absSpeed 
							|| platform != null && platform.verticalMotion != 0 
							   && floor - heroY < 0 && heroY - floor <= absSpeed)
						heroY = floor;
					else if (jumpPhase == 3 && heroY + heroHeight > ceiling)
					{
						startFalling();
						heroY = ceiling - heroHeight;
					}
					else if (jumpPhase == 4 && 
							(floor - heroY >= absSpeed
							|| floor - heroY >= 0))
					{
						heroY = floor;
						land();
					}
					else
					{
						// On a platform with motion 1 and kind 1, stepping on it sets it falling
						// and marks it activated. When its speed turns negative the hero rides its
						// `fallSpeed` and is launched with its `jumpForce`.
						if (jumpPhase == 0 && platform != null && platform.motion == 1)
						{
							if (platform.kind == 1)
							{
								if (overGap(probeStep) && !platform.activated)
								{
									if (overGap(probeStep))
										startFalling();
								}
								else if (!platform.falling && !platform.activated)
								{
									platform.falling = true;
									platform.activated = true;
									heroY = floor;
								}
								else if (platform.speed < 0)
								{
									platform.falling = false;
									heroY += platform.fallSpeed * (now - lastFrameTime) / 1000f;
									jump(platform.jumpForce);
								}
								else
								{
									heroY = floor;
								}
							}
							else if (!overGap(probeStep))
								heroY = floor;
							else
								startFalling();
						}
						else if (overGap(probeStep))
							startFalling();
					}
				}
			}
			else if (heroType == 1)
			{
				if (hero.getAnimation().equals("killed"))
				{
					if (animStatus != -1)
						return;
					handleDeath();
					hero.setAnimation("moveHoriz", HeroModel.INFINITE);
				}
				// The delta moves on a fixed path pace, clamped to the path like `moveAlongTrack`;
				// platforms only hurt it.
				trackPos += trackSpeed;
				if (trackPos > heroPath.length)
					trackPos = heroPath.length - 0.001f;
				if (trackPos < 0)
					trackPos = 0;
				checkHazards();
			}
			Enemy[] e = null;
			
			// The hero span heroY..heroY+heroHeight overlaps the enemy span when either end lies
			// inside it or the hero covers it. collectPickups and checkHazards use the same test.
			if (invulnStart == 0 && (e = level.getEnemies(trackPos)) != null)
			{
				for (int ie = 0; ie < e.length; ie++)
				{
					float top = e[ie].maxY(trackPos);
					float bottom = e[ie].minY(trackPos);

					if ((heroY <= top && heroY >= bottom) 
							|| (heroY + heroHeight <= top && heroY + heroHeight >= bottom)
							|| (heroY + heroHeight > top && heroY < bottom))
					{
						// Touching a live, active enemy both damages the hero and hits the enemy.
						// A kill adds 100 bonus for type 10 and 300 for types 2 and 3, the same as
						// `checkShots`.
						if (!e[ie].dead && e[ie].active)
						{
							damageHero(e[ie].damageType, e[ie].damage);
							e[ie].hit(shotPower, facing == 3); 
							if (e[ie].dead)
							{
								if (e[ie].type == 10)
									bonus += 100;
								else
									if (e[ie].type == 2 || e[ie].type == 3) 
										bonus += 300;
							}
						}
					}
				}
			}
			collectPickups();
			if (invulnStart != 0)
			{
				// While invulnerable the hero toggles visibility every 100 ms and is shown again
				// when the timeout ends.
				if (now - invulnStart < hideTimeout)
				{
					if (now - blinkToggleTime > 100)
					{
						heroVisible = !heroVisible;
						blinkToggleTime = now;
					}
				}
				else
				{
					heroVisible = true;
					invulnStart = 0;
				}
			}
			
			if (shotInFlight)
				checkShots();
			updateCamera(trackPos, heroY);
			trackSpeed = 0;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Hints for the first level. An enemy hint fires when the enemy is less than 0.3 ahead,
	 * including enemies already passed, and the platform hint fires at the first kind 1 platform
	 * here.
	 */
	private void checkHintEvents()
	{
		Enemy[] e = level.getAllEnemies();
		for (int i = 0; e != null && i < e.length; i++)
		{
			if (e[i].type == 10 && enemyHintDue) 
			{
				if (e[i].position - trackPos < 0.3f)
				{
					pushState(33);
					enemyHintDue = false;
				}
			}
			else
			{
				if (e[i].type == 2 && strongEnemyHintDue && e[i].position - trackPos < 0.3f)
				{
					pushState(32);
					strongEnemyHintDue = false;
				}
			}
		}
		Platform[] pl = level.getPlatforms(trackPos);
		for (int i = 0; pl != null && i < pl.length; i++)
		{
			if (pl[i].kind == 1)
			{
				if (springHintDue)
				{
					pushState(34);
					springHintDue = false;
				}						
			}			
		}
	}
	
	/**
	 * A shot hits enemies whose height span contains the shot height and whose distance in the
	 * facing direction is 0 to shotRange. It counts only while animStatus is 51 to 56, and each
	 * hit ends the shot.
	 */
	private void checkShots()
	{
		if (!shotInFlight)
			return;
		
		Enemy[] e = level.getAllEnemies();
		for (int i = 0; i < e.length && shotInFlight; i++)
		{
			// Only the shot's height is compared with the enemy span; distance along the track is
			// tested next.
			if (!(shotPos[0][1] > e[i].maxY(e[i].position)) && !(shotPos[0][1] < e[i].minY(e[i].position)))
			{
				if ((facing == 3) && e[i].position >= trackPos && e[i].position - trackPos <= shotRange
						|| (facing == 4) && e[i].position <= trackPos && trackPos - e[i].position <= shotRange)
					if (animStatus >= 51 && animStatus < 57)
					{
						e[i].hit(shotPower, facing == 3);
                        if (e[i].dead)
                        {
							if (e[i].type == 10)
								bonus += 100;
							else
								if (e[i].type == 2 || e[i].type == 3)
									bonus += 300;
                        }
						shotInFlight = false;
					}
			}
		}
	}


	/**
	 * Takes every pickup whose height span overlaps the hero's here. Kind 0 adds item bits, kind 1
	 * a life, and kinds 2 and 3 add 100 or 300 score with a sparkle effect.
	 */
	private void collectPickups()
	{
		ArtefactParser[] parsers = null;
		
		if ((parsers = level.getPickups(trackPos)) == null)
			return;
		
		for (int i = 0; i < parsers.length; i++)
		{
			float top = parsers[i].maxY(trackPos);
			float bottom = parsers[i].minY(trackPos);
			
			if ((heroY <= top && heroY >= bottom) 
					|| (heroY + heroHeight <= top && heroY + heroHeight >= bottom)
					|| (heroY + heroHeight > top && heroY < bottom))
			{
				switch (parsers[i].kind)
				{
				case 0: 
					// high byte selects the slot, low byte holds the collected bits
					collected[parsers[i].mask >> 8] |= (parsers[i].mask & 0xff);
					if (parsers[i].kind == 0)
					{
						if (itemFoundHintDue && collected[4] != 0 && collected[4] != 2)
						{
							pushState(35);
							itemFoundHintDue = false;
						}
						else
							if (keyHintDue && collected[4] != 1 && collected[4] != 3)
							{
								pushState(40);
								keyHintDue = false;
							}
					}
					level.removePickup(parsers[i]);
					break;
				case 1:
					lives++; 
					// At full lives the pickup is left in the level: 3 becomes 4, is cut back to 3
					// and nothing is removed.
					if (lives > 3)
						lives = 3;
					else
						level.removePickup(parsers[i]);
					break;
				case 2:
						level.removePickup(parsers[i]);
						effect = new ParticleEffect((byte) 2, 1, 3, 600,  0.4f, (short) 80, (short) 100, 1, false, false);
						effectPos = new float[] {hero.node.getPosition()[0], heroY + heroHeight / 2f, hero.node.getPosition()[2]};
						effect.start();
						score += 100; 
					break;
				case 3: 
					level.removePickup(parsers[i]);
					effect = new ParticleEffect((byte) 3, 1, 3, 600,  0.3f, (short) 80, (short) 100, 1, false, false);
					effectPos = new float[] {hero.node.getPosition()[0], heroY + heroHeight / 2f, hero.node.getPosition()[2]};
					effect.start();
					score += 300; 
					break;
				default: break;
				}
			}
		}
	}
	
	/**
	 * Delta contact test: level events are read first, then any platform overlapping the hero's
	 * height costs one life with damage type 2.
	 */
	private void checkHazards()
	{
		Platform[] platforms = null;
		
		if ((platforms = level.getPlatforms(trackPos)) == null)
			return;

		checkLevelEvent();
		for (int i = 0; i < platforms.length; i++)
		{
			float top = platforms[i].maxY(trackPos);
			float bottom = platforms[i].minY(trackPos);

			if ((heroY <= top && heroY >= bottom) 
					|| (heroY + heroHeight <= top && heroY + heroHeight >= bottom)
					|| (heroY + heroHeight > top && heroY < bottom))
			{
				damageHero((byte) 2, 1);
				return;
			}
		}
	}
	
	/**
	 * Every event reached becomes the new checkpoint, at its height and first position; type 4
	 * also ends the level.
	 */
	private void checkLevelEvent()
	{
		TriggerEvent event;
		if ((event = level.getEvent(trackPos, heroY)) != null)
		{
			if (event.type == 4)
			{
				advanceLevel = true;
			}
			checkpointY = event.y;
			checkpointTrackPos = event.position[0];
		}
	}

	/**
	 * Lives are already reduced by the caller. Message 16 opens at zero or fewer, otherwise the
	 * hero returns to the checkpoint.
	 */
	private void handleDeath()
	{
		if (lives <= 0)
		{
			pushState(16);
		} 
		else
			respawnAtCheckpoint();
	}

	/**
	 * Moves to `pos` and resolves platforms there. It returns 0 when the spot is free and updates
	 * `floor`, `ceiling` and `platform`. Otherwise it returns a push-out distance and leaves them
	 * unchanged. The gap test treats `ps[i]` as lying above `ps[i + 1]`.
	 */
	private float moveAlongTrack(float pos)
	{
		trackPos = pos;
		// keep the position inside the hero path
		if (trackPos > heroPath.length)
			trackPos = heroPath.length - 0.001f;
		if (trackPos < 0)
			trackPos = 0;
		
		Platform[] ps = level.getPlatforms(trackPos);
		checkLevelEvent();
		float offset = Float.MAX_VALUE;
		Platform nearestUpper = null;
		Platform nearestBottom = null;
		
		if (ps == null)
		{
			nearestUpper = null;
			nearestBottom = null;
			offset = 0;
		}
		else
		{
			// If the hero can stand on the first platform, it becomes the floor with no ceiling
			// and no other platform is checked.
			if (canLandOn(ps[0]))
			{
				nearestUpper = ps[0];
				offset = 0;
			}
			else
				for (int i = 0; i < ps.length; i++)
				{
					// For the last platform, one lying above the hero becomes the ceiling with no
					// floor; otherwise it is only tested for overlap.
					if (i == ps.length - 1)
					{
						if (isBelowPlatform(ps[i]))
						{
							nearestBottom = ps[i];
							offset = 0;
						}
						else
						{
							float collisionOffset = collisionOffset(heroY, trackPos, heroHeight, ps[i]);
						
							if (collisionOffset != 0f && Math.abs(offset) > Math.abs(collisionOffset))
							{
								onPlatformTouched(ps[i]);
								offset = collisionOffset;
							}
						}
						
					}
					else
					{
						// gap between two platforms that the hero fits into
						if (ps[i].minY(trackPos) - ps[i + 1].maxY(trackPos) >= heroHeight && isBelowPlatform(ps[i]) && canLandOn(ps[i + 1])) 
						{
							nearestUpper = ps[i + 1];
							nearestBottom = ps[i];
							break;
						}
						// When several platforms overlap the hero, the push-out with the smallest
						// size wins.
						float collisionOffset = collisionOffset(heroY, trackPos, heroHeight, ps[i]);
						if (collisionOffset != 0f && Math.abs(offset) > Math.abs(collisionOffset))
						{
							onPlatformTouched(ps[i]);
							offset = collisionOffset;
						}
					}
				}
		}
		// `Float.MAX_VALUE` left over means no overlap was found, so the spot counts as free.
		if (offset == Float.MAX_VALUE)
			offset = 0f;

		if (offset == 0f)
		{
			float newFloor = nearestUpper == null ? -100f : nearestUpper.maxY(trackPos);
			float newCeiling = nearestBottom == null ? Float.MAX_VALUE : nearestBottom.minY(trackPos);
			floor = newFloor;
			ceiling = newCeiling;
			platform = nearestUpper;
		}
		
		return offset;
	}
	
	/**
	 * A kind 0 platform is a lock: the high byte of `lockMask` picks the `collected` slot and the
	 * low byte is the value it must equal exactly. On a match the lock is activated and the slot
	 * consumed. Otherwise, on the first level, a hint may open.
	 */
	private void onPlatformTouched(Platform p)
	{
		if (p.kind == 0)
		{
			int gotType = p.lockMask >> 8;
			int gotMask = p.lockMask & 0xff;
			if (collected[gotType] == gotMask)
			{
				if (!p.activated)
					p.activated = true;
				// Example: `lockMask` 0x0403 with `collected[4]` 3 activates the lock and leaves
				// slot 4 at 2, so one bit stays; other matches empty the slot.
				if (gotType == 4 && gotMask == 3)
					collected[gotType] = 2;
				else
					collected[gotType] = 0;
				if (gotMask != 0)
				{
					if (gotType == 2)
					{
						spikeHintDue = false;
					}
					else
						if (gotType == 4)
						{
							keyItemHintDue = false;
							jumpHintDue = false;
							shootHintDue = false;
						}
				}
			}
			else
			{
				if (p.model.name.indexOf("_l") != -1 && gotType == 4 && keyItemHintDue &&
						(collected[gotType] == 0 || collected[gotType] == 2))
				{
					pushState(39);
					keyItemHintDue = false;
					jumpHintDue = false;
				}
				else
					if (shootHintDue && gotType == 4 && collected[gotType] == 1)
					{
						pushState(36);
						shootHintDue = false;
					}
					else 
						if (jumpHintDue && gotType == 4 && (collected[gotType] == 0 || collected[gotType] == 2))
						{
							pushState(37);
							jumpHintDue = false;
						}
						else
							if (spikeHintDue && gotType == 2 && collected[gotType] == 0)
							{
								 pushState(38);
								 spikeHintDue = false;
							}
			}
		}
	}
	
	private boolean isBelowPlatform(Platform p)
	{
		// While rising the platform may sit up to this frame's climb plus 0.01 lower and still
		// count as above the hero.
		if (jumpPhase == 3 && (p.minY(trackPos) + frameDy + 0.01) > heroY + heroHeight)
			return true;
		else
			if (jumpPhase != 3 && p.minY(trackPos) >= heroY + heroHeight)
				return true;
			else
				return false;
	}
	
	private boolean canLandOn(Platform p)
	{
		float heightOffset = 0.05f;
		// The hero can stand on a platform when its feet are at or above the top minus tolerances
		// that depend on how the platform moves. For a static top at 1.0 with no fall this frame,
		// any `heroY` ≥ 0.95 qualifies.
		if (p.motion != 1 && p.maxY(trackPos) - verticalSpeed - heightOffset <= heroY)
			return true;
		else
			if ((p.verticalMotion == 1 
					|| p.verticalMotion == 2) && 
					p.maxY(trackPos) - verticalSpeed - absSpeed - heightOffset <= heroY)
				return true;
			else
				if (p.motion == 1 && p.lift > 0 && p.maxY(trackPos) - p.lift - verticalSpeed - absSpeed - heightOffset <= heroY)
					return true;
				else
					if (p.motion == 1 && p.lift <= 0 && p.maxY(trackPos) - verticalSpeed - absSpeed <= heroY)
						return true;
					else
						if (p.motion == 1 && p.maxY(trackPos) - p.speed - verticalSpeed - absSpeed - heightOffset <= heroY)
							return true;
						else
							return false;
		
	}
	
	/**
	 * Overlap between the hero span y..y+height and the platform span. The third test, hero
	 * covering the whole platform, is skipped when top and bottom are equal.
	 */
	private float collisionOffset(float y, float track, float height, Platform p)
	{
		float top = p.maxY(track);
		float bottom = p.minY(track);

		if (y > bottom && y < top 
			|| y + height > bottom && y + height < top 
			|| y + height >= top && y <= bottom
			&& top != bottom) 
		{
			// Example: range 2 to 3 with the hero at 2.2 gives -0.2 and 0.8, so it returns -0.201
			// and the hero ends at 1.999 before the platform.
			float toStart = p.getRange()[0] - track;
			float toEnd = p.getRange()[1] - track;
			if (p.verticalMotion != 0)
				return -trackSpeed;
			
			// push out towards the nearer platform end
			if (Math.abs(toStart) <= Math.abs(toEnd))
				return (toStart - 0.001f);
			else 
				return (toEnd + 0.001f);
		}
		return 0;
	}
	
	/**
	 * Ignored while invulnerable or dying. For a non-delta hero a fatal hit starts the killed
	 * animation and knocks the hero 0.1 back. Otherwise type 0 bounces the hero back with a jump,
	 * type 1 knocks it back with the "dmg" animation, and type 2 plays the killed animation.
	 */
	private void damageHero(byte type, int damage)
	{
		if (invulnStart != 0 || dying)
			return;
		lives -= damage;
		if (lives <= 0 && heroType != 1)
		{
			dying = true;
			hero.setAnimation("killed", (byte) 0);
			if (facing == 3)
				moveAlongTrack(trackPos - 0.1f);
			else
				moveAlongTrack(trackPos + 0.1f);
		}
		else
			if (type == 0)
			{
				startBlink(3000);
				if (jumpPhase == 4)
					land();
				jump(0.18f);
				// Negative walk speed turns input backwards for the knockback until `land`
				// restores `defaultWalkSpeed`.
				walkSpeed = -2f * defaultWalkSpeed;
			}
			else
				if (type == 1)
				{
					startBlink(3000);
					if (facing == 3)
						moveAlongTrack(trackPos - 0.1f);
					else
						moveAlongTrack(trackPos + 0.1f);
					hero.setAnimation("dmg", (byte) 0);
				}
				else
					if (type == 2)
					{
						hero.setAnimation("killed", (byte) 0);
					}
	}
	
	private void startBlink(int timeout)
	{
		hideTimeout = timeout;
		blinkToggleTime = now;
		invulnStart = now;
	}
	
	/**
	 * Probe for an edge: if the hero stands more than 0.05 above the floor, it steps `speed` ahead
	 * in its facing, reads the floor there, then steps back. It is over a gap if still more than
	 * 0.05 above the floor there. The step back also restores `floor` and `platform` for the
	 * original spot.
	 */
	private boolean overGap(float speed)
	{
		if (jumpPhase == 0 && heroY > floor && heroY - floor > 0.05f)
		{
			if (facing == 3)
				moveAlongTrack(trackPos + speed);
			else
				moveAlongTrack(trackPos - speed);
			
			if (heroY > floor && heroY - floor > 0.05f)
			{
				if (facing == 4)
					moveAlongTrack(trackPos + speed);
				else
					moveAlongTrack(trackPos - speed);
				return true;
			}
			else
			{
				if (facing == 4)
					moveAlongTrack(trackPos + speed);
				else
					moveAlongTrack(trackPos - speed);
				return false;
			}
		}
		else
			return false;

	}
	
	/**
	 * Launch speed for a given apex height: v = sqrt(2 * 0.5 * h), time to apex t = v / 0.5. For h
	 * 0.18: v ≈ 0.424 per second, apex after ≈ 0.849 s, 0.18 above the start.
	 */
	private void jump(float jumpHeight)
	{
		jumpStartTime = now;
		jumpStartY = heroY;
		jumpGravity = -0.5f;
		jumpSpeed = (float) Math.sqrt(2 * -jumpGravity * jumpHeight);
		jumpDuration = -jumpSpeed / jumpGravity;
		jumpPhase = 3;
		hero.setAnimation("jump", (byte) 0);
	}
	
	private void startFalling()
	{
		jumpPhase = 4;
	}
	
	/**
	 * Ends any jump or fall and resets vertical speeds and walk speed. The camera shakes except on
	 * motion 1 platforms, and "fall" is played unless the hero is dying.
	 */
	private void land()
	{
		onGround = true;
		if (platform != null && platform.motion != 1)
			camera.shake(0.1f);
		jumpPhase = 0; // stop jumping
		walkSpeed = defaultWalkSpeed;
		verticalSpeed = 0f;
		fallSpeed = 0f;
		if (!hero.getAnimation().equals("killed"))
		{
			hero.setAnimation("fall", (byte) 0);
		}
	}	

	/**
	 * For the delta, a finished "jump" gives way to looping "moveUp", and a finished "fall" to
	 * looping "moveHoriz".
	 */
	private void fixAnimation()
	{
		if (hero.getAnimation().equals("jump") && animStatus == -1)
			hero.setAnimation("moveUp", HeroModel.INFINITE);
		else
			if (hero.getAnimation().equals("fall") && animStatus == -1)
				hero.setAnimation("moveHoriz", HeroModel.INFINITE);
	}
	
	private void updateCamera(float pos, float y)
	{
		// The camera path is sampled at the hero path's segment and fraction, so both paths are
		// walked in step.
		float[] located = heroPath.locate(pos);
		int segment = (int) located[0];
		float fraction = located[1];
		
		float[][] transform = heroPath.getTransform(segment, fraction);
		hero.node.setTransform(transform[0], transform[1]);
		transform = camera.path.getTransform(segment, fraction);
		camera.node.setTransform(transform[0], transform[1]);

		boolean tweenActive = false;
		if (turning)
		{
			// Over 500 ms the hero yaws 180 degrees and the camera sweeps 24 degrees, from -12 to
			// +12 or mirrored. At t = 0.25 the hero has turned 45 and the camera offset is -6.
			float t = (now - turnStartTime) / 500f;
			if (t >= 1.0f)
			{
				turning = false;
			}
			else
			{                     
				tweenActive = true;
				float cameraSweep = 24f * t;
				float cameraLimit = 12f;
				float heroYaw = 180f * t;
				float[] heroangle;
				float[] cameraangle;
				if (facing == 4)
				{
					heroangle = VectorMath.rotation(0f, heroYaw, 0f);
					cameraangle = VectorMath.rotation(0f, cameraSweep - cameraLimit, 0f);
				}
				else
				{
					heroangle = VectorMath.rotation(0f, 180f - heroYaw, 0f);
					cameraangle = VectorMath.rotation(0f, -(cameraSweep - cameraLimit), 0f);
				}
				hero.node.setOrientation(VectorMath.multiply(hero.node.getOrientation(), heroangle));
				camera.node.setOrientation(VectorMath.multiply(cameraangle, camera.node.getOrientation()));
			}
		}
		// Outside a turn, facing back flips the hero 180 degrees, and the camera keeps a 12 degree
		// offset to the side matching the facing.
		if (!tweenActive)
		{
			if (facing == 4)
			{
				float[] heroangle = VectorMath.rotation(0f, 180f, 0f);
				hero.node.setOrientation(VectorMath.multiply(hero.node.getOrientation(), heroangle));
			}
			if (facing == 4)
			{
				float[] cameraangle = VectorMath.rotation(0f, 12f, 0f);
				camera.node.setOrientation(VectorMath.multiply(cameraangle, camera.node.getOrientation()));
			}
			else
			{
				float[] cameraangle = VectorMath.rotation(0f, -12f, 0f);
				camera.node.setOrientation(VectorMath.multiply(cameraangle, camera.node.getOrientation()));
			}
		}
		// The wagon tilts to its platform's angle within 300 ms and eases back over 3000 ms in the
		// air.
		if (heroType == 0 && jumpPhase == 0 && platform != null) 
			updateTilt(platform.angle, 300);
		else
			if (heroType == 0 && (jumpPhase != 0 || jumpPhase == 0 && platform == null))
				updateTilt(-tweenFrom, 3000);
		hero.node.setY(y);
		camera.followY(y);
		camera.apply(graphics3D);
	}
	
	/**
	 * Linear tween from tweenFrom to angle over duration ms: 0 to 30 over 300 ms gives 15 at 150
	 * ms. When time is up, tweenFrom takes the target. Facing back mirrors the tilt.
	 */
	private void updateTilt(float angle, int duration)
	{
		if (tweenStart == -1 && tweenFrom != angle)
			tweenStart = now;
		else
			if (now - tweenStart > duration)
			{
				tweenStart = -1;
				tweenFrom = angle;
			}
		// Example from the doc: halfway through a 0 to 30 tween this gives 15.
		float t = tweenFrom + (angle - tweenFrom) * (now - tweenStart) / duration;
		
		if (facing == 3)
			hero.node.setTilt(t);
		else
			hero.node.setTilt(-t);
	
	}

	public static int elapsedMs()
	{
		long time = System.currentTimeMillis();
		// Fits in an int for about 24 days of running.
		return (int) (time - startTime);
	}

	protected final void keyPressed(int keyCode)
	{
		// Keys are dropped while banners slide, during setup and on the logo.
		if (transitionPhase == 3 || transitionPhase == 2 || loadPending || state == 8)
			return;
		int action = -1;
		try
		{ 
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException iaex)
		{
			// do nothing
		}
		if (state == 0)
		{
			LevelSelect.keyPressed(keyCode, action);
		}
		else if (state == 3)
		{
			MessageBox.keyPressed(keyCode, action);
		}
		else if (state == 1)
		{
			LoadScreen.keyPressed(keyCode, action);
		}
		else if (state == 5)
		{
			setState(0);
			pushState(14);
		}
			else
			{
				// Key code -6 opens message 11 from gameplay.
				if (keyCode == -6)
				    pushState(11);
				else
				{
					boolean treated = false;
					if (action == UP)
					{
						keyState |= 1;
						treated = true;
					}
					else if (action == LEFT)
					{
						// Left and right exclude each other: pressing one clears the other's bit.
						if ((keyState & 8) == 8)
							keyState ^= 8;
						keyState |= 4;
						treated = true;
					}
					else if (action == RIGHT)
					{
						if ((keyState & 4) == 4)
						   keyState ^= 4;
						keyState |= 8;
						treated = true;
					}
					else if (action == DOWN)
					{
						keyState |= 2;
						treated = true;
					}
					else if (action == FIRE)
					{
						keyState |= 0x20;
						treated = true;
					}
					if (treated)
						return;
					// Keypad fallback for keys without a game action: 1 is jump plus left, 3 jump
					// plus right, 5 fire, # down plus debug.
					switch (keyCode)
					{
						case KEY_POUND:
							keyState |= 0x12;
							break;
						case KEY_NUM0:
							keyState |= 0x10;
							break;
						case KEY_NUM1:
							keyState |= 5;
							break;
						case KEY_NUM2:
							keyState |= 1;
							break;
						case KEY_NUM3:
							keyState |= 9;
							break;
						case KEY_NUM4:
							if ((keyState & 8) == 8)
							   keyState ^= 8;
							keyState |= 4;
							break;
						case KEY_NUM5:
							keyState |= 0x20;
							break;
						case KEY_NUM6:
							if ((keyState & 4) == 4)
								keyState ^= 4;
							keyState |= 8;
							break;
						case KEY_NUM8:
							keyState |= 2;
							break;
						default : 
							break;
					}
				}
				
			}
	}
	
	protected final void keyReleased(int keyCode)
	{
		if (transitionPhase == 3 || transitionPhase == 2)
			return;
		// A release clears its bits, also when another press cleared them first; with nothing
		// held there is nothing to clear.
		if (keyState == 0)
			return;
		int action = -1;
		try
		{ 
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException iaex)
		{
			// do nothing
		}
		boolean treated = false;
		if (action == UP)
		{
			keyState &= ~1;
			treated = true;
		}
		else if (action == LEFT)
		{
			keyState &= ~4;
			treated = true;
		}
		else if (action == RIGHT)
		{
			keyState &= ~8;
			treated = true;
		}
		else if (action == DOWN)
		{
			keyState &= ~2;
			treated = true;
		}
		else if (action == FIRE)
		{
			keyState &= ~0x20;
			treated = true;
		}
		if (treated)
			return;
		switch (keyCode)
		{
			case KEY_POUND:
				keyState &= ~0x12;
				break;
			case KEY_NUM0:
				keyState &= ~0x10;
				break;
			case KEY_NUM1:
				keyState &= ~5;
				break;
			case KEY_NUM2:
				keyState &= ~1;
				break;
			case KEY_NUM3:
				keyState &= ~9;
				break;
			case KEY_NUM4:
				keyState &= ~4;
				break;
			case KEY_NUM5:
				keyState &= ~0x20;
				break;
			case KEY_NUM6:
				keyState &= ~8;
				break;
			case KEY_NUM8:
				keyState &= ~2;
				break;
			default : 
				break;
		}
		// Any release stops this frame's track move.
		trackSpeed = 0;
	}



	/**
	 * Both hiding and showing during gameplay open message 11 and drop held keys.
	 */
	protected final void hideNotify()
	{
		if (state == 2)
		{
			hidden = true;
			pushState(11);
			keyState = 0;
		}
	}

	protected final void showNotify()
	{
		if (state == 2)
		{
			hidden = false;
			pushState(11);
			keyState = 0;
		}
	}
	
	/**
	 * Turns `keyState` into this frame's motion. Jump is handled first, then fire, then right and
	 * left; a direction returns early, so the debug bit is only read with no direction held.
	 */
	private synchronized void handleInput()
	{
		if (state != 2 || hidden)
			return;
		
		if (dying)
		{
			keyState = 0;
			return;
		}
		// The delta always moves forward at `walkSpeed`; keys only change its height.
		if (heroType == 1)
			trackSpeed = walkSpeed * (now - lastFrameTime) / 1000f;
		if (keyState != 0)	
		{
			if ((keyState & 1) == 1)
			{
				if (heroType == 2)
				{
					if (jumpPhase == 0)
					{
						// The walking hero jumps 0.27 instead of 0.18 from a motion 1 platform
						// with positive lift.
						if (platform.motion == 1 && platform.lift > 0)
							jump(0.27f);
						else
							jump(0.18f);
					}
				}
				else
					if (heroType == 1)
					{
						// the delta climbs while the key is held
						if (!hero.getAnimation().equals("killed"))
						{
							float deltaTime = (float) (now - lastFrameTime) / 1000;
							// Holding up accelerates the delta upward at 1 per second². From rest
							// with a 20 ms frame it climbs 0.0002 and `jumpSpeed` becomes 0.02.
							frameDy = jumpSpeed * deltaTime + deltaTime * 1f * deltaTime / 2;
							heroY += frameDy;
							jumpSpeed += deltaTime * 1f;
							if (jumpSpeed > maxAirSpeed / 2)
								jumpSpeed = maxAirSpeed / 2;
							if (!hero.getAnimation().equals("jump") && !hero.getAnimation().equals("moveUp") && !hero.getAnimation().equals("killed") && animStatus != -1)
							{
								hero.setAnimation("jump", (byte) 0);
							}
							fixAnimation();
						}
						return;
					}
					else
						if (heroType == 0 && jumpPhase == 0)
						{
							jump(0.18f);
						}
			}
			if ((keyState & 0x20) == 0x20)
			{
				if (heroType == 2)
				{
					if (!shotInFlight && !turning && !hero.getAnimation().equals("shoot"))
					{
						// The shot starts at the hero's mid-height and its end point lies
						// `shotRange` ahead along the hero's orientation.
						shotPos[0] = hero.node.getPosition();
						shotPos[0][1] = heroY + heroHeight / 2;
						shotPos[1] = VectorMath.advance(hero.node.getPosition(), hero.node.getOrientation(), shotRange);
						shotPos[1][1] = heroY + heroHeight / 2;
						shotInFlight = true;
						hero.setAnimation("shoot", (byte) 0);
					}
				}
				else
					if (heroType == 0 && jumpPhase == 0)
					{
						onGround = false;
						turning = true;
						if (facing == 3)
							facing = 4;
						else
							facing = 3;
						turnStartTime = now;
						jump(0.18f);
					}
			}
			if ((keyState & 8) == 8 && heroType == 2)
			{
				// The first press against the facing only turns the hero; walking starts on a
				// later pass.
				if (facing == 4)
				{
					turning = true;
					facing = 3;
					turnStartTime = now;
					return;
				}
				// Per-frame move: `walkSpeed` 0.3 over 20 ms gives 0.006.
				trackSpeed = walkSpeed * (now - lastFrameTime) / 1000f;
				return;
			}
			if ((keyState & 4) == 4 && heroType == 2)
			{
				if (facing == 3)
				{
					turning = true;
					facing = 4;
					turnStartTime = now;
					return;
				}
				trackSpeed = -walkSpeed * (now - lastFrameTime) / 1000f;
				return;
			}
			if ((keyState & 0x10) == 0x10)
				debugToggle = !debugToggle;
		}
		if (heroType == 1)
		{
			// the delta sinks when nothing lifts it
			if (!hero.getAnimation().equals("killed"))
			{
				float acceleration = -1f;
				float deltaTime = (float) (now - lastFrameTime) / 1000;
				frameDy = jumpSpeed * deltaTime + acceleration * deltaTime * deltaTime / 2;
				heroY += frameDy;
				jumpSpeed += acceleration * deltaTime;
				if (jumpSpeed < -maxAirSpeed / 2)
					jumpSpeed = -maxAirSpeed / 2;
				if (!hero.getAnimation().equals("fall") && !hero.getAnimation().equals("moveHoriz") && !hero.getAnimation().equals("killed") && animStatus != -1)
				{
					hero.setAnimation("fall", (byte) 0);
				}
				fixAnimation();
			}
		}
		int frameTime = now - lastFrameTime;
		if (heroType == 0 && onGround)
		{
			// the wagon speeds up downhill and slows down uphill
			if (facing == 3 && jumpPhase == 0 && platform != null && platform.angle < 0
				|| facing != 3 && jumpPhase == 0 && platform != null && platform.angle > 0)
			{
				// The slope changes speed by cos(2·angle/3) − 1 per second, about -0.06 at an
				// angle of ±30; the other branch uses the opposite sign.
				float change = (float) Math.cos(Math.toRadians(2f * platform.angle / 3f)) - 1;
				targetSpeed += change * frameTime / 1000f;
			}
			else if (facing == 3 && jumpPhase == 0 && platform != null && platform.angle > 0
					|| facing != 3 && jumpPhase == 0 && platform != null && platform.angle < 0)
			{
				float change = 1 - (float) Math.cos(Math.toRadians(2f * platform.angle / 3f));
				targetSpeed += change * frameTime / 1000f;
			} 
			else if (jumpPhase == 0 && platform != null && platform.angle == 0)
			{
				if (targetSpeed > walkSpeed)
					targetSpeed += (-0.05f) * frameTime / 1000f;
				else
					targetSpeed = walkSpeed;
			}
			// Example: with `walkSpeed` 0.2 the wagon speed stays between about 0.133 and 0.4 per
			// second.
			float maxSpeed = 2 * walkSpeed, minSpeed = (2 * walkSpeed / 3);
			if (targetSpeed > maxSpeed)
				targetSpeed = maxSpeed;
			else
				if (targetSpeed < minSpeed)
					targetSpeed = minSpeed;
			if (facing == 3)
				trackSpeed = targetSpeed * frameTime / 1000f;
			else
				trackSpeed = -targetSpeed * frameTime / 1000f;
		}
		if (trackSpeed == 0f)
		{
			// While standing, probeStep holds one frame of walking, for overGap.
			probeStep = walkSpeed * frameTime / 1000f;
			targetSpeed = walkSpeed;
		}
	}

	/**
	 * Options are saved before the loop is told to end.
	 */
	public final void stop()
	{
		saveOptions();
		running = false;
	}

	/**
	 * Loading feedback from the loading thread. The dots cycle through one to four, `progress`
	 * only rises, and the call waits for `paint` like the main loop does.
	 */
	public final void showLoading(int p)
	{
		loadingDots = (++loadingDots) % 4;
		loadingText = TextRenderer.getString(17);
		for (int i = 0; i <= loadingDots; i++)
			loadingText += ".";

		if (progress < p)
			progress = p;
		paintPending = true;
		repaint();
		System.gc();
		synchronized (this)
		{
			try
			{
				while (paintPending)
					wait();
			}
			catch (InterruptedException ie)
			{
			}
			catch (IllegalMonitorStateException monex)
			{
			}
		}
	}
	
	/**
	 * Banner id 21 means no banner on that side. Each banner starts at `screenHeight`, just below
	 * the screen, and slides up in `updateTransition`. With ends on, the end caps are drawn
	 * separately by `drawBanners`.
	 */
	final void buildBanners(int leftBanner, int rightBanner)
	{
    	bannerIds[0] = leftBanner;
    	bannerIds[1] = rightBanner;
    	bannerWithEnds = true;
    	bannerPos = new short[2][2];
    	bannerImages = new Image[2];
    	
    	for (int i = 0; i < 2; i++)
    	{
    		if (bannerIds[i] == 21)
    			bannerImages[i] = null;
    		else
    			bannerImages[i] = createBannerImage(bannerIds[i]);
    		if (bannerImages[i] != null)
    			bannerHeight = bannerImages[i].getHeight();
    	}
    	if (bannerImages[0] != null)
    		if (bannerWithEnds)
    			bannerPos[0] = new short[] {(short) sheet.frames[20].width, screenHeight };
    		else
    			bannerPos[0] = new short[] {0, screenHeight };
    	if (bannerImages[1] != null)
    		if (bannerWithEnds)
    			bannerPos[1] = new short[] {(short) (screenWidth - sheet.frames[21].width - bannerImages[1].getWidth()), screenHeight };
    		else
    			bannerPos[1] = new short[] {(short) (screenWidth - bannerImages[1].getWidth()), screenHeight };
	}
	
	// renders a text on a strip of tiled wood pieces
	private Image createBannerImage(int textId)
	{
		if (textId == 21)
			return null;
		String text;
		if ((text = TextRenderer.getString(textId)) != null && text.length() != 0)
		{
			int textWidth = TextRenderer.stringWidth(text, 2);
			int pieceWidth = sheet.frames[22].width;
			int rightWidth = 0;
			int leftWidth = 0;
			if (!bannerWithEnds)
			{
				rightWidth = sheet.frames[21].width;
				leftWidth = sheet.frames[20].width;
			}
			int pieces = textWidth / pieceWidth + 1;
			int width = leftWidth + rightWidth + pieces * pieceWidth;
			int height = sheet.frames[22].height;
			Image image = Image.createImage(width, height);
			Graphics graphics = image.getGraphics();
			graphics.setClip(0, 0, width, height);
			int x = leftWidth;
			for (int i = 0; i < pieces && x < width - rightWidth; i++)
			{
				TextRenderer.drawSprite(graphics, sheet, 22, x, 0);
				if ((x += pieceWidth) + pieceWidth > width - rightWidth)
					x = width - rightWidth - pieceWidth;
			}
			if (!bannerWithEnds)
			{
				TextRenderer.drawSprite(graphics, sheet, 20, 0, 0);
				TextRenderer.drawSprite(graphics, sheet, 21, width - rightWidth, 0);
			}
			TextRenderer.drawString(graphics, width - textWidth >> 1, (height - TextRenderer.fontHeights[2] >> 1) + 1, text, 2);
			return image;
		}
		return null;
	}
	
	public final void beginTransitionOut()
	{
		transitionPhase = 2;
	}
	
	/**
	 * Sliding out starts only once the banners are fully in view.
	 */
	public final void beginTransitionIn()
	{
		if (transitionPhase == 1)
			transitionPhase = 3;
	}

	/**
	 * Phase 2 moves the banners from `screenHeight` up by `bannerHeight` within 300 ms and then
	 * holds them at phase 1. Phase 3 moves them back down and ends at phase 0.
	 */
	private boolean updateTransition()
	{
		if (transitionPhase == 0)
			return false;
		if (transitionStart == -1 && (transitionPhase == 3 || transitionPhase == 2))
			transitionStart = now;
		
		if (transitionPhase == 2)
		{
			short interpolated = (short) TextRenderer.interpolate(screenHeight, screenHeight - bannerHeight, 300, now - transitionStart, 20);
			if (interpolated <= screenHeight - bannerHeight)
			{
				interpolated = (short) (screenHeight - bannerHeight);
				transitionPhase = 1;
				transitionStart = -1;
			}
			bannerPos[0][1] = interpolated;
			bannerPos[1][1] = interpolated; 
		}
		else
			if (transitionPhase == 3)
			{
				short interpolated = (short) TextRenderer.interpolate(screenHeight - bannerHeight, screenHeight, 300, now - transitionStart, 20);
				bannerPos[0][1] = interpolated;
				bannerPos[1][1] = interpolated; 
				if (interpolated >= screenHeight)
				{
					transitionPhase = 0;
					transitionStart = -1;
				}
			}
		
		return false;
	}
	
	private void drawBanners(Graphics g)
	{
		if (bannerImages == null)
			return;
		
		for (int i = 0; i < 2; i++)
			if (bannerImages[i] != null)
			{
				if (bannerWithEnds)
				{
					TextRenderer.drawSprite(g, sheet, 20, bannerPos[i][0] - sheet.frames[20].width, bannerPos[i][1]);
					g.drawImage(bannerImages[i], bannerPos[i][0], bannerPos[i][1], Graphics.TOP | Graphics.LEFT);
					TextRenderer.drawSprite(g, sheet, 21, bannerPos[i][0] + bannerImages[i].getWidth(), bannerPos[i][1]);
				}
				else
					g.drawImage(bannerImages[i], bannerPos[i][0], bannerPos[i][1], Graphics.TOP | Graphics.LEFT);
			}
	}
	
	/**
	 * Pushes an entry and shows the screen or message it selects; the stack holds ten entries.
	 */
	public final void pushState(int newState)
	{
		if (stateStack == null)
		{
			stateStack = new int[10];
		}
		
		stateStack[stackTop++] = newState;
		applyState();
	}
	
	/**
	 * Clears the top entry, then shows whatever lies below it.
	 */
	public final void popState()
	{
		if (stateStack == null)
			stateStack = new int[10];
		stateStack[--stackTop] = 0;
		applyState();
	}
	
	/**
	 * Entries 20, 21 and 22 select the menu, gameplay and level map. Any other entry switches to
	 * the message box and shows it; if `MessageBox.show` returns false the entry is popped again.
	 * Entry 15 also gets the score, bonus and total as arguments.
	 */
	private void applyState()
	{
		if (stateStack[stackTop - 1] == 20)
		{
			if (state != 0)
				setState(0);
		}
		else 
			if (stateStack[stackTop - 1] == 21)
			{
				if (state != 2)
					setState(2);
			}
			else 
				if (stateStack[stackTop - 1] == 22)
				{
					if (state != 1)
						setState(1);
				}
				else
				{
					if (state != 3)
						setState(3);
					if (stateStack[stackTop - 1] != 15)
					{
						if (!MessageBox.show(this, stateStack[stackTop - 1], null))
							popState();
					}
					else
					{
						String[] args = new String[] {
								TextRenderer.getString(67),
								String.valueOf(score),
								TextRenderer.getString(68),
								String.valueOf(bonus),
								TextRenderer.getString(69),
								String.valueOf(bonus + score)
								};
						if (!MessageBox.show(this, stateStack[stackTop - 1], args))
							popState();
					}
				}
	}
	
	
	
	/**
	 * Switches screens. Menu, map and gameplay reset the stack and push their own entry; `state`
	 * is set before that push, so `applyState` finds it already current and does not switch again.
	 */
	public final void setState(int stateid)
	{
		switch (stateid)
		{
			case 0:
			{
				prevState = state;
				releaseLevel();

				stateStack = new int[10];
				stackTop = 0;
				state = 0;
				pushState(20);
				buildBanners(8, 7);
				transitionPhase = 2;
				// The menu backdrop is "/fon.png", with "/map.png" used if that fails.
				if (!loadImage("/fon.png", false))
						loadImage("/map.png", false);
			}
			break;
			case 1:	
			{
				releaseLevel();
				prevState = state;
				
				stateStack = new int[10];
				stackTop = 0;
				state = 1;
				pushState(22);
				buildBanners(31,  11);
				transitionPhase = 2;
				loadImage("/map.png", true);
				break;
			}
			case 2:
			 {
				prevState = state;
				stateStack = new int[10];
				stackTop = 0;
				state = 2;
				pushState(21);
		        background.setColor(bgColor);
				 break;
			 }
			case 3:	
			{
				prevState = state;
				state = 3;
				break;
			}
			case 4:
			 {
				buffer = null;
				bufferGraphics = null;
				
				prevState = state;
				state = 4;
				break;
			}
			case 5:
			{
				prevState = state;
				state = 5;
				if (!loadImage("/cover.png", false))
				{
					// Without a cover image the cover is skipped and the menu opens with message
					// 14.
					setState(0);
					pushState(14);
				}
			}
			break;
			case 7:
			{
				prevState = state;
				state = 7;
			}
			break;
			case 8:
			{
				logoStartTime = elapsedMs();
				state = 8;
				// The logo leaves `prevState` unchanged; if it cannot load, the cover follows at
				// once.
				if (!loadImage("/logo_shamrock.png", false))
					setState(5);
				return;
			}
			default:
				break;
		}		
	}

	/**
	 * With `buffering`, a screen-sized buffer is created and the image drawn at its top-left.
	 * False is returned when no file is given or loading fails, but the buffer exists either way.
	 * Without `buffering`, the image itself becomes the buffer, or a blank screen-sized one for
	 * null.
	 */
	private boolean loadImage(String str, boolean buffering)
	{
		boolean ok = true;
		
		try
		{
			if (buffering)
			{
				buffer = Image.createImage(screenWidth, screenHeight);
				bufferGraphics = buffer.getGraphics();
				Image bufferImage;
				if (str != null && (bufferImage = Image.createImage(str)) != null)
				{
					bufferGraphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				else
					ok = false;
			} 
			else
			{
				if (str != null)
					buffer = Image.createImage(str);
				else
					buffer = Image.createImage(screenWidth, screenHeight);
			}
		}
		catch (IOException ioex)
		{
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Reads fields in the same order `saveOptions` writes them. A failed read deletes the record
	 * and calls itself again, which then finds no record and applies the defaults.
	 */
	private boolean loadOptions()
	{
		boolean loaded = false;
		if (TextRenderer.openStore("options", 1))
		{
			try
			{
				soundEnabled = TextRenderer.readInt() == 1;
				vibrationEnabled = TextRenderer.readInt() == 1;
				
				unlockedLevels = TextRenderer.readInt();
				scores = TextRenderer.readIntArray();
				highScoreNames = TextRenderer.readStringArray();
				highScores = TextRenderer.readIntArray();
				
				loaded = true;
			}
			catch (Exception ex)
			{
				// damaged record: drop it and fall back to defaults
				TextRenderer.deleteStore("options");
				loadOptions();
			}
			TextRenderer.closeStore();
		}
		else
		{
			// Defaults: ten high-score entries named with string 21 and scored 0, ten level
			// scores, and no levels unlocked.
			String nullLine = TextRenderer.getString(21);
			highScoreNames = new String[] {
					nullLine,
					nullLine, 
					nullLine, 
					nullLine, 
					nullLine, 
					nullLine, 
					nullLine, 
					nullLine, 
					nullLine, 
					nullLine};
			highScores = new int[10];
			scores = new int[10];
			
			unlockedLevels = 0;
		}
		
		return loaded;
	}
	
	public final void saveOptions()
	{
		TextRenderer.beginWrite();
		try
		{
			TextRenderer.writeInt(soundEnabled ? 1 : 0);
			TextRenderer.writeInt(vibrationEnabled ? 1 : 0);
			TextRenderer.writeInt(unlockedLevels);
			TextRenderer.writeIntArray(scores);
			TextRenderer.writeStringArray(highScoreNames);
			TextRenderer.writeIntArray(highScores);
			TextRenderer.saveStore("options", 1);
		}
		catch (IOException ioex)
		{
		}
		
	}

	/**
	 * Sums all level scores into `totalScore`; it qualifies only if strictly greater than the last
	 * table entry. With a last entry of 200, a total of 200 does not qualify.
	 */
	public final boolean isHighScore()
	{
		totalScore = 0;
		for (int i = 0 ; i < scores.length; i++)
			totalScore += scores[i];
		
		if (highScores[highScores.length - 1] < totalScore)
				return true;
		else
			return false;
	}
	
	/**
	 * Inserts before the first entry the total matches or beats, shifting lower entries down and
	 * dropping the last. Example: with 500, 300, 100, a total of 300 goes to index 1, ahead of the
	 * old 300.
	 */
	public final void addHighScore(String name, int total)
	{
		int insertBefore = 0;
				
		for (int i = 0; i < highScores.length; i++)
			if (total >= highScores[i])
			{
				insertBefore = i;
				break;
			}
		for (int i = highScores.length - 1; i > insertBefore; i--)
		{
			highScoreNames[i] = highScoreNames[i - 1];
			highScores[i] = highScores[i - 1];
		}
		highScoreNames[insertBefore] = name;
		highScores[insertBefore] = total;
	}
	
}
