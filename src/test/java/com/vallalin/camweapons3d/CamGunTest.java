/*
 * Runs the CamGun activity through Phone, which records every GL call of each frame as an array of
 * method name and arguments, and checks what the user would see by reading those calls back.
 * Textures are told apart by the names glGenTextures returned at startup, and buttons are hit at
 * the centres of the renderer's own rectangles, read by reflection. Timed behaviour such as shot
 * spacing, bursts and reloads is tested with real sleeps and real-time frame loops, so the game
 * follows the wall clock. Sounds, toasts, dialogs and vibration are read from their Robolectric
 * shadows.
 */
package com.vallalin.camweapons3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * CamGun driven as a user would: in the phone stand-in, by touches on the GL view, keys and
 * frames. What the user gets is read from the GL calls of the last frame.
 */
@RunWith( RobolectricTestRunner.class )
public class CamGunTest
{
    // Textures in the order that the renderer loads them.
    private static final int SPLASH     = 0;
    private static final int AK47       = 1;
    private static final int MP5        = 2;
    private static final int M4A1       = 3;
    private static final int BULLET     = 6;
    private static final int SELECT_GUN = 7;
    private static final int THIS_ONE   = 8;
    private static final int AUTO       = 9;
    private static final int BURST      = 10;
    private static final int SINGLE     = 11;

    /**
     * Indexes into the renderer's private buttons array; in selection the MENU rectangle is the
     * one that enters the game, as enterGame shows.
     */
    private static final int MENU = 0, FIREMODE = 1, LEFT = 2, RIGHT = 3, CAMERA = 4, IRONSIGHT = 5;

    private Phone<CamGun> phone;

    private List<Object[]> textures;

    @Before
    public void start() throws Exception
    {
        // Two frames before any test: after them the splash has been drawn and assets are loaded,
        // as the first test checks.
        this.phone = new Phone<CamGun>( CamGun.class );
        this.phone.frames( 2 );
        // Each recorded glGenTextures call holds the generated names in its int[] argument at
        // index 2.
        this.textures = this.phone.gl.calls( "glGenTextures" );
    }

    /** Draws a frame; its calls alone stay in phone.gl.calls. */
    private void frame()
    {
        this.phone.gl.calls.clear();
        this.phone.frames( 1 );
    }

    /** Draws a frame with gl on a thread of its own without a Looper, as the device's GL thread does. */
    private static void frameOnGLThread( final Phone<CamGun> phone, final GL10 gl ) throws Exception
    {
        // Filled by the worker, so a failure on the other thread fails the test instead of being
        // lost.
        final Throwable[] thrown = new Throwable[1];
        final Thread thread = new Thread( () -> {
            try
            {
                phone.renderer.onDrawFrame( gl );
            }
            catch( final Throwable t )
            {
                thrown[0] = t;
            }
        } );
        thread.start();
        thread.join();
        if( thrown[0] != null )
        {
            throw new AssertionError( thrown[0] );
        }
        // Runs what the frame posted to the main thread, such as the toasts and dialogs that tests
        // check right after.
        Shadows.shadowOf( Looper.getMainLooper() ).idle();
    }

    /** Draws frames for ms milliseconds of real time. */
    private void play( final long ms ) throws InterruptedException
    {
        // Real time rather than a frame count, because shot timing, weapon changes and reloads
        // follow the clock; the 10 ms sleep keeps frames from spinning.
        final long end = System.nanoTime() + ms * 1000000L;
        while( System.nanoTime() < end )
        {
            this.frame();
            Thread.sleep( 10 );
        }
    }

    /** First vertex and count of the last triangles drawn in the last frame with texture k, or null. */
    private int[] drawn( final int k )
    {
        // k picks the kth glGenTextures call, and its first generated name is the texture to look
        // for.
        final int texture = ( (int[]) this.textures.get( k )[2] )[0];
        // Tracks the texture most recently bound, so each GL_TRIANGLES draw is matched to the
        // texture in use; later draws overwrite earlier ones.
        int bound = -1;
        int[] draw = null;
        for( final Object[] call : this.phone.gl.calls )
        {
            if( call[0].equals( "glBindTexture" ) )
            {
                bound = (Integer) call[2];
            }
            else if( call[0].equals( "glDrawArrays" ) && call[1].equals( GL10.GL_TRIANGLES )
                     && bound == texture )
            {
                draw = new int[] { (Integer) call[2], (Integer) call[3] };
            }
        }
        return draw;
    }

