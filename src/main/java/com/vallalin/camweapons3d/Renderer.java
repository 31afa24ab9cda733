/*
 * Drives an OpenGL ES game screen: a turning gun model for selection, then a first-person gun that
 * fires, recoils, reloads and switches weapons under a 2D overlay of buttons, bullets and
 * crosshair. GLSurfaceView calls onDrawFrame on its render thread. There render draws a splash
 * frame, loads every asset on the next frame, advances the animation state, draws the current mode
 * and then the HUD. Touch, key and sensor callbacks change shared fields such as mode, currentgun,
 * ammo and the button flags, and set rebuild flags so GL meshes are rebuilt inside render.
 * Per-weapon stats live in parallel static arrays indexed by the WEAPON_ constants. One
 * OffsetMeshWrapper, gunanimation, carries the animated offset that the in-game gun, laser and
 * muzzle-flash draws all pass through.
 */
package com.vallalin.camweapons3d;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.vallalin.camweapons3d.tools.Font;
import com.vallalin.camweapons3d.tools.Mesh;
import com.vallalin.camweapons3d.tools.Mesh.PrimitiveType;
import com.vallalin.camweapons3d.tools.MeshLoader;
import com.vallalin.camweapons3d.tools.Muzzleflash;
import com.vallalin.camweapons3d.tools.OffsetMeshWrapper;
import com.vallalin.camweapons3d.tools.SimpleTexture;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * One object serves as the frame renderer and as the touch, key and sensor listener, so input
 * handlers and the frame loop read and write the same fields directly.
 */
class Renderer implements GLSurfaceView.Renderer, View.OnTouchListener, SensorEventListener, View.OnKeyListener {
	/**
	 * Indices into guns, gunTex and every WEAPONS_ table; each table lists its entries in this
	 * order, so a new weapon needs an entry at the same index in every one of them.
	 */
	public static final int WEAPON_AK47 = 0;
	public static final int WEAPON_MP5 = 1;
	public static final int WEAPON_M4A1 = 2;
	public static final int WEAPON_P90 = 3;
	public static final int WEAPON_UMP = 4;
	/**
	 * Size of guns and gunTex, and through guns.length the bound that nextWeapon, prevWeapon and
	 * updateAnimations check; init loads models for indices 0 to 2 only, while the stat tables
	 * hold five entries.
	 */
	private static final int GUNCOUNT = 3;
	
	/**
	 * Screen state kept in mode: weapon selection shows the turning model and the three NORMAL
	 * states show the in-game gun; render, renderHUD, onTouch and onKey all branch on it.
	 */
	private static final int MODE_WEAPONSELECTION = 1;
	private static final int MODE_NORMAL = 2;
	private static final int MODE_NORMAL_LASERSCOPE = 3;
	private static final int MODE_NORMAL_IRONSIGHT = 4;
	private int mode = MODE_WEAPONSELECTION;
	
	/**
	 * Phase of the gun animation: TO moves from the saved start pose toward the target, FROM
	 * returns, and NONE means updateAnimations leaves everything unchanged.
	 */
	private static final int DIRECTION_NONE = 100;
	private static final int DIRECTION_TO = 101;
	private static final int DIRECTION_FROM = 102;
	private int ani_direction = DIRECTION_NONE;
	
	/**
	 * Offset added by the running animation, ordered position x, y, z then rotation x, y, z; in
	 * the default case the TO phase reaches ani_pos0 plus these values at progress 1.
	 */
	private float ani_pos[] = new float[6];
	/**
	 * Pose saved when an animation starts, in the same order as ani_pos; change and ironsight
	 * animations snap back to it exactly when they finish.
	 */
	private float ani_pos0[] = new float[6];
	/**
	 * When set, renderGun takes ani_fovY2 as field of view instead of NORMALFOVY; only the fovY
	 * overload of setGunAnimation sets it, and the ends of the ironsight transitions clear it.
	 */
	private boolean ani_hasfovY = false;
	private float ani_fovY;
	private float ani_fovY2;
	/**
	 * ani_is_shot marks a running recoil and ani_is_change a reload, weapon-change or ironsight
	 * animation; starting a change needs both clear, while shot only needs no change running.
	 */
	private boolean ani_is_shot = false;
	private boolean ani_is_change = false;
	/**
	 * Nanoseconds to hold the gun at its far point before the FROM phase moves; while above zero
	 * the crosshair is hidden, and updateAnimations resets it to zero once the hold has passed.
	 */
	private long ani_delay;
	
	/**
	 * Lengths in nanoseconds of the TO and FROM phases; anistart is the System.nanoTime at which
	 * the current phase or hold began.
	 */
	private long aniduration1;
	private long aniduration2;
	private long anistart;
	/**
	 * Kind of change animation in progress; updateAnimations picks the action taken at the far end
	 * of the TO phase from it.
	 */
	private static final int ANIMODE_RELOAD = 0;
	private static final int ANIMODE_NEXTWEAPON = 1;
	private static final int ANIMODE_PREVWEAPON = 2;
	private static final int ANIMODE_TO_IRONSIGHT = 3;
	private static final int ANIMODE_FROM_IRONSIGHT = 4;
	private int ani_mode = ANIMODE_RELOAD;
	private Mesh[] guns = new Mesh[GUNCOUNT];
	private SimpleTexture gunTex[] = new SimpleTexture[GUNCOUNT];
	/**
	 * Two flash textures used in turn; shot advances currentMuzzleflash through them on each fired
	 * round.
	 */
	private SimpleTexture[] muzzleTex = new SimpleTexture[2];
	private Mesh laserbeam;
	
	
	private SoundManager sound;
	/**
	 * Selected gun, an index into guns and the WEAPONS_ tables; the bound checks in nextWeapon,
	 * prevWeapon and updateAnimations keep it between 0 and guns.length - 1.
	 */
	private int currentgun;
	/**
	 * Rounds left: shot decrements it and starts a reload at zero, renderAmmo draws this many
	 * bullets, and reloads and gun changes set it to the weapon's maximum.
	 */
	private int ammo;
	/**
	 * System.nanoTime of the last fired round; shot compares against it to enforce the weapon's
	 * shot time and the single and burst pauses.
	 */
	private long lastshot;
	public int viewportWidth;
	public int viewportHeight;
	/**
	 * Set by input handlers and animation ends so buildCrosshair runs on the render thread next
	 * frame, because arm radius and length depend on currentgun.
	 */
	private boolean crosshairrebuild = false;
	private Mesh crosshairdown;
	private Mesh crosshairleft;
	private Mesh crosshairright;
	private Mesh crosshairup;
	/**
	 * Pixels by which each crosshair arm is pushed outward, derived from the recoil depth at the
	 * start of each updateAnimations call.
	 */
	private float crosshair_offset = 0;
	private Mesh bullets;
	private SimpleTexture bulletTex;
	/**
	 * Bullet HUD layout as x, y, width and height in pixels, filled once in init from the viewport
	 * size and passed to every buildAmmo call.
	 */
	private int bulletmeasures[] = new int[4];
	int fps;
	long lasttime;
	private Font.Text text;
	private Font font;
	private boolean ammorebuild = false;
	/**
	 * Touch rectangles in view coordinates (origin top left) for, in order, menu, fire mode, left,
	 * right, camera and ironsight; buttonpushed holds the pressed look for the same index.
	 */
	private Rect[] buttons = new Rect[6];
	private boolean[] buttonpushed = new boolean[6];
	/**
	 * lasttap is the nanoTime of the last touch-down on the selection screen, used to detect a
	 * double tap; oldtime keeps the timestamp of the last sensor event.
	 */
	private long lasttap,oldtime;
	/**
	 * assetsLoaded gates input and in-game drawing until init succeeds; firstframeRendered lets
	 * one splash frame reach the screen before the slow load starts.
	 */
	private boolean assetsLoaded = false;
	private boolean firstframeRendered = false;
	/**
	 * While set, render skips rebuilding, animating and drawing and input is ignored; stopRender
	 * sets it and resumeRender clears it.
	 */
	private boolean renderFreeze = false;
	/**
	 * Requested by the camera button from the touch handler and served inside render, where the GL
	 * context is current.
	 */
	private boolean screenshot = false;
	
	/**
	 * Fire-mode codes; the HUD button cycles firemode only among SINGLE, BURST and AUTO, and shot
	 * treats every other value the way it treats AUTO.
	 */
	private static final int MODE_FIREMODE_SINGLE = 1;
	private static final int MODE_FIREMODE_BURST = 2;
	private static final int MODE_FIREMODE_AUTO = 3;
	private static final int MODE_FIREMODE_SINGLEAUTO = 4;
	private static final int MODE_FIREMODE_SINGLEBURST = 5;
	private static final int MODE_FIREMODE_SINGLEBURSTAUTO = 6;
	private static final int MODE_FIREMODE_BURSTAUTO = 7;
	
	private int firemode = MODE_FIREMODE_AUTO;
	/**
	 * Rounds fired since the last burst pause; shot counts every round in every fire mode, and
	 * only the burst branch reads or resets it.
	 */
	private int burstcount = 0;
	

	private boolean splashLoaded = false;
	/**
	 * Set by shot and cleared by renderMuzzleflash once WEAPON_ALL_MUZZLETIME has passed since
	 * muzzleflashStart.
	 */
	private boolean showMuzzleflash = false;
	private long muzzleflashStart;
	private int currentMuzzleflash = 0;
	private Muzzleflash muzzleflash;
	/**
	 * Copy of the latest raw sensor values, written only by onSensorChanged.
	 */
	private float lastvalues[] = new float[3];
	private float deltavalues[] = new float[3];
	private Mesh splashmesh;
	private SimpleTexture splashTex;
	/**
	 * Rotation in degrees of the selection model about the vertical axis; it grows 1.2 per frame
	 * while no finger is down, and a drag adds its horizontal pixel movement.
	 */
	private float mAngle;
	private boolean isTouchedATM = false;
	/**
	 * X of the previous move event; zero means there is no previous sample, so the first move
	 * after a touch only records its position.
	 */
	private float lastTouchX;
	private float x;
	private float y;
	private CamGun context;
	
	private boolean mTranslucentBackground;
	/**
	 * Viewport width divided by height, for example 800 by 480 gives about 1.667; every
	 * perspective projection takes it as aspect ratio.
	 */
	private float ratio;
    
    //Textures for buttons
	private SimpleTexture selgunTex;
	private SimpleTexture thisoneTex;
	private SimpleTexture autoTex;
	private SimpleTexture burstTex;
	private SimpleTexture singleTex;
	private SimpleTexture leftTex;
	private SimpleTexture rightTex;
	private SimpleTexture cameraTex;
	private SimpleTexture ironTex;
	