    private int lines()
    {
        int lines = 0;
        for( final Object[] draw : this.phone.gl.calls( "glDrawArrays" ) )
        {
            // Only GL_LINES draws count; in game the crosshair makes four of them.
            lines += draw[1].equals( GL10.GL_LINES ) ? 1 : 0;
        }
        return lines;
    }

    private void touch( final int action, final int button )
    {
        final Rect[] buttons = ReflectionHelpers.getField( this.phone.renderer, "buttons" );
        // Touches the button's centre in view coordinates, so the test follows the renderer's
        // layout.
        this.phone.touch( action, buttons[button].centerX(), buttons[button].centerY() );
    }

    private void press( final int button )
    {
        this.touch( MotionEvent.ACTION_DOWN, button );
        this.touch( MotionEvent.ACTION_UP, button );
    }

    private void fire()
    {
        // 400,300 is the same point that the drag and double-tap tests use; in game a tap there
        // fires.
        this.phone.tap( 400, 300 );
    }

    private int rounds()
    {
        // Each round is one six-vertex quad under the bullet texture: a draw of 180 vertices is 30
        // rounds.
        return this.drawn( BULLET )[1] / 6;
    }

    private int plays()
    {
        final SoundManager sound = ReflectionHelpers.getField( this.phone.renderer, "sound" );
        // playedSounds grows by one per SoundPool play, so the count adds up from the start of the
        // test.
        return ( (List<?>) ReflectionHelpers.getField( Shadows.shadowOf( sound.soundPool ), "playedSounds" ) ).size();
    }

    private void enterGame()
    {
        // Pressing MENU's rectangle in selection enters the game; the frame after it draws the
        // game screen.
        this.press( MENU );
        this.frame();
    }