	//******************Debug****************************
	private static boolean DebugPosition = false;
	/**
	 * When either debug flag is set, init starts in the matching in-game mode and horizontal drags
	 * edit the current gun's WEAPONS_POSITION or WEAPONS_IRONSIGHT entry instead of playing; the
	 * centre key cycles DebugMode.
	 */
	private static boolean DebugIronSight = false;
    
    private static final int DEBUGMODE_POSITION_X = 1;
    private static final int DEBUGMODE_POSITION_Y = 2;
    private static final int DEBUGMODE_POSITION_Z = 3;
    private static final int DEBUGMODE_ROTATION_X = 4;
    private static final int DEBUGMODE_ROTATION_Y = 5;
    private static final int DEBUGMODE_ROTATION_Z = 6;  
    private static final int DEBUGMODE_FOVY = 7;
    
    /**
     * Step per dragged pixel in debug editing: a 100 pixel drag moves a position by 0.01 or turns
     * an angle or the field of view by 1.
     */
    private static final float DebugPositionDeltaPerPixel = 0.0001f;
    private static final float DebugRotationDeltaPerPixel = 0.01f;
    private static int DebugMode = DEBUGMODE_POSITION_X;
    
    private static final boolean LogKeys = false;
    private static final boolean LogPositions = false;
    private static final boolean LogFPS = false;
	private static final boolean LogSensors = false;


	//*****************Weapon Stats*****************
	private static final long second = 1000000000l;
	/**
	 * Vertical field of view in degrees for gluPerspective outside the aimed view; every duration
	 * in this class is in nanoseconds, with second equal to 1000000000, to compare against
	 * System.nanoTime.
	 */
	private static final float NORMALFOVY = 67.0f;
	
	private static final int VIBRATIONLENGHT = 50;
	/**
	 * Two touch-downs on the selection screen less than 0.5 s apart count as a double tap.
	 */
	private static final long DOUBLETAP = 500000000l;
	
	/**
	 * Each phase of the reload and weapon-change animations lasts 0.25 s, which is also the hold
	 * after a gun change; a muzzle flash lasts 0.125 s.
	 */
	private static final long WEAPON_ALL_CHANGETIME = 250000000l;
	private static final long WEAPON_ALL_MUZZLETIME = 125000000l;
	
	//AK47
	private static final OffsetMeshWrapper WEAPON_AK47_POSITION = new OffsetMeshWrapper(0f,-10f,0f ,0.6f,-0.3f,-1f);
	private static final OffsetMeshWrapper WEAPON_AK47_IRONSIGHT = new OffsetMeshWrapper(0f,-0.037026796f,0.0f ,0.0011920779f,-0.16292828f,-0.762442f);
	private static final float WEAPON_AK47_IRONSIGHT_FOVY = 8.496413f;
	
	/**
	 * 100 ms between rounds, at most 600 per minute; single mode waits ten times this, 1 s,
	 * between rounds.
	 */
	private static final long WEAPON_AK47_SHOTTIME = (second/1000)*100;
	private static final int WEAPON_AK47_CROSSHAIR_LENGTH = 20;
	
	private static final int WEAPON_AK47_CROSSHAIR_RADIUS = 8;
	private static final int WEAPON_AK47_CROSSHAIR_RECOIL = 30;
	private static final int WEAPON_AK47_AMMO_MAX = 30;
	private static final int WEAPON_AK47_FIREMODE = MODE_FIREMODE_SINGLEAUTO;
	/**
	 * Each round pushes the gun back along z by RECOIL_PER_SHOT, clamped at RECOIL_MAX, which also
	 * scales the crosshair spread; setGunAnimation compares the ironsight limit in the aimed mode.
	 */
	private static final float WEAPON_AK47_RECOIL_PER_SHOT = 0.12f;
	private static final float WEAPON_AK47_RECOIL_MAX = 0.2f;
	private static final float WEAPON_AK47_RECOIL_MAX_IRONSIGHT = 0.1f;
	
	// MP5
	private static final OffsetMeshWrapper WEAPON_MP5_POSITION = new OffsetMeshWrapper(0f,-10f,0f ,0.6f,-0.3f,-1f);
	private static final OffsetMeshWrapper WEAPON_MP5_IRONSIGHT = new OffsetMeshWrapper(0f,0.0f,0.0f,     0.005614101f,-0.20862412f,-0.6f);
	private static final float WEAPON_MP5_IRONSIGHT_FOVY = 20.0f;
			
	/**
	 * 75187968 ns is about 75.2 ms between rounds, about 798 per minute.
	 */
	private static final long WEAPON_MP5_SHOTTIME = 75187968l;
	private static final int WEAPON_MP5_CROSSHAIR_RADIUS = 10;
	private static final int WEAPON_MP5_CROSSHAIR_LENGTH = 15;
	private static final int WEAPON_MP5_CROSSHAIR_RECOIL = 10;
	private static final int WEAPON_MP5_AMMO_MAX = 30;
	private static final int WEAPON_MP5_FIREMODE = MODE_FIREMODE_SINGLEBURSTAUTO;
	private static final float WEAPON_MP5_RECOIL_PER_SHOT = 0.1f;
	private static final float WEAPON_MP5_RECOIL_MAX = 0.12f;
	private static final float WEAPON_MP5_RECOIL_MAX_IRONSIGHT = 0.03f;
	
	//M4A1
	private static final OffsetMeshWrapper WEAPON_M4A1_POSITION = new OffsetMeshWrapper(0f,-10f,0f ,0.6f,-0.3f,-0.9f);
	private static final OffsetMeshWrapper WEAPON_M4A1_IRONSIGHT = new OffsetMeshWrapper(0f,0.0f,0.0f,0.0f,-0.16577289f,-2.0438101f);
	private static final float WEAPON_M4A1_IRONSIGHT_FOVY = 3.9132154f;
	
	/**
	 * About 85.5 ms between rounds, about 702 per minute.
	 */
	private static final long WEAPON_M4A1_SHOTTIME = 85470088l;
	private static final int WEAPON_M4A1_CROSSHAIR_RADIUS = 7;
	private static final int WEAPON_M4A1_CROSSHAIR_LENGTH = 20;
	private static final int WEAPON_M4A1_CROSSHAIR_RECOIL = 15;
	private static final int WEAPON_M4A1_AMMO_MAX = 30;
	private static final int WEAPON_M4A1_FIREMODE = MODE_FIREMODE_SINGLEBURSTAUTO;
	private static final float WEAPON_M4A1_RECOIL_PER_SHOT = 0.1f;
	private static final float WEAPON_M4A1_RECOIL_MAX = 0.15f;
	private static final float WEAPON_M4A1_RECOIL_MAX_IRONSIGHT = 0.1f;
	
	//P90
	private static final OffsetMeshWrapper WEAPON_P90_POSITION = new OffsetMeshWrapper(0f,-10f,0f ,0.8f,-0.5f,-1f);
	private static final OffsetMeshWrapper WEAPON_P90_IRONSIGHT = new OffsetMeshWrapper(0f,0.0f,0.0f,0f,-0.5f,-1f);
	private static final float WEAPON_P90_IRONSIGHT_FOVY = 20.0f;
	
	/**
	 * About 66.7 ms between rounds, 900 per minute.
	 */
	private static final long WEAPON_P90_SHOTTIME = 66666668l;
	private static final int WEAPON_P90_CROSSHAIR_RADIUS = 7;
	private static final int WEAPON_P90_CROSSHAIR_LENGTH = 20;
	private static final int WEAPON_P90_CROSSHAIR_RECOIL = 15;
	/**
	 * A magazine of 50 here and of 25 for the UMP selects the matching bullet layout in buildAmmo;
	 * every other size gets the 30-round layout.
	 */
	private static final int WEAPON_P90_AMMO_MAX = 50;
	private static final int WEAPON_P90_FIREMODE = MODE_FIREMODE_SINGLEBURSTAUTO;
	private static final float WEAPON_P90_RECOIL_PER_SHOT = 0.1f;
	private static final float WEAPON_P90_RECOIL_MAX = 0.15f;
	private static final float WEAPON_P90_RECOIL_MAX_IRONSIGHT = 0.1f;
	
	//UMP
	private static final OffsetMeshWrapper WEAPON_UMP_POSITION = new OffsetMeshWrapper(0f,-10f,0f ,0.6f,-0.3f,-1f);
	private static final OffsetMeshWrapper WEAPON_UMP_IRONSIGHT = new OffsetMeshWrapper(0f,-0.037026796f,0.0f ,0.0011920779f,-0.16292828f,-0.762442f);
	private static final float WEAPON_UMP_IRONSIGHT_FOVY = 8.496413f;
	
	private static final long WEAPON_UMP_SHOTTIME = second/10;
	private static final int WEAPON_UMP_CROSSHAIR_RADIUS = 7;
	private static final int WEAPON_UMP_CROSSHAIR_LENGTH = 20;
	private static final int WEAPON_UMP_CROSSHAIR_RECOIL = 15;
	private static final int WEAPON_UMP_AMMO_MAX = 25;
	private static final int WEAPON_UMP_FIREMODE = MODE_FIREMODE_SINGLEBURSTAUTO;
	private static final float WEAPON_UMP_RECOIL_PER_SHOT = 0.1f;
	private static final float WEAPON_UMP_RECOIL_MAX = 0.15f;
	private static final float WEAPON_UMP_RECOIL_MAX_IRONSIGHT = 0.1f;


	/**
	 * Parallel tables indexed by the WEAPON_ constants; each must keep the same order as those
	 * constants.
	 */
	private static final int WEAPONS_FIREMODE[] = { WEAPON_AK47_FIREMODE, WEAPON_MP5_FIREMODE, WEAPON_M4A1_FIREMODE, WEAPON_P90_FIREMODE, WEAPON_UMP_FIREMODE};
	private static final long WEAPONS_SHOTTIME[] = { WEAPON_AK47_SHOTTIME,WEAPON_MP5_SHOTTIME, WEAPON_M4A1_SHOTTIME, WEAPON_P90_SHOTTIME, WEAPON_UMP_SHOTTIME};
	private static final int WEAPONS_AMMO_MAX[] = { WEAPON_AK47_AMMO_MAX, WEAPON_MP5_AMMO_MAX, WEAPON_M4A1_AMMO_MAX, WEAPON_P90_AMMO_MAX, WEAPON_UMP_AMMO_MAX};
	private static final float WEAPONS_RECOIL_PER_SHOT[] = { WEAPON_AK47_RECOIL_PER_SHOT, WEAPON_MP5_RECOIL_PER_SHOT, WEAPON_M4A1_RECOIL_PER_SHOT, WEAPON_P90_RECOIL_PER_SHOT, WEAPON_UMP_RECOIL_PER_SHOT};
	private static final float WEAPONS_RECOIL_MAX[] = { WEAPON_AK47_RECOIL_MAX, WEAPON_MP5_RECOIL_MAX, WEAPON_M4A1_RECOIL_MAX, WEAPON_P90_RECOIL_MAX, WEAPON_UMP_RECOIL_MAX};
	private static final float WEAPONS_RECOIL_MAX_IRONSIGHT[] = { WEAPON_AK47_RECOIL_MAX_IRONSIGHT, WEAPON_MP5_RECOIL_MAX_IRONSIGHT, WEAPON_M4A1_RECOIL_MAX_IRONSIGHT, WEAPON_P90_RECOIL_MAX_IRONSIGHT, WEAPON_UMP_RECOIL_MAX_IRONSIGHT};