    @Test
    public void startsWithSplashThenLoadsAssetsAndTurnsTheFirstGun() throws Exception
    {
        // The activity asks for landscape and fullscreen, and it holds a wake lock only while
        // resumed.
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, this.phone.activity.getRequestedOrientation() );
        assertTrue( ( this.phone.activity.getWindow().getAttributes().flags
                      & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
        assertTrue( ShadowPowerManager.getLatestWakeLock().isHeld() );
        this.phone.controller.pause();
        assertFalse( ShadowPowerManager.getLatestWakeLock().isHeld() );
        this.phone.controller.resume();
        assertTrue( ShadowPowerManager.getLatestWakeLock().isHeld() );

        // The first frame draws the splash over the whole view.
        assertArrayEquals( new int[] { 0, 6 }, this.drawn( SPLASH ) );
        assertTrue( (Boolean) ReflectionHelpers.getField( this.phone.renderer, "assetsLoaded" ) );
        assertFalse( this.phone.activity.isFinishing() );
        // Each sound must open with openFd, which Android refuses for compressed assets, so the
        // sounds have to be stored uncompressed.
        for( final String sound : this.phone.activity.getAssets().list( "sounds" ) )
        {
            this.phone.activity.getAssets().openFd( "sounds/" + sound ).close();
        }
        assertEquals( 10, this.phone.activity.getAssets().list( "sounds" ).length );

        this.frame();
        // After loading, selection shows the AK47 as 36 vertices together with the THIS ONE
        // button.
        assertArrayEquals( new int[] { 0, 36 }, this.drawn( AK47 ) );
        assertNotNull( this.drawn( THIS_ONE ) );
        final float angle = (Float) this.phone.gl.calls( "glRotatef" ).get( 0 )[1];
        this.frame();
        // Without input the gun turns by 1.2 degrees per frame.
        assertEquals( angle + 1.2f, (Float) this.phone.gl.calls( "glRotatef" ).get( 0 )[1], 0.001f );
    }

    @Test
    public void selectionStepsThroughTheGunsAndADragTurnsThem()
    {
        // Down and a first move set the drag start; the next move 30 pixels right turns the gun by
        // exactly 30 degrees, so no per-frame turn is added while dragging.
        this.phone.touch( MotionEvent.ACTION_DOWN, 400, 300 );
        this.phone.touch( MotionEvent.ACTION_MOVE, 400, 300 );
        this.frame();
        final float angle = (Float) this.phone.gl.calls( "glRotatef" ).get( 0 )[1];
        this.phone.touch( MotionEvent.ACTION_MOVE, 430, 300 );
        this.frame();
        assertEquals( angle + 30, (Float) this.phone.gl.calls( "glRotatef" ).get( 0 )[1], 0.001f );
        this.phone.touch( MotionEvent.ACTION_UP, 430, 300 );

        this.press( RIGHT );
        this.frame();
        assertNotNull( this.drawn( MP5 ) );
        // From the MP5 two more steps stop at the M4A1 instead of wrapping to the AK47; later, two
        // steps left stop at the AK47 in the same way.
        this.press( RIGHT );
        this.press( RIGHT );
        this.frame();
        assertNotNull( this.drawn( M4A1 ) );
        // The d-pad keys step through the same list as the buttons.
        this.phone.key( KeyEvent.KEYCODE_DPAD_LEFT );
        this.frame();
        assertNotNull( this.drawn( MP5 ) );
        this.press( LEFT );
        this.phone.key( KeyEvent.KEYCODE_DPAD_LEFT );
        this.frame();
        assertNotNull( this.drawn( AK47 ) );
        this.phone.key( KeyEvent.KEYCODE_DPAD_RIGHT );
        this.frame();
        assertNotNull( this.drawn( MP5 ) );
    }

    @Test
    public void thisOneEntersTheGameWithAFullMagazine()
    {
        this.press( RIGHT );
        this.enterGame();
        assertNotNull( this.drawn( MP5 ) );
        assertNotNull( this.drawn( SELECT_GUN ) );
        assertNull( this.drawn( THIS_ONE ) );
        // A full magazine: 180 bullet vertices, 30 rounds of six.
        assertArrayEquals( new int[] { 0, 180 }, this.drawn( BULLET ) );
    }

    @Test
    public void onlyADoubleTapWithin500msEntersTheGame() throws Exception
    {
        this.phone.tap( 400, 300 );
        // 600 ms is past the 500 ms window, so the second tap only starts a new pair, which the
        // third tap completes.
        Thread.sleep( 600 );
        this.phone.tap( 400, 300 );
        this.frame();
        assertNotNull( this.drawn( THIS_ONE ) );
        this.phone.tap( 400, 300 );
        this.frame();
        assertNotNull( this.drawn( SELECT_GUN ) );
        assertEquals( 30, this.rounds() );
    }

    @Test
    public void aTapFiresAndAnEmptyMagazineReloads() throws Exception
    {
        this.enterGame();
        this.fire();
        this.frame();
        // A shot vibrates for 50 ms and plays one sound.
        assertEquals( 50, Shadows.shadowOf( this.phone.activity.mVibrator ).getMilliseconds() );
        assertEquals( 1, this.plays() );
        // The first bullet quad is skipped: drawing starts at vertex 6 and covers 174 vertices, 29
        // rounds.
        assertArrayEquals( new int[] { 6, 174 }, this.drawn( BULLET ) );
        assertEquals( 29, this.rounds() );
        // The first shot shows the second muzzle flash texture, and the gun kicks back.
        assertNotNull( this.drawn( 5 ) );
        boolean recoil = false;
        for( final Object[] translate : this.phone.gl.calls( "glTranslatef" ) )
        {
            // Argument 3 of glTranslatef is z; a positive z on any translate counts as recoil.
            recoil |= (Float) translate[3] > 0;
        }
        assertTrue( recoil );

        while( this.rounds() > 0 )
        {
            // 105 ms between taps is enough for each one to fire, as shotsAreSpacedByTheShotTime
            // also relies on.
            Thread.sleep( 105 );
            this.fire();
            this.frame();
        }
        // Emptying the 30-round magazine took exactly 30 sounds, one per shot.
        assertEquals( 30, this.plays() );
        // The reload waits for the last recoil to end.
        this.play( 1000 );
        // On the empty magazine a tap plays one more sound; 1700 ms of frames later the magazine
        // is full.
        this.fire();
        assertEquals( 31, this.plays() );
        this.play( 1700 );
        assertEquals( 30, this.rounds() );
    }

    @Test
    public void shotsAreSpacedByTheShotTime() throws Exception
    {
        this.enterGame();
        // The second tap comes too soon after the first and fires nothing, and so does the move at
        // 410.
        this.fire();
        this.fire();
        this.phone.touch( MotionEvent.ACTION_MOVE, 410, 300 );
        this.frame();
        assertEquals( 29, this.rounds() );
        Thread.sleep( 105 );
        // A move 105 ms later fires, so moves of a held finger count as trigger pulls in the
        // default auto mode.
        this.phone.touch( MotionEvent.ACTION_MOVE, 420, 300 );
        this.frame();
        assertEquals( 28, this.rounds() );
    }

    @Test
    public void theFireModeButtonCyclesAutoSingleBurst()
    {
        this.enterGame();
        assertArrayEquals( new int[] { 0, 6 }, this.drawn( AUTO ) );
        // A down alone does not change the mode; it only shows the button's pressed quad, drawn
        // from vertex 6 instead of 0.
        this.touch( MotionEvent.ACTION_DOWN, FIREMODE );
        this.frame();
        assertArrayEquals( new int[] { 6, 6 }, this.drawn( AUTO ) );
        // The release of a full press switches the mode: AUTO to SINGLE to BURST and back to AUTO.
        this.press( FIREMODE );
        this.frame();
        assertNotNull( this.drawn( SINGLE ) );
        this.press( FIREMODE );
        this.frame();
        assertNotNull( this.drawn( BURST ) );
        this.press( FIREMODE );
        this.frame();
        assertNotNull( this.drawn( AUTO ) );
        // Switching modes spends no rounds.
        assertEquals( 30, this.rounds() );
    }

    @Test
    public void singleWaitsTenShotTimesBetweenShots() throws Exception
    {
        this.enterGame();
        this.press( FIREMODE );
        this.fire();
        // 300 ms after a single shot is too early for another; 1100 ms after it is enough.
        Thread.sleep( 300 );
        this.fire();
        this.frame();
        assertEquals( 29, this.rounds() );
        Thread.sleep( 800 );
        this.fire();
        this.frame();
        assertEquals( 28, this.rounds() );
    }

    @Test
    public void burstFiresThreeThenWaits() throws Exception
    {
        this.enterGame();
        this.press( FIREMODE );
        this.press( FIREMODE );
        // Four taps 105 ms apart yield three shots, 30 to 27; the fourth waits, and a tap 1000 ms
        // on fires again.
        for( int i = 0; i < 4; i++ )
        {
            this.fire();
            Thread.sleep( 105 );
        }
        this.frame();
        assertEquals( 27, this.rounds() );
        Thread.sleep( 1000 );
        this.fire();
        this.frame();
        assertEquals( 26, this.rounds() );
    }

    @Test
    public void aWeaponChangeInGameHandsTheNextGunWithItsOwnMagazine() throws Exception
    {
        this.enterGame();
        this.fire();
        this.press( LEFT );
        this.press( RIGHT );
        // 600 ms after the LEFT and RIGHT presses the AK47 is still drawn and only the shot has
        // sounded.
        this.play( 600 );
        assertNotNull( this.drawn( AK47 ) );
        assertEquals( 1, this.plays() );

        this.press( RIGHT );
        this.press( RIGHT );
        // After two RIGHT presses and 900 ms the MP5 is drawn with its own full 30 rounds, and one
        // more sound has played.
        this.play( 900 );
        assertNotNull( this.drawn( MP5 ) );
        assertEquals( 2, this.plays() );
        assertEquals( 30, this.rounds() );

        this.phone.key( KeyEvent.KEYCODE_DPAD_LEFT );
        // The tap during the change raises the sound count by only one, the same rise as a change
        // alone in the step before.
        this.fire();
        this.play( 900 );
        assertNotNull( this.drawn( AK47 ) );
        assertEquals( 3, this.plays() );
        // The AK47 comes back with 30 rounds, though one was fired from it at the start.
        assertEquals( 30, this.rounds() );
    }

    @Test
    public void leavingDuringAWeaponChangeKeepsTheLastGunPicked() throws Exception
    {
        this.enterGame();
        this.press( RIGHT );
        // MENU leaves the game while the change to the MP5 is in progress; the RIGHT presses in
        // selection then decide the gun.
        this.press( MENU );
        this.press( RIGHT );
        this.press( RIGHT );
        this.play( 900 );
        assertNotNull( this.drawn( M4A1 ) );
    }

    @Test
    public void ironsightAimsWithoutCrosshairAndBack()
    {
        this.enterGame();
        // In game the crosshair is four line draws; aiming removes all of them.
        assertEquals( 4, this.lines() );
        this.press( IRONSIGHT );
        this.frame();
        assertEquals( 0, this.lines() );
        assertNotNull( this.drawn( AK47 ) );
        // The aimed gun is drawn with the AK47's ironsight field of view of 8.5 degrees.
        final Object[] frustum = this.phone.gl.calls( "glFrustumf" ).get( 0 );
        // Argument 4 of glFrustumf is top, which is near times the tangent of half the field of
        // view with near 0.01: 0.01 * tan(4.248°) ≈ 0.000743.
        assertEquals( 0.01f * Math.tan( Math.toRadians( 8.496413 / 2 ) ), (Float) frustum[4], 1e-6 );
        this.press( IRONSIGHT );
        this.frame();
        assertEquals( 4, this.lines() );
    }

    @Test
    public void menuAndBackStepOutOneLevel()
    {
        this.enterGame();
        // The lower right corner of the drawn SELECT GUN button.
        this.phone.tap( 274, 68 );
        this.frame();
        assertNotNull( this.drawn( THIS_ONE ) );

        this.enterGame();
        this.press( IRONSIGHT );
        // BACK steps out one level at a time: ironsight, then game, then the activity.
        this.phone.key( KeyEvent.KEYCODE_BACK );
        this.frame();
        assertEquals( 4, this.lines() );
        this.phone.key( KeyEvent.KEYCODE_BACK );
        this.frame();
        assertNotNull( this.drawn( THIS_ONE ) );
        assertFalse( this.phone.activity.isFinishing() );
        this.phone.key( KeyEvent.KEYCODE_BACK );
        assertTrue( this.phone.activity.isFinishing() );
    }

    @Test
    public void theCameraButtonWritesNumberedScreenshots()
    {
        // Screenshots go to a CamWeapons3d folder on external storage, numbered from 0 upward, one
        // per press.
        final File folder = new File( Environment.getExternalStorageDirectory(), "CamWeapons3d" );
        for( int i = 0; i < 2; i++ )
        {
            this.press( CAMERA );
            this.frame();
            final File shot = new File( folder, "screenshot" + i + ".jpg" );
            assertTrue( shot.length() > 0 );
            // The toast carries the absolute path of the written file.
            assertEquals( "Screenshot taken (" + shot.getAbsolutePath() + ")", ShadowToast.getTextOfLatestToast() );
            this.frame();
            // The frame after the screenshot draws the scene again.
            assertNotNull( this.drawn( AK47 ) );
        }
    }

    @Test
    public void aScreenshotWithoutCameraFailsAndRenderingGoesOn() throws Exception
    {
        final ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf( this.phone.preview )
                                                                  .getFakeSurfaceHolder();
        // Calls surfaceDestroyed on every callback of the preview's holder, as if the surface had
        // gone, so the camera is released before the screenshot.
        for( final SurfaceHolder.Callback callback : holder.getCallbacks() )
        {
            callback.surfaceDestroyed( holder );
        }
        this.press( CAMERA );
        // A thread without a Looper, where Android refuses to create a Toast, so the frame has to
        // report the failure through the main looper.
        frameOnGLThread( this.phone, this.phone.gl.gl );
        assertEquals( "Screenshot failed", ShadowToast.getTextOfLatestToast() );
        this.frame();
        assertNotNull( this.drawn( AK47 ) );
    }

    @Test
    public void runningOutOfMemoryWhileLoadingTellsTheUserOnce() throws Exception
    {
        // One frame only: the splash is up and loading still lies ahead, so loading meets the
        // failing GL.
        final Phone<CamGun> phone = new Phone<CamGun>( CamGun.class );
        phone.frames( 1 );
        final GL11 gl = (GL11) Proxy.newProxyInstance( GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
                                                       ( proxy, method, args ) -> {
                                                           // glBufferData is what Mesh.update calls to store
                                                           // vertices, so loading a mesh hits the
                                                           // OutOfMemoryError; every other call goes to the
                                                           // recording GL.
                                                           if( method.getName().equals( "glBufferData" ) )
                                                           {
                                                               throw new OutOfMemoryError();
                                                           }
                                                           return method.invoke( phone.gl.gl, args );
                                                       } );
        frameOnGLThread( phone, gl );
        // A second frame after the failure must not show a second dialog.
        frameOnGLThread( phone, gl );
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals( 1, ShadowAlertDialog.getShownDialogs().size() );
        assertEquals( "Not enough free memory. Close some programs and try again.",
                      Shadows.shadowOf( dialog ).getMessage() );
        // The dialog's positive button finishes the activity once the main looper runs.
        dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        Shadows.shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( phone.activity.isFinishing() );
    }

    @Test
    public void theAccelerometerReachesTheRendererOnlyWhileResumed()
    {
        final SensorManager sensors = (SensorManager) this.phone.activity.getSystemService( Context.SENSOR_SERVICE );
        final SensorEventBuilder event = SensorEventBuilder.newBuilder()
                                                           .setSensor( sensors.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ) )
                                                           .setValues( new float[] { 9.81f, 0, 0 } );
        Shadows.shadowOf( sensors ).sendSensorEventToListeners( event.build() );
        final float[] gravity = ReflectionHelpers.getField( this.phone.renderer, "gravity" );
        // A reading of 9.81 on x leaves gravity[0] at 1.962, which is 0.2 * 9.81.
        assertEquals( 1.962f, gravity[0], 0.001f );

        this.phone.controller.pause();
        Shadows.shadowOf( sensors ).sendSensorEventToListeners( event.build() );
        // After pause the same event leaves the value unchanged.
        assertEquals( 1.962f, gravity[0], 0.001f );
    }
}