	private static final int WEAPONS_CROSSHAIR_LENGTH[] = { WEAPON_AK47_CROSSHAIR_LENGTH, WEAPON_MP5_CROSSHAIR_LENGTH, WEAPON_M4A1_CROSSHAIR_LENGTH, WEAPON_P90_CROSSHAIR_LENGTH, WEAPON_UMP_CROSSHAIR_LENGTH};
	private static final int WEAPONS_CROSSHAIR_RADIUS[] = { WEAPON_AK47_CROSSHAIR_RADIUS, WEAPON_MP5_CROSSHAIR_RADIUS, WEAPON_M4A1_CROSSHAIR_RADIUS, WEAPON_P90_CROSSHAIR_RADIUS, WEAPON_UMP_CROSSHAIR_RADIUS};
	private static final int WEAPONS_CROSSHAIR_RECOIL[] = { WEAPON_AK47_CROSSHAIR_RECOIL, WEAPON_MP5_CROSSHAIR_RECOIL, WEAPON_M4A1_CROSSHAIR_RECOIL, WEAPON_P90_CROSSHAIR_RECOIL, WEAPON_UMP_CROSSHAIR_RECOIL};
	/**
	 * The offset objects are shared static instances that the debug drag handlers change in place,
	 * so edits reach every Renderer and every later frame.
	 */
	private static final OffsetMeshWrapper WEAPONS_POSITION[] = { WEAPON_AK47_POSITION, WEAPON_MP5_POSITION, WEAPON_M4A1_POSITION, WEAPON_P90_POSITION, WEAPON_UMP_POSITION};
	private static final OffsetMeshWrapper WEAPONS_IRONSIGHT[] = { WEAPON_AK47_IRONSIGHT, WEAPON_MP5_IRONSIGHT, WEAPON_M4A1_IRONSIGHT, WEAPON_P90_IRONSIGHT, WEAPON_UMP_IRONSIGHT};
	private static final float WEAPONS_IRONSIGHT_FOVY[] = { WEAPON_AK47_IRONSIGHT_FOVY, WEAPON_MP5_IRONSIGHT_FOVY, WEAPON_M4A1_IRONSIGHT_FOVY, WEAPON_P90_IRONSIGHT_FOVY, WEAPON_UMP_IRONSIGHT_FOVY};
	
	/**
	 * RGBA colours passed to glColor4f; renderLaser uses the red one and renderCrosshair the
	 * crosshair one.
	 */
	private static final float laserred[] = { 1.0f, 0.0f, 0.0f, 1.0f };
	private static final float lasergreen[] = { 0.0f, 1.0f, 0.0f, 1.0f };
	private static final float laserblue[] = { 0.0f, 0.0f, 1.0f, 1.0f };
	private static final float crosshair[] = { 0.0f, 1.0f, 0.0f, 1.0f };//green

	
	/**
	 * HUD button meshes built by buildButton in init, each matching the touch Rect at the same
	 * index of buttons.
	 */
	private Mesh camera_button;
	private Mesh firemode_button;
	private Mesh left_button;
	private Mesh menu_button;
	private Mesh right_button;
	private Mesh ironsight_button;
	/**
	 * Animated offset drawn on top of the weapon's rest or ironsight offset for gun, laser and
	 * flash; updateAnimations writes its fields each frame.
	 */
	private OffsetMeshWrapper gunanimation;

    
	
	/**
	 * Only stores its arguments; all GL resources are created later on the render thread by
	 * initSplashScreen and init.
	 */
	public Renderer(CamGun context, boolean useTranslucentBackground) {
		mTranslucentBackground = useTranslucentBackground;
		this.context = context;
	}

	
	/**
	 * Loads all Assets of the Games.
	 * - The 3D-Models
	 * - Textures for the 3D-Models
	 * - Textures for Buttons
	 * - Textures for the 2D-Garbage
	 * @param gl
	 */
	private void init(GL10 gl) {
		// Runs on the render thread during the second frame, after onSurfaceChanged has set the
		// viewport size that the HUD geometry below depends on.
		try {
			sound = new SoundManager(context);
			
			long start = System.nanoTime();
			//Lade AK47
			guns[WEAPON_AK47] = MeshLoader.loadMeshFile(gl, context.getAssets().open("meshes/ak47.mesh"));
			guns[WEAPON_AK47].update((GL11)gl);
			//Lade Texturen für AK47
			Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets().open("ak47.png"));
			gunTex[WEAPON_AK47] = new SimpleTexture(gl, bitmap);
			// Each bitmap is recycled as soon as its texture is built, so the decoded images are
			// not kept alongside the textures.
			bitmap.recycle();
			
			//Lade MP5
			guns[WEAPON_MP5] = MeshLoader.loadMeshFile(gl, context.getAssets().open("meshes/mp5.mesh"));
			guns[WEAPON_MP5].update((GL11)gl);
			//Lade Texturen MP5
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("mp5.png"));
			gunTex[WEAPON_MP5] = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			
			//Lade M4A1
			guns[WEAPON_M4A1] = MeshLoader.loadMeshFile(gl, context.getAssets().open("meshes/m4a1.mesh"));
			guns[WEAPON_M4A1].update((GL11)gl);
			//Lade Texturen M4A1
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("m4a1.png"));
			gunTex[WEAPON_M4A1] = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			
			Log.d("bla", "Model loading " + (((float) System.nanoTime() - start) / 1000000000.0f) + "s");
			
			// Starts with all offsets zero, so the gun is drawn at its rest pose until an
			// animation writes to it.
			gunanimation = new OffsetMeshWrapper(0f,0f,0f,  0f,0f,0f);
			// Two-vertex line along the view axis from z -1 to z -10, drawn by renderLaser with
			// the gun's offsets.
			laserbeam = new Mesh(gl, 2, false, false, false);
			laserbeam.vertex( 0.0f, 0.0f, -1.0f );
			laserbeam.vertex( 0.0f, 0.0f, -10.0f );
			
		
			
			float muzzleheight = 0.2f;
			float muzzlewidth = 5.0f;
			muzzleflash = new Muzzleflash(gl,4, 1, muzzlewidth, muzzleheight);
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("muzzleflash1.png"));
			muzzleTex[0] = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("muzzleflash2.png"));
			muzzleTex[1] = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
						
			// Needs currentgun and the viewport size; on first load currentgun is still 0, the
			// AK47.
			buildCrosshair(gl);
			
			// Bullets are a fifteenth of the width by a twentieth of the height, 53 by 24 pixels
			// on 800 by 480; each layout builder derives its own top edge from h and
			// viewportHeight.
			bulletmeasures[0] = 5;
			bulletmeasures[1] = viewportHeight - (viewportHeight/20);
			bulletmeasures[2] = viewportWidth / 15;
			bulletmeasures[3] = viewportHeight / 20;
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("bullet.png"));
			bulletTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			
			
			
			// Each mesh here matches the Rect at the same index below; a layout change must edit
			// both, or taps and drawn buttons no longer line up. On 800 by 480 the menu button is
			// 266 by 60 at x 10.
			menu_button 	 = buildButton(gl,10						,10	,viewportWidth/3  	,viewportHeight/8);
			firemode_button  = buildButton(gl,viewportWidth/3 + 20		,10	,viewportWidth/6 ,viewportHeight/8);
			left_button 	 = buildButton(gl,(viewportWidth-viewportWidth/8) -20 -viewportWidth/8   ,10	,viewportWidth/8 	,viewportHeight/8);
			right_button 	 = buildButton(gl,(viewportWidth-viewportWidth/8) -10  ,10	,viewportWidth/8 	,viewportHeight/8);
			camera_button    = buildButton(gl,(viewportWidth/2) + 30				,10	,viewportWidth/8  	,viewportHeight/8);
			ironsight_button = buildButton(gl,(viewportWidth-viewportWidth/8) -10 ,viewportHeight/8 + 20	,viewportWidth/8 	,viewportHeight/8);
			
			// Rects are in view coordinates with y growing downward, the same numbers buildButton
			// flips for drawing.
			buttons[0] = makeRect(10			,10	,viewportWidth/3,viewportHeight/8);
			buttons[1] = makeRect(viewportWidth/3 + 20,10,viewportWidth/6 ,viewportHeight/8);
			buttons[2] = makeRect(((viewportWidth-viewportWidth/8) -20 -viewportWidth/8)	,10	,viewportWidth/8  	,viewportHeight/8);
			buttons[3] = makeRect(((viewportWidth-viewportWidth/8) -10) ,10	,viewportWidth/8 	,viewportHeight/8);
			buttons[4] = makeRect(((viewportWidth/2)+30)						,10	,viewportWidth/8  	,viewportHeight/8);
			buttons[5] = makeRect(((viewportWidth-viewportWidth/8) -10) ,((viewportHeight/8) + 20)		,viewportWidth/8 	,viewportHeight/8);
			
			
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("selectgun.png"));
			selgunTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("thisone.png"));
			thisoneTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("auto.png"));
			autoTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("burst.png"));
			burstTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("single.png"));
			singleTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("left.png"));
			leftTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("right.png"));
			rightTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("camera.png"));
			cameraTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			

			bitmap = BitmapFactory.decodeStream(context.getAssets().open("ironsight.png"));
			ironTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
			
			
			
			
			if(DebugPosition) {
				mode = MODE_NORMAL;
			} else
			if(DebugIronSight) {
				mode = MODE_NORMAL_IRONSIGHT;
			}
			
			// Reached only when every load above succeeded; render checks this flag right after
			// calling init.
			assetsLoaded = true;
		} catch (IOException e) {
			// A missing or unreadable asset finishes the activity; assetsLoaded stays false, so
			// render freezes on return.
			e.printStackTrace();
			context.finish();
		}
		catch (java.lang.OutOfMemoryError e) {
			// Running out of memory also leaves assetsLoaded false; the dialog cannot be
			// dismissed, and its button finishes the activity.
			e.printStackTrace();
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Not enough free memory. Close some programs and try again.")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                context.finish();
			           }
			       });
			// The render thread has no Looper, so the UI thread creates and shows the dialog.
			context.runOnUiThread(new Runnable() {
				public void run() {
					builder.create().show();
				}
			});
		}
		lasttime = System.nanoTime();
	}
	
	/**
	 * Rebuilds the four crosshair arms for currentgun; must run on the render thread, which is why
	 * other code only sets crosshairrebuild.
	 */
	private void buildCrosshair(GL10 gl){
		// Old arm meshes are disposed first so repeated rebuilds on gun changes do not leave them
		// allocated.
		if(crosshairdown != null){
			crosshairdown.dispose(gl);
		}
		if(crosshairup != null){
			crosshairup.dispose(gl);
		}
		if(crosshairleft != null){
			crosshairleft.dispose(gl);
		}
		if(crosshairright != null){
			crosshairright.dispose(gl);
		}
		crosshairdown = new Mesh(gl, 2, false, false, false);
		crosshairup = new Mesh(gl, 2, false, false, false);
		crosshairleft = new Mesh(gl, 2, false, false, false);
		crosshairright = new Mesh(gl, 2, false, false, false);
		// Each arm spans RADIUS to RADIUS + LENGTH pixels from the centre; for the AK47 on 800 by
		// 480 the down arm runs from y 212 to 232 at x 400. The centre uses integer division, so
		// odd sizes round down.
		float xmiddle = (viewportWidth /2);
		float ymiddle = (viewportHeight /2);
		crosshairdown.vertex( xmiddle, ymiddle-(WEAPONS_CROSSHAIR_RADIUS[currentgun]+WEAPONS_CROSSHAIR_LENGTH[currentgun]), 0.0f );
		crosshairdown.vertex( xmiddle, ymiddle-WEAPONS_CROSSHAIR_RADIUS[currentgun], 0.0f );
		crosshairleft.vertex( xmiddle-(WEAPONS_CROSSHAIR_RADIUS[currentgun]+WEAPONS_CROSSHAIR_LENGTH[currentgun]), ymiddle, 0.0f );
		crosshairleft.vertex( xmiddle-WEAPONS_CROSSHAIR_RADIUS[currentgun], ymiddle, 0.0f );
		crosshairright.vertex( xmiddle+(WEAPONS_CROSSHAIR_RADIUS[currentgun]+WEAPONS_CROSSHAIR_LENGTH[currentgun]), ymiddle, 0.0f );
		crosshairright.vertex( xmiddle+WEAPONS_CROSSHAIR_RADIUS[currentgun], ymiddle, 0.0f );
		crosshairup.vertex( xmiddle, ymiddle+(WEAPONS_CROSSHAIR_RADIUS[currentgun]+WEAPONS_CROSSHAIR_LENGTH[currentgun]), 0.0f );
		crosshairup.vertex( xmiddle, ymiddle+WEAPONS_CROSSHAIR_RADIUS[currentgun], 0.0f );
		crosshairrebuild = false;
	}
	
	/**
	 * ACHTUNG: NICHT LÖSCHEN!
	 */
	public void onDrawFrame(GL10 gl) {
		// All frame work is in render; GLSurfaceView calls this once per frame on its render
		// thread.
		render(gl);
	}
	
	/**
	 * Where the magic happenes.
	 * The Method controls all other rendering methods.
	 * Make sure to enable/disable renderer settings in the other methods.
	 * @param gl
	 */
	private void render(GL10 gl){
		/*BEGIN PreAssets Rendering*/
		if(!splashLoaded){
			// Runs on the first frame only; builds the splash mesh and texture shown until init
			// finishes.
			initSplashScreen(gl);
		}
		// While frozen nothing is rebuilt, animated or drawn; only a pending screenshot is served
		// below.
		if(!renderFreeze){
			// Deferred rebuilds requested by input handlers run here, on the thread that owns the
			// GL context.
			if(crosshairrebuild){
				buildCrosshair(gl);	
			}
			if(ammorebuild){
				buildAmmo(gl,bulletmeasures[0],bulletmeasures[1],bulletmeasures[2],bulletmeasures[3]);
			}
			// Animations advance before drawing, so every draw call this frame sees the same pose.
			updateAnimations(gl);
			//WAIT FOR FIRST ASSETS FRAME AND THEN INIT ASSETS
			if(!assetsLoaded){
				// First frame: draw the splash and return, so it is on screen while the next frame
				// runs the slow init.
				if(!firstframeRendered){
					renderSplashScreen(gl);
					context.mGLSurfaceView.postInvalidate();
					return;
				}
				else{
					//Init Assets
					Log.d("bla", "Loading...");
					// Second frame: load everything, then release the splash mesh and texture,
					// which are not drawn again.
					init(gl);
					splashmesh.dispose(gl);
					if(splashTex != null){
						splashTex.dispose(gl);
					}
					if(!assetsLoaded){
						// A failed load finishes the activity or shows its message; nothing more
						// is drawn or loaded.
						stopRender();
						return;
					}
				}
			}
			// Each 3D path clears the buffers and sets its own projection; renderHUD then draws in
			// 2D over the result.
			switch(mode){
				case MODE_WEAPONSELECTION: {
					renderSelectionScreen(gl);
				}break;
				case MODE_NORMAL: {
					renderGun(gl);
					renderMuzzleflash(gl);
				}	break;
				case MODE_NORMAL_LASERSCOPE: {
					renderGun(gl);
					renderLaser(gl);
					renderMuzzleflash(gl);
				} break;
				case MODE_NORMAL_IRONSIGHT: {
					renderAimedGun(gl);
					renderMuzzleflash(gl);
				}	break;
				default:{
					
				}
			}
			renderHUD(gl);
		}
		// Rendering freezes before the frame is captured; after a successful capture renderFreeze
		// stays set until resumeRender runs, while a failed capture resumes at once.
		if(screenshot){
			try {
				stopRender();
				context.makeScreenshot(gl,viewportWidth,viewportHeight);
				screenshot = false;
			} catch (IOException e) {
				e.printStackTrace();
				screenshot = false;
				resumeRender();
			}
		}
	}
	
	
	
	/**
	 * Draws the pixel-space overlay with origin bottom left: buttons on every screen, plus bullets
	 * and crosshair in game. Ends with blending off and depth testing on.
	 */
	private void renderHUD(GL10 gl){
		gl.glMatrixMode(GL10.GL_PROJECTION);	
		gl.glLoadIdentity();
		// One unit per pixel with y pointing up, which is why buildButton flips the touch y
		// coordinates.
		GLU.gluOrtho2D(gl, 0.0f, viewportWidth, 0.0f, viewportHeight);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnable(GL10.GL_BLEND);	// Turn Blending On
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
		// Depth testing off so the overlay draws over the 3D scene wherever it lands.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);		
		
		// The selection screen has no fire-mode or ironsight button, and its menu button uses the
		// thisone texture instead of selectgun.
		if (mode == MODE_WEAPONSELECTION) {
			thisoneTex.bind(gl);
			renderButton(gl, menu_button, buttonpushed[0]);
			leftTex.bind(gl);
			renderButton(gl, left_button, buttonpushed[2]);
			rightTex.bind(gl);
			renderButton(gl, right_button, buttonpushed[3]);
			cameraTex.bind(gl);
			renderButton(gl, camera_button, buttonpushed[4]);
			
		} else if (mode == MODE_NORMAL || mode == MODE_NORMAL_LASERSCOPE
				|| mode == MODE_NORMAL_IRONSIGHT){
			selgunTex.bind(gl);
			renderButton(gl, menu_button, buttonpushed[0]);
			// A fire-mode value other than these three leaves the previous texture bound, so the
			// button shows the menu texture.
			switch(firemode){
				case MODE_FIREMODE_SINGLE:
					singleTex.bind(gl);
				break;
				case MODE_FIREMODE_BURST:
					burstTex.bind(gl);
				break;
				case MODE_FIREMODE_AUTO:
					autoTex.bind(gl);
				break;
			}
			renderButton(gl, firemode_button, buttonpushed[1]);
			leftTex.bind(gl);
			renderButton(gl, left_button, buttonpushed[2]);
			rightTex.bind(gl);
			renderButton(gl, right_button, buttonpushed[3]);
			cameraTex.bind(gl);
			renderButton(gl, camera_button, buttonpushed[4]);
			ironTex.bind(gl);
			renderButton(gl, ironsight_button, buttonpushed[5]);
			
			renderAmmo(gl);
		}
		// Crosshair only in the unaimed modes; texturing is turned off so the lines draw in plain
		// colour.
		if((mode == MODE_NORMAL) || (mode == MODE_NORMAL_LASERSCOPE)){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			renderCrosshair(gl);
		}
		
		gl.glDisable(GL10.GL_BLEND);	// Turn Blending Off
		gl.glEnable(GL10.GL_DEPTH_TEST);	
	}
	
	/**
	 * Draws each arm shifted outward by crosshair_offset and undoes each shift right after it, so
	 * the modelview matrix ends as it started.
	 */
	private void renderCrosshair(GL10 gl){
		// ani_delay is above zero only during the hold after a reload or gun change, so the
		// crosshair is hidden then.
		if(ani_delay <= 0){
			gl.glColor4f(crosshair[0], crosshair[1], crosshair[2], crosshair[3]);
			gl.glTranslatef(0.f, crosshair_offset, 0.f);
			crosshairup.render(gl, PrimitiveType.Lines);
			gl.glTranslatef(0.f, -crosshair_offset, 0.f);
			gl.glTranslatef(0.f, -crosshair_offset, 0.f);
			crosshairdown.render(gl, PrimitiveType.Lines);
			gl.glTranslatef(0.f, crosshair_offset, 0.f);
			gl.glTranslatef(crosshair_offset, 0.f, 0.f);
			crosshairright.render(gl, PrimitiveType.Lines);
			gl.glTranslatef(-crosshair_offset, 0.f, 0.f);
			gl.glTranslatef(-crosshair_offset, 0.f, 0.f);
			crosshairleft.render(gl, PrimitiveType.Lines);
			gl.glTranslatef(crosshair_offset, 0.f, 0.f);
		}
	}
	
	/**
	 * Moves gunanimation by wall-clock time since anistart, so speed does not depend on frame
	 * rate. TO interpolates toward ani_pos0 + ani_pos and runs the ani_mode action at its end;
	 * FROM interpolates back once any hold has passed.
	 */
	private void updateAnimations(GL10 gl){
		//Animation Update
		if(ani_direction != DIRECTION_NONE){
			// Spread follows the z push: for the AK47 at the 0.2 clamp it is 0.2 / 0.2 * 30 = 30
			// pixels, at 0.06 it is 9. It is computed during change animations too, whose z offset
			// of 0.5 gives 75.
			crosshair_offset = gunanimation.positionZ/WEAPONS_RECOIL_MAX[currentgun]*WEAPONS_CROSSHAIR_RECOIL[currentgun];
			long deltaT = System.nanoTime()-anistart;
			if(ani_direction == DIRECTION_TO){
				// Fraction of the TO phase elapsed; it can exceed 1 when a frame arrives late.
				float progress = deltaT/(float)aniduration1;
				// Recoil turns back when its time is up or when the push reaches the weapon's
				// maximum, and z is clamped to that maximum so pose and crosshair stop there.
				if(ani_is_shot && ((progress >=1) || (gunanimation.positionZ >= WEAPONS_RECOIL_MAX[currentgun]))){
					ani_direction = DIRECTION_FROM;
					anistart = System.nanoTime();
					if(gunanimation.positionZ >= WEAPONS_RECOIL_MAX[currentgun]){
						gunanimation.positionZ = WEAPONS_RECOIL_MAX[currentgun];
					}
				}else if(ani_is_change && (progress >= 1)){
					// A reload refills the magazine at the far point, then holds for one second
					// (ani_delay) before the gun comes back.
					if(ani_mode == ANIMODE_RELOAD){
						ammo = WEAPONS_AMMO_MAX[currentgun];
						ani_direction = DIRECTION_FROM;
						anistart = System.nanoTime();
						ani_delay = second;
					}else if(ani_mode == ANIMODE_NEXTWEAPON){
						// The gun index changes only here, at the far end of the animation.
						// ani_is_change blocks a second change until this one finishes, but the
						// selection screen may have moved the index since nextWeapon checked the
						// bound, so it is checked again.
						if(currentgun+1 < guns.length){
							currentgun++;
						}
						ammo = WEAPONS_AMMO_MAX[currentgun];
						sound.playBoltSound(currentgun);
						// The bullet mesh depends on the new gun's magazine size, so it is rebuilt
						// right away; this already runs on the render thread.
						bullets.dispose(gl);
						buildAmmo(gl, bulletmeasures[0], bulletmeasures[1], bulletmeasures[2], bulletmeasures[3]);

						ani_direction = DIRECTION_FROM;
						anistart = System.nanoTime();
						// Keeps the new gun at the far point for the change time before it swings
						// back.
						ani_delay = WEAPON_ALL_CHANGETIME;
					}else if(ani_mode == ANIMODE_PREVWEAPON){
						if(currentgun > 0){
							currentgun--;
						}
						ammo = WEAPONS_AMMO_MAX[currentgun];
						sound.playBoltSound(currentgun);
						bullets.dispose(gl);
						buildAmmo(gl, bulletmeasures[0], bulletmeasures[1], bulletmeasures[2], bulletmeasures[3]);

						ani_direction = DIRECTION_FROM;
						anistart = System.nanoTime();
						ani_delay = WEAPON_ALL_CHANGETIME;
					}else if(ani_mode == ANIMODE_TO_IRONSIGHT){
						mode = MODE_NORMAL_IRONSIGHT;	
						//Reset Position
						ani_direction = DIRECTION_NONE;
						gunanimation.positionX = ani_pos0[0];
						gunanimation.positionY = ani_pos0[1];
						gunanimation.positionZ = ani_pos0[2];
						gunanimation.rotationangleX = ani_pos0[3];
						gunanimation.rotationangleY = ani_pos0[4];
						gunanimation.rotationangleZ = ani_pos0[5];
						ani_is_change = false;
						ani_hasfovY = false;
						
					}else if(ani_mode == ANIMODE_FROM_IRONSIGHT){
						mode = MODE_NORMAL;
						//Reset Position
						ani_direction = DIRECTION_NONE;
						gunanimation.positionX = ani_pos0[0];
						gunanimation.positionY = ani_pos0[1];
						gunanimation.positionZ = ani_pos0[2];
						gunanimation.rotationangleX = ani_pos0[3];
						gunanimation.rotationangleY = ani_pos0[4];
						gunanimation.rotationangleZ = ani_pos0[5];
						ani_is_change = false;
						ani_hasfovY = false;
					}
					// Every finished change phase requests a crosshair rebuild, since the gun may
					// have changed.
					crosshairrebuild = true;
					
					
				}else{
					// Entering ironsight interpolates from zero rather than from ani_pos0 and
					// narrows the field of view from NORMALFOVY by ani_fovY times progress; every
					// other mode interpolates from the saved pose.
					switch(ani_mode){
						case ANIMODE_TO_IRONSIGHT:{
							gunanimation.positionX = ani_pos[0]*(progress);
							gunanimation.positionY = ani_pos[1]*(progress);
							gunanimation.positionZ = ani_pos[2]*(progress);
							gunanimation.rotationangleX = ani_pos[3]*(progress);
							gunanimation.rotationangleY = ani_pos[4]*(progress);
							gunanimation.rotationangleZ = ani_pos[5]*(progress);
							// For example, ani_fovY 58.5 at progress 0.5 gives 67 - 29.25 = 37.75
							// degrees.
							ani_fovY2 = NORMALFOVY-(ani_fovY*progress);
							Log.d("bla","fovyyyy" + ani_fovY2);
							Log.d("bla","ziel fovY" + WEAPONS_IRONSIGHT_FOVY[currentgun]);
							Log.d("bla","start fovY"+ NORMALFOVY);
						}break;
						default:{
							gunanimation.positionX = ani_pos0[0]+ani_pos[0]*(progress);
							gunanimation.positionY = ani_pos0[1]+ani_pos[1]*(progress);
							gunanimation.positionZ = ani_pos0[2]+ani_pos[2]*(progress);
							gunanimation.rotationangleX = ani_pos0[3]+ani_pos[3]*(progress);
							gunanimation.rotationangleY = ani_pos0[4]+ani_pos[4]*(progress);
							gunanimation.rotationangleZ = ani_pos0[5]+ani_pos[5]*(progress);
						}
					}
				}
			}else if(ani_direction == DIRECTION_FROM && ani_delay <= 0){
				// Measured from the FROM start, or from the end of the hold when there was one.
				float progress = deltaT/(float)aniduration2;
				// Recoil ends when z is back at 0, not when time runs out; a single AK47 round
				// returns from 0.12 to 0 in 200 ms.
				if(ani_is_shot && (gunanimation.positionZ <= 0)){
					ani_direction = DIRECTION_NONE;
					gunanimation.positionZ = 0;
					crosshair_offset = 0;
					ani_is_shot = false;
				}else if(ani_is_change && (progress > 1)){
					ani_direction = DIRECTION_NONE;
					gunanimation.positionX = ani_pos0[0];
					gunanimation.positionY = ani_pos0[1];
					gunanimation.positionZ = ani_pos0[2];
					gunanimation.rotationangleX = ani_pos0[3];
					gunanimation.rotationangleY = ani_pos0[4];
					gunanimation.rotationangleZ = ani_pos0[5];
					ani_is_change = false;
				}else{
					// Linear return: progress 0 gives ani_pos0 + ani_pos and progress 1 gives
					// ani_pos0; recoil keeps going below ani_pos0 until z reaches 0.
					gunanimation.positionX = ani_pos0[0] + ani_pos[0] - ani_pos[0]*(progress);
					gunanimation.positionY = ani_pos0[1] + ani_pos[1] - ani_pos[1]*(progress);
					gunanimation.positionZ = ani_pos0[2] + ani_pos[2] - ani_pos[2]*(progress);
					gunanimation.rotationangleX = ani_pos0[3] + ani_pos[3] - ani_pos[3]*(progress);
					gunanimation.rotationangleY = ani_pos0[4] + ani_pos[4] - ani_pos[4]*(progress);
					gunanimation.rotationangleZ = ani_pos0[5] + ani_pos[5] - ani_pos[5]*(progress);
				}
			}else if(deltaT > ani_delay){
				ani_delay = 0;
				anistart = System.nanoTime();
			}
		}
	}
	

	/**
	 * Same as the other overload, but also makes renderGun use an animated field of view narrowed
	 * by fovY.
	 */
	private void setGunAnimation(float xpos,float ypos, float zpos, float xrot, float yrot, float zrot, float fovY, long duration1, long duration2){
		ani_hasfovY = true;
		ani_fovY = fovY;
		setGunAnimation(xpos, ypos, zpos, xrot, yrot, zrot, duration1, duration2);
	}
	
	/**
	 * Starts a TO phase now with the given offset and phase lengths; the current pose becomes the
	 * start pose unless a round arrives while recoil is already past the mode's limit.
	 */
	private void setGunAnimation(float xpos,float ypos, float zpos, float xrot, float yrot, float zrot, long duration1, long duration2) {
		ani_direction = DIRECTION_TO;
		anistart = System.nanoTime();
		
		aniduration1 = duration1;
		aniduration2 = duration2;
		ani_pos[0] = xpos;
		ani_pos[1] = ypos;
		ani_pos[2] = zpos;
		ani_pos[3] = xrot;
		ani_pos[4] = yrot;
		ani_pos[5] = zrot;
		// && binds tighter than ||, so this reads: not a shot, or neither limit is exceeded; in
		// MODE_NORMAL_LASERSCOPE neither limit test applies, so the pose is always saved.
		if (!ani_is_shot
				|| !((mode == MODE_NORMAL) && (gunanimation.positionZ > WEAPONS_RECOIL_MAX[currentgun]))
				&& !((mode == MODE_NORMAL_IRONSIGHT) && (gunanimation.positionZ > WEAPONS_RECOIL_MAX_IRONSIGHT[currentgun]))) {
			// Recoil is not in progress so save the current position before shot
			ani_pos0[0] = gunanimation.positionX;
			ani_pos0[1] = gunanimation.positionY;
			ani_pos0[2] = gunanimation.positionZ;
			ani_pos0[3] = gunanimation.rotationangleX;
			ani_pos0[4] = gunanimation.rotationangleY;
			ani_pos0[5] = gunanimation.rotationangleZ;
		}
	}
	
	/**
	 * Shoot BANG!
	 */
	private void shot(){
		// Fires only when no change animation runs and the weapon's shot time has passed since the
		// last round.
		if(!ani_is_change && (lastshot+WEAPONS_SHOTTIME[currentgun] < System.nanoTime())){
			// An empty magazine starts a reload instead; single mode then waits ten shot times
			// after any round, 1 s for the AK47.
			if(ammo <= 0){
				reloadWeapon();
			}else if((firemode == MODE_FIREMODE_SINGLE) && (lastshot+((WEAPONS_SHOTTIME[currentgun])*10) > System.nanoTime())){
				//Only 1 Shot, then wait for ten times the shottime...
			}
			else{
				// Burst mode: three rounds, then a pause of ten shot times counted from the last
				// round; burstcount restarts once the pause has passed.
				if((firemode == MODE_FIREMODE_BURST) && (burstcount >= 3)){
					//Only 3 shots, then wait for ten times the shottime....
					if(lastshot+((WEAPONS_SHOTTIME[currentgun])*10) < System.nanoTime()){
						burstcount = 0;
					}else{
						return;
					}
				}
				context.mVibrator.vibrate(VIBRATIONLENGHT);
				// Counted in every mode, so switching to burst after several rounds can begin with
				// a pause.
				burstcount++;
				showMuzzleflash = true;
				// Advances to the next flash texture and wraps, so the two textures take turns.
				currentMuzzleflash++;
				if(currentMuzzleflash == muzzleTex.length){
					currentMuzzleflash = 0;
				}
				muzzleflashStart = System.nanoTime();
				lastshot = System.nanoTime();
				// Set before setGunAnimation, which reads it to decide whether to keep the saved
				// start pose.
				ani_is_shot = true;
				switch (mode) {
					case MODE_NORMAL: {
						// Recoil rises over one shot time and returns over two.
						setGunAnimation(0f, 0f, WEAPONS_RECOIL_PER_SHOT[currentgun], 0f, 0f, 0f, WEAPONS_SHOTTIME[currentgun],2*WEAPONS_SHOTTIME[currentgun]);
					}
						break;
					case MODE_NORMAL_LASERSCOPE: {
						setGunAnimation(0f, 0f, WEAPONS_RECOIL_PER_SHOT[currentgun], 0f, 0f, 0f,    WEAPONS_SHOTTIME[currentgun], 2*WEAPONS_SHOTTIME[currentgun]);
					}
						break;
				// Aimed recoil pushes a third as far, 0.04 for the AK47.
				case MODE_NORMAL_IRONSIGHT: {
					setGunAnimation(0f, 0f, WEAPONS_RECOIL_PER_SHOT[currentgun]/3f, 0f, 0, 0f,WEAPONS_SHOTTIME[currentgun],2*WEAPONS_SHOTTIME[currentgun]);//FROM und TO
				}
					break;
				}	
				ammo--;
				sound.playShotSound(currentgun);	
			}		
		}
	}
	
	/**
	 * Loads the SplashScreen
	 * @param gl
	 */
	private void initSplashScreen(GL10 gl){
		// Two triangles covering the viewport in pixel coordinates; texture v runs from 1 at the
		// bottom edge to 0 at the top.
		splashmesh = new Mesh(gl, 6, false, true, false);
		splashmesh.texCoord(0.0f, 1.0f);
		splashmesh.vertex(0, 0, 0);
		splashmesh.texCoord(1.0f, 1.0f);
		splashmesh.vertex(viewportWidth, 0, 0);
		splashmesh.texCoord(0.0f, 0.0f);
		splashmesh.vertex(0, viewportHeight, 0);
		splashmesh.texCoord(1.0f, 1.0f);
		splashmesh.vertex(viewportWidth, 0, 0);
		splashmesh.texCoord(1.0f, 0.0f);
		splashmesh.vertex(viewportWidth, viewportHeight, 0);
		splashmesh.texCoord(0.0f, 0.0f);
		splashmesh.vertex(0, viewportHeight, 0);
		// A failed splash load is only logged; splashTex stays null and the mesh is drawn without
		// a texture bound.
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets().open(
			"splash.jpg"));
			splashTex = new SimpleTexture(gl, bitmap);
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set even when loading failed, so the splash is built only once.
		splashLoaded = true;
	}
	
	/**
	 * Renders the SplashScreen
	 * @param gl
	 */
	private void renderSplashScreen(GL10 gl){
		// The perspective setup is replaced at once by the orthographic one below; only the 2D
		// projection affects the splash.
		gl.glClear( GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT );
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, NORMALFOVY, ratio, 0.01f, 100f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_PROJECTION);	
		gl.glLoadIdentity();
		GLU.gluOrtho2D(gl, 0.0f, viewportWidth, 0.0f, viewportHeight);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnable(GL10.GL_BLEND);	// Turn Blending On
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		if(splashTex != null){
			splashTex.bind(gl);
		}
		splashmesh.render(gl);
		gl.glDisable(GL10.GL_BLEND);	// Turn Blending Off
		gl.glEnable(GL10.GL_DEPTH_TEST);	
		// Tells render the splash has been shown, so the next frame runs init.
		firstframeRendered = true;
	}
	
	/**
	 * Draws the current gun with the normal field of view, or the animated one while ani_hasfovY
	 * is set, at its rest offset plus gunanimation.
	 */
	private void renderGun(GL10 gl) {
		// Switch to 3D Mode
		gl.glClear( GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT );
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		if(ani_hasfovY){
			GLU.gluPerspective(gl, ani_fovY2, ratio, 0.01f, 100f);
		}else{
			GLU.gluPerspective(gl, NORMALFOVY, ratio, 0.01f, 100f);
		}
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gunTex[currentgun].bind(gl);
		
		// Render the gun at its animated offset
		gunanimation.render(gl, guns[currentgun],  WEAPONS_POSITION[currentgun], PrimitiveType.Triangles);
	}

	/**
	 * Aimed view: a narrow per-weapon field of view, 8.5 degrees for the AK47 against 67 normally,
	 * and the ironsight offset instead of the rest offset.
	 */
	private void renderAimedGun(GL10 gl) {
		// Aiming down the Sights
		gl.glClear( GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT );
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, WEAPONS_IRONSIGHT_FOVY[currentgun], ratio, 0.01f, 100f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gunTex[currentgun].bind(gl);
		gunanimation.render(gl, guns[currentgun],  WEAPONS_IRONSIGHT[currentgun], PrimitiveType.Triangles);
	}

	/**
	 * Draws the laser in red with the gun's rest offset and animation, so it follows recoil; it
	 * runs after renderGun and keeps that projection.
	 */
	private void renderLaser(GL10 gl) {
		// laserscope rendern
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(laserred[0], laserred[1], laserred[2], laserred[3]);
		gunanimation.render(gl, laserbeam, WEAPONS_POSITION[currentgun], PrimitiveType.Lines);
	}
	
	/**
	 * Shows the flash for WEAPON_ALL_MUZZLETIME after a round, in four frames by quarters: at 40
	 * ms of 125 ms the ratio is 0.32, which selects frame 2.
	 */
	private void renderMuzzleflash(GL10 gl){
		if(showMuzzleflash){
			int framenr = 1;
			// Animate Muzzleflash
			if((System.nanoTime()-muzzleflashStart)/(float)WEAPON_ALL_MUZZLETIME > 1){
				showMuzzleflash = false;
			}else{
				if((System.nanoTime()-muzzleflashStart)/(float)WEAPON_ALL_MUZZLETIME > 0.75){
					framenr = 4;
				}else if((System.nanoTime()-muzzleflashStart)/(float)WEAPON_ALL_MUZZLETIME > 0.5){
					framenr = 3;
				}else if((System.nanoTime()-muzzleflashStart)/(float)WEAPON_ALL_MUZZLETIME > 0.25){
					framenr = 2;
				}else if((System.nanoTime()-muzzleflashStart)/(float)WEAPON_ALL_MUZZLETIME <= 0.25){
					framenr = 1;
				}
				// Draw the flash from both sides and blended
				gl.glDisable(GL10.GL_CULL_FACE);
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
				// The flash takes the same offset as the gun in the current mode, so it follows
				// the gun in both views.
				if((mode == MODE_NORMAL) || (mode == MODE_NORMAL_LASERSCOPE)){
					gunanimation.render(gl, muzzleflash, framenr, muzzleTex[currentMuzzleflash], 
							WEAPONS_POSITION[currentgun], PrimitiveType.Triangles);
				}else if(mode == MODE_NORMAL_IRONSIGHT){
					gunanimation.render(gl, muzzleflash, framenr, muzzleTex[currentMuzzleflash], 
							WEAPONS_IRONSIGHT[currentgun], PrimitiveType.Triangles);
				}
				// Restore the render state
				gl.glDisable(GL10.GL_BLEND);
				gl.glEnable(GL10.GL_CULL_FACE);
			}
		}
	}

	/**
	 * Draws only the current gun model 1.5 units ahead, turned by mAngle about the vertical axis;
	 * gunanimation does not apply here.
	 */
	private void renderSelectionScreen(GL10 gl) {
		gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		GLU.gluPerspective(gl, NORMALFOVY, ratio, 0.01f, 100.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(0.0f, 0.0f, -1.5f);
		gl.glRotatef(mAngle, 0.0f, 1.0f, 0.0f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gunTex[currentgun].bind(gl);
		guns[currentgun].render(gl, PrimitiveType.Triangles);
		// Auto-rotation pauses while a finger is down, leaving the angle to the drag; its speed is
		// per frame, not per second.
		if (!isTouchedATM) {
			mAngle += 1.2f;
		}
	}
	
	/**
	 * Builds the bullet mesh on first use, then draws only the rounds left at six vertices each,
	 * skipping the spent ones from the start; for 30 rounds with 28 left it passes 12 and 168.
	 */
	private void renderAmmo(GL10 gl){
		if(bullets == null){
			buildAmmo(gl, bulletmeasures[0], bulletmeasures[1], bulletmeasures[2], bulletmeasures[3]);
		}
		bulletTex.bind(gl);
		bullets.render(gl, PrimitiveType.Triangles,(WEAPONS_AMMO_MAX[currentgun]-ammo)*6,ammo*6);
	}

	/**
	 * Stores the size for the HUD and the aspect ratio; the projection set here is replaced by
	 * every draw path each frame, and HUD meshes built in init keep their original size.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		ratio = (float) width / height;
		viewportWidth = width;
		viewportHeight = height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-ratio, ratio, -1f, 1f, 0f, -100f);
	}

	/**
	 * Clears to fully transparent black in translucent mode and to opaque white otherwise.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable( GL10.GL_DITHER );

		/*
		 * Some one-time OpenGL initialization can be made here probably based
		 * on features of this particular context
		 */
		 gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
		 GL10.GL_FASTEST);

		if (mTranslucentBackground) {
			gl.glClearColor(0, 0, 0, 0);
		} else {
			gl.glClearColor(1, 1, 1, 1);
		}
	}
	
		
	/**
	 * Returns false, leaving events unconsumed, until assets are loaded or while frozen; otherwise
	 * handles every event and returns true.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(renderFreeze || !assetsLoaded){
			return false;
		}
		// Debug editing: horizontal drag distance times the per-pixel step changes the field
		// chosen by DebugMode.
		if(DebugPosition){
			if(event.getAction() == MotionEvent.ACTION_MOVE){
				if (lastTouchX != 0) {
					switch(DebugMode){
						case DEBUGMODE_POSITION_X:{
							WEAPONS_POSITION[currentgun].positionX +=DebugPositionDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_POSITION_Y:{
							WEAPONS_POSITION[currentgun].positionY +=DebugPositionDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_POSITION_Z:{
							WEAPONS_POSITION[currentgun].positionZ +=DebugPositionDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_ROTATION_X:{
							WEAPONS_POSITION[currentgun].rotationangleX +=DebugRotationDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_ROTATION_Y:{
							WEAPONS_POSITION[currentgun].rotationangleY +=DebugRotationDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_ROTATION_Z:{
							WEAPONS_POSITION[currentgun].rotationangleZ +=DebugRotationDeltaPerPixel * (event.getX() - lastTouchX);
						}break;	
					}
				}	
				lastTouchX = event.getX();
				Log.d("bla","WEAPON_POSITION -> "+ WEAPONS_POSITION[currentgun].toString());	
			}else{
				lastTouchX = 0;
			}
		}else
		if(DebugIronSight){
			// Same as the block above for the aimed offset, plus the field of view in FOVY mode.
			if(event.getAction() == MotionEvent.ACTION_MOVE){
				if (lastTouchX != 0) {
					switch(DebugMode){
						case DEBUGMODE_POSITION_X:{
							WEAPONS_IRONSIGHT[currentgun].positionX +=DebugPositionDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_POSITION_Y:{
							WEAPONS_IRONSIGHT[currentgun].positionY +=DebugPositionDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_POSITION_Z:{
							WEAPONS_IRONSIGHT[currentgun].positionZ +=DebugPositionDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_ROTATION_X:{
							WEAPONS_IRONSIGHT[currentgun].rotationangleX +=DebugRotationDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_ROTATION_Y:{
							WEAPONS_IRONSIGHT[currentgun].rotationangleY +=DebugRotationDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_ROTATION_Z:{
							WEAPONS_IRONSIGHT[currentgun].rotationangleZ +=DebugRotationDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
						case DEBUGMODE_FOVY:{
							WEAPONS_IRONSIGHT_FOVY[currentgun] += DebugRotationDeltaPerPixel * (event.getX() - lastTouchX);
						}break;
					}
				}	
				lastTouchX = event.getX();
				Log.d("bla","WEAPON_IRONSIGHT -> "+ WEAPONS_IRONSIGHT[currentgun].toString());
				Log.d("bla","WEAPON_IRONSIGHT_FOVY -> "+ WEAPONS_IRONSIGHT_FOVY[currentgun]);
			}else{
				lastTouchX = 0;
			}
			
		}else{
			// Normal play: a touch outside every button fires on down and on each move, limited by
			// the timing checks in shot; buttons only look pressed until the finger lifts.
			isTouchedATM = true;
			switch (event.getAction()) {
			
				case MotionEvent.ACTION_DOWN: {
					switch(mode){
						case MODE_WEAPONSELECTION:{
							if(buttons[0].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[0] = true;
							}else if(buttons[2].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[2] = true;
							}else if(buttons[3].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[3] = true;
							}else if(buttons[4].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[4] = true;
							}else{
								// A double tap outside the buttons on the selection screen picks
								// the gun, as the menu button does.
								if(System.nanoTime()-lasttap < DOUBLETAP){
									changeWeapon();
								}
							}
							// Updated on every touch-down on this screen, including presses on
							// buttons.
							lasttap = System.nanoTime();
						}break;
						case MODE_NORMAL:
						case MODE_NORMAL_LASERSCOPE:
						case MODE_NORMAL_IRONSIGHT:{
							if(buttons[0].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[0] = true;
							}else if(buttons[1].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[1] = true;
							}else if(buttons[2].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[2] = true;
							}else if(buttons[3].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[3] = true;
							}else if(buttons[4].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[4] = true;
							}else if(buttons[5].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[5] = true;
							}else{
								shot();
							}
						}break;
					}
				}
				break;
				case MotionEvent.ACTION_MOVE: {
					switch(mode){
						case MODE_WEAPONSELECTION:{
							if (lastTouchX != 0) {
								// Dragging turns the model one degree per pixel of horizontal
								// movement.
								mAngle += event.getX() - lastTouchX;
							}
							lastTouchX = event.getX();
						}break;
						case MODE_NORMAL:
						case MODE_NORMAL_LASERSCOPE:
						case MODE_NORMAL_IRONSIGHT:{
							// Sliding onto a button marks it pressed; sliding anywhere else keeps
							// firing.
							if(buttons[0].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[0] = true;
							}else if(buttons[1].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[1] = true;
							}else if(buttons[2].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[2] = true;
							}else if(buttons[3].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[3] = true;
							}else if(buttons[4].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[4] = true;
							}else if(buttons[5].contains((int)event.getX(), (int)event.getY())){
								buttonpushed[5] = true;
							}else{
								shot();
							}
						}break;
					}
				}break;
				
				// The action belongs to the button under the finger when it lifts, whichever was
				// pressed first; lifting over no button only clears the pressed states.
				case MotionEvent.ACTION_UP: {
					if(buttons[0].contains((int)event.getX(), (int)event.getY())){
						buttonpushed[0] = false;
						switch(mode){
							case MODE_WEAPONSELECTION:{
								changeWeapon();
							}break;
							case MODE_NORMAL:
							case MODE_NORMAL_LASERSCOPE:
							case MODE_NORMAL_IRONSIGHT:{
								// In game the menu button goes back to the selection screen.
								mode = MODE_WEAPONSELECTION;
							}break;
						}
					}else if(buttons[1].contains((int)event.getX(), (int)event.getY())){
						buttonpushed[1] = false;
						switch(mode){
							case MODE_NORMAL:
							case MODE_NORMAL_LASERSCOPE:
							case MODE_NORMAL_IRONSIGHT:{
								// Cycles AUTO to SINGLE to BURST and back to AUTO.
								if(firemode == MODE_FIREMODE_AUTO){
									firemode = MODE_FIREMODE_SINGLE;
								}else if(firemode == MODE_FIREMODE_BURST){
									firemode = MODE_FIREMODE_AUTO;
								}else if(firemode == MODE_FIREMODE_SINGLE){
									firemode = MODE_FIREMODE_BURST;
								}
							}break;
						}
					}else if(buttons[2].contains((int)event.getX(), (int)event.getY())){
						prevWeapon();
					}else if(buttons[3].contains((int)event.getX(), (int)event.getY())){
						nextWeapon();
					}else if(buttons[4].contains((int)event.getX(), (int)event.getY())){
						// Only a request; render takes the screenshot on its own thread.
						screenshot = true;
					}else if(buttons[5].contains((int)event.getX(), (int)event.getY())){
						switchAimMode();
					}
						
					for(int i = 0; i < buttonpushed.length; i++){
						buttonpushed[i] = false;
					}
					isTouchedATM = false;
					lastTouchX = 0;
				}
				break;
				
				// A cancelled or outside touch resets drag and pressed state without triggering
				// any button.
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:{
					isTouchedATM = false;
					lastTouchX = 0;
						
					for(int i = 0; i < buttonpushed.length; i++){
						buttonpushed[i] = false;
					}
				}break;
			}

		}
		return true;
	}
	
	/**
	 * Enters normal mode with a full magazine for the current gun; the bullet mesh and the
	 * crosshair are rebuilt on the GL thread on the next frame.
	 */
	private void changeWeapon(){
		mode = MODE_NORMAL;
		ammo = WEAPONS_AMMO_MAX[currentgun];
		ammorebuild = true;
		crosshairrebuild = true;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Low-pass filtered sensor values, starting at zero, and the reading minus that estimate; only
	 * onSensorChanged writes them.
	 */
	private float[] gravity = new float[3];
	private float[] linear_acceleration = new float[3];
	
	/**
	 * Each event moves the estimate by 0.8 old plus 0.2 new: from zero with a steady 9.81 reading,
	 * gravity is 1.96 after one event and 3.53 after two.
	 */
	public void onSensorChanged(SensorEvent event) {
		// The factor 0.8 is calculated as t / (t + dT)
	    // with t, the low-pass filter's time-constant
	    // and dT, the event delivery rate
		
		gravity[0] = 0.8f * gravity[0] + (1 - 0.8f) * event.values[0];
		gravity[1] = 0.8f * gravity[1] + (1 - 0.8f) * event.values[1];
		gravity[2] = 0.8f * gravity[2] + (1 - 0.8f) * event.values[2];

		// The reading minus the filtered part; it is large right after a change and shrinks as the
		// filter catches up.
		linear_acceleration[0] = event.values[0] - gravity[0];
		linear_acceleration[1] = event.values[1] - gravity[1];
		linear_acceleration[2] = event.values[2] - gravity[2];
		
		// Keeps a copy of the raw values and the event timestamp.
		lastvalues = event.values.clone();
		oldtime = event.timestamp;

	}

	/**
	 * Returns true, consuming every key including back, before loading and while frozen; otherwise
	 * handles the key and returns false.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(!assetsLoaded || renderFreeze){
			return true;
		}
		// If debug and center key is pressed
		if((DebugPosition || DebugIronSight ) && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)){
			// The centre key steps through position X, Y, Z and then rotation X, Y, Z; only
			// ironsight debugging adds the FOV step before wrapping.
			switch(DebugMode){
				case DEBUGMODE_POSITION_X:{
					DebugMode = DEBUGMODE_POSITION_Y;
					Log.d("bla","DEBUGMODE_POSITION_Y");
				}break;
				case DEBUGMODE_POSITION_Y:{
					DebugMode = DEBUGMODE_POSITION_Z;
					Log.d("bla","DEBUGMODE_POSITION_Z");
				}break;
				case DEBUGMODE_POSITION_Z:{
					DebugMode = DEBUGMODE_ROTATION_X;
					Log.d("bla","DEBUGMODE_ROTATION_X");
				}break;
				case DEBUGMODE_ROTATION_X:{
					DebugMode = DEBUGMODE_ROTATION_Y;
					Log.d("bla","DEBUGMODE_ROTATION_Y");
				}break;
				case DEBUGMODE_ROTATION_Y:{
					DebugMode = DEBUGMODE_ROTATION_Z;
					Log.d("bla","DEBUGMODE_ROTATION_Z");
				}break;
				case DEBUGMODE_ROTATION_Z:{
					if(DebugPosition){
						DebugMode = DEBUGMODE_POSITION_X;
						Log.d("bla","DEBUGMODE_POSITION_X");
					}else{
						DebugMode = DEBUGMODE_FOVY;
						Log.d("bla","DEBUGMODE_FOVY");
					}
				}break;
				case DEBUGMODE_FOVY:{
					DebugMode = DEBUGMODE_POSITION_X;
					Log.d("bla","DEBUGMODE_POSITION_X");
				}break;
			}
			
		}
			
		// Back steps one screen outward; on the selection screen it finishes the activity.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			// Menu key is ignored
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			switch(mode){
				case MODE_WEAPONSELECTION:{
					context.finish();
				}break;
				case MODE_NORMAL:{
					mode = MODE_WEAPONSELECTION;
				}break;
				case MODE_NORMAL_LASERSCOPE:{
					mode = MODE_NORMAL;
				}break;
				case MODE_NORMAL_IRONSIGHT:{
					mode = MODE_NORMAL;	
				}break;
			}
		}else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			prevWeapon();
		}else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			nextWeapon();
		}
		// Key events are not consumed here, so they are passed on
		return false;
	}

	/**
	 * On the selection screen steps the index right away, stopping at the last gun; in game it
	 * starts the change animation only when a next gun exists and no change or recoil runs, and
	 * the index moves at the far point.
	 */
	public void nextWeapon() {
		if(mode == MODE_WEAPONSELECTION){
			if(currentgun+1 < guns.length){
				currentgun++;
			}	
		}
		if((mode != MODE_WEAPONSELECTION)){
			if(currentgun+1 < guns.length && !ani_is_change && !ani_is_shot){
				//Init Animation
				ani_is_change = true;
				ani_mode = ANIMODE_NEXTWEAPON;
				setGunAnimation(0f,0f,0.5f, -30f,0f,0f, WEAPON_ALL_CHANGETIME,WEAPON_ALL_CHANGETIME);
			}
		}
	}
	
	/**
	 * Mirror of nextWeapon toward index 0.
	 */
	private void prevWeapon(){
		if(mode == MODE_WEAPONSELECTION){
			if(currentgun > 0){
				currentgun--;
			}
		}
		if((mode != MODE_WEAPONSELECTION)){
			if(currentgun > 0 && !ani_is_change && !ani_is_shot){
				//Init Animation
				ani_is_change = true;
				ani_mode = ANIMODE_PREVWEAPON;
				setGunAnimation(0f,0f,0.5f, -30f,0f,0f, WEAPON_ALL_CHANGETIME,WEAPON_ALL_CHANGETIME);
			}
		}
	}
	
	/**
	 * Plays the reload sound at once and starts the reload animation, which refills at its far
	 * point; ignored on the selection screen or while another animation runs, so shot starts it
	 * again on a later tap.
	 */
	private void reloadWeapon(){
		if((mode != MODE_WEAPONSELECTION)){
			if(!ani_is_change && !ani_is_shot){
				sound.playReloadSound(currentgun);
				//Init Animation
				ani_is_change = true;
				ani_mode = ANIMODE_RELOAD;
				setGunAnimation(0f,0f,0.5f, -30f,0f,0f, WEAPON_ALL_CHANGETIME,WEAPON_ALL_CHANGETIME);
			}
		}
	}

	/**
	 * Switches straight between normal and ironsight mode without an animation; other modes stay
	 * unchanged.
	 */
	private void switchAimMode() {
		if(mode == MODE_NORMAL){
			mode = MODE_NORMAL_IRONSIGHT;
			
		}else if(mode == MODE_NORMAL_IRONSIGHT){
			mode = MODE_NORMAL;

		}
	}
	
	/**
	 * Twelve vertices for two states: the first six map the top half of the texture (v 0 to 0.49)
	 * for released, the next six the bottom half (v 0.5 to 1) for pressed. Touch y is flipped:
	 * with height 480, y 10 and h 60 become GL y 470 down to 410.
	 */
	private Mesh buildButton(GL10 gl, int x, int y, int w, int h){
		y = y-viewportHeight;
		y= y*-1;
		h= h*-1;
		Mesh button = new Mesh(gl, 12, false, true, false);
		button.texCoord(0.0f, 0.0f);
		button.vertex(x, y, 0);
		button.texCoord(0f, 0.49f);
		button.vertex(x, y + h, 0);
		button.texCoord(1.0f, 0.0f);
		button.vertex(x+w, y, 0);
		button.texCoord(1.0f, 0.0f);
		button.vertex(x+w, y, 0);
		button.texCoord(0f, 0.49f);
		button.vertex(x, y + h, 0);
		button.texCoord(1f, 0.49f);
		button.vertex(x+w, y + h, 0);
		button.texCoord(0.0f, 0.5f);
		button.vertex(x, y, 0);
		button.texCoord(0f, 1.0f);
		button.vertex(x, y + h, 0);
		button.texCoord(1.0f, 0.5f);
		button.vertex(x+w, y, 0);
		button.texCoord(1.0f, 0.5f);
		button.vertex(x+w, y, 0);
		button.texCoord(0f, 1.0f);
		button.vertex(x, y + h, 0);
		button.texCoord(1f, 1.0f);
		button.vertex(x+w, y + h, 0);
		
		return button;
	}
	
	/**
	 * Replaces the bullet mesh with the layout for the current gun's magazine size; called from
	 * render, renderAmmo and updateAnimations, all on the render thread.
	 */
	private void buildAmmo(GL10 gl, int x, int y, int w, int h){
		if(bullets != null){
			bullets.dispose(gl);
		}
		// Chosen by magazine size: 50 and 25 have their own layouts, and every other size uses the
		// 30-round one.
		if(WEAPONS_AMMO_MAX[currentgun] == 50){
			bullets = buildAmmo50(gl, x, y, w, h);
		}else if(WEAPONS_AMMO_MAX[currentgun] == 25){
			bullets = buildAmmo25(gl, x, y, w, h);
		}else{
			bullets = buildAmmo30(gl, x, y, w, h);
		}
		ammorebuild = false;
	}

	/**
	 * Two columns of 15 bullets, w by h each: bullets 1 to 15 go down the column at x + w and 16
	 * to 30 down the column at x, both from viewportHeight - 5h. With height 480 (h 24) they span
	 * y 360 down to 24; the incoming y is replaced.
	 */
	private Mesh buildAmmo30(GL10 gl, int x, int y, int w, int h){
		y = viewportHeight - (h*5);
		Mesh bullets = new Mesh(gl, 180, false, true, false);
		int oldy = y;
		x += w;
		// Order matters: renderAmmo skips spent bullets from the start of the mesh, so the x + w
		// column empties first, from its top.
		for(int i = 1; i <= 30; i++){
			if(i < 16 || i > 16){
				bullets.texCoord(0.0f, 0.0f);
				bullets.vertex(x, y, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, y, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, y+h, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, y, 0);
				bullets.texCoord(1f, 1.0f);
				bullets.vertex(x+w, y+h, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, y+h, 0);		
				y -= h;
			}else if(i == 16){
				x -= w;
				bullets.texCoord(0.0f, 0.0f);
				bullets.vertex(x, oldy, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, oldy, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, oldy+h, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, oldy, 0);
				bullets.texCoord(1f, 1.0f);
				bullets.vertex(x+w, oldy+h, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, oldy+h, 0);			
				y = oldy-h;
			}
		}
		return bullets;
	}
	
	
	/**
	 * Three columns: bullets 1 to 16 at x + 2w start one row below viewportHeight - 4h, 17 to 33
	 * at x + w and 34 to 50 at x start at viewportHeight - 4h. With height 480 (h 24) the first
	 * spans y 360 to 0 and the others 384 to 0.
	 */
	private Mesh buildAmmo50(GL10 gl, int x, int y, int w, int h){
		y = viewportHeight - (h*4);
		Mesh bullets = new Mesh(gl, 300, false, true, false);
		int oldy = y;
		y -= h;
		x += w*2;
		for(int i = 1; i <= 50; i++){
			if(i < 17 || (i > 17 && i < 34) || i > 34){
				bullets.texCoord(0.0f, 0.0f);
				bullets.vertex(x, y, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, y, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, y+h, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, y, 0);
				bullets.texCoord(1f, 1.0f);
				bullets.vertex(x+w, y+h, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, y+h, 0);		
				y -= h;
			}else if(i == 17 || i == 34){
				x -= w;
				bullets.texCoord(0.0f, 0.0f);
				bullets.vertex(x, oldy, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, oldy, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, oldy+h, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, oldy, 0);
				bullets.texCoord(1f, 1.0f);
				bullets.vertex(x+w, oldy+h, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, oldy+h, 0);			
				y = oldy-h;
			}
		}
		return bullets;
	}
	
	
	/**
	 * Two columns: bullets 1 to 10 at x + w start at viewportHeight - 10h, and 11 to 25 at x start
	 * at viewportHeight - 5h; with height 480 (h 24) they span y 240 to 24 and 360 to 24.
	 */
	private Mesh buildAmmo25(GL10 gl, int x, int y, int w, int h){
		int oldy = viewportHeight - (h*5);
		y= oldy;
		Mesh bullets = new Mesh(gl, 150, false, true, false);
		x += w;
		y -= h*5;
		for(int i = 1; i <= 25; i++){
			if(i < 11 || i > 11){
				bullets.texCoord(0.0f, 0.0f);
				bullets.vertex(x, y, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, y, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, y+h, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, y, 0);
				bullets.texCoord(1f, 1.0f);
				bullets.vertex(x+w, y+h, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, y+h, 0);		
				y -= h;
			}else if(i == 11){
				x -= w;
				bullets.texCoord(0.0f, 0.0f);
				bullets.vertex(x, oldy, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, oldy, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, oldy+h, 0);
				bullets.texCoord(1.0f, 0.0f);
				bullets.vertex(x+w, oldy, 0);
				bullets.texCoord(1f, 1.0f);
				bullets.vertex(x+w, oldy+h, 0);
				bullets.texCoord(0f, 1.0f);
				bullets.vertex(x, oldy+h, 0);			
				y = oldy-h;
			}
		}
		return bullets;
	}
	
	/**
	 * Rect from left, top, width and height; Rect.contains counts right and bottom as outside.
	 */
	private Rect makeRect(int x, int y, int w, int h){
		return new Rect(x,y,x+w,y+h);
	}
	
	/**
	 * Draws the pressed or released half of a buildButton mesh by passing offset 6 or 0, six
	 * vertices each.
	 */
	private void renderButton(GL10 gl, Mesh button, boolean pushed){
		if(pushed){
			button.render(gl, PrimitiveType.Triangles,6,6);
		}else{
			button.render(gl, PrimitiveType.Triangles,0,6);
		}
	}
	
	/**
	 * Freezes frame work and input handling; render still serves a pending screenshot.
	 */
	public void stopRender(){
		renderFreeze = true;
	}
	
	/**
	 * Clears a freeze set by stopRender, including the one left by a successful screenshot.
	 */
	public void resumeRender(){
		renderFreeze = false;
	}
}
