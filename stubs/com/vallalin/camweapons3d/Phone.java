/*
 * The renderer draws only when frames is called, on the calling thread, and the size is always
 * 800x480, whatever the host screen.
 */
package com.vallalin.camweapons3d;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Stand-in for the phone that runs an activity under Robolectric. It does the device's part: it
 * has an accelerometer, starts the activity, fires the SurfaceHolder callbacks of its plain
 * SurfaceViews (the camera preview), plays the GL thread of its GLSurfaceView with a FakeGL at
 * 800x480, delivers touches and keys, sends the app's log to standard output and has the /sdcard
 * folder of a device.
 */
public class Phone<T extends Activity>
{
    public static final int WIDTH  = 800;
    public static final int HEIGHT = 480;

    public final FakeGL gl = new FakeGL();

    public final ActivityController<T> controller;

    public final T activity;

    public GLSurfaceView glView;

    public SurfaceView preview;

    public final GLSurfaceView.Renderer renderer;

    public Phone( final Class<T> activityClass ) throws Exception
    {
        ShadowLog.stream = System.out;
        new File( "/sdcard" ).mkdirs();
        Shadows.shadowOf( (SensorManager) RuntimeEnvironment.getApplication()
                                                            .getSystemService( Context.SENSOR_SERVICE ) )
               .addSensor( ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER ) );
        this.controller = Robolectric.buildActivity( activityClass ).setup();
        this.activity = this.controller.get();
        this.findSurfaces( this.activity.getWindow().getDecorView() );
        if( this.preview != null )
        {
            final ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf( this.preview )
                                                                      .getFakeSurfaceHolder();
            for( final SurfaceHolder.Callback callback : holder.getCallbacks() )
            {
                callback.surfaceCreated( holder );
                callback.surfaceChanged( holder, PixelFormat.RGB_565, WIDTH, HEIGHT );
            }
        }
        final Field field = GLSurfaceView.class.getDeclaredField( "mRenderer" );
        field.setAccessible( true );
        this.renderer = (GLSurfaceView.Renderer) field.get( this.glView );
        // A real GLSurfaceView passes its chosen EGLConfig here, but this stub passes null.
        this.renderer.onSurfaceCreated( this.gl.gl, null );
        this.renderer.onSurfaceChanged( this.gl.gl, WIDTH, HEIGHT );
    }

    private void findSurfaces( final View view )
    {
        if( view instanceof GLSurfaceView )
        {
            this.glView = (GLSurfaceView) view;
        }
        else if( view instanceof SurfaceView )
        {
            this.preview = (SurfaceView) view;
        }
        else if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                this.findSurfaces( ( (ViewGroup) view ).getChildAt( i ) );
            }
        }
    }

    /** Draws n frames, as the GL thread does, and runs what they posted to the main thread. */
    public void frames( final int n )
    {
        for( int i = 0; i < n; i++ )
        {
            this.renderer.onDrawFrame( this.gl.gl );
            Shadows.shadowOf( Looper.getMainLooper() ).idle();
        }
    }

    /** A finger on the GL view: MotionEvent.ACTION_DOWN, ACTION_MOVE or ACTION_UP at x, y. */
    public void touch( final int action, final float x, final float y )
    {
        final long now = SystemClock.uptimeMillis();
        // Every event gets the current time as its down time, whereas on a device a move or up
        // keeps the down time of its gesture's ACTION_DOWN.
        final MotionEvent event = MotionEvent.obtain( now, now, action, x, y, 0 );
        this.glView.dispatchTouchEvent( event );
        event.recycle();
    }

    public void tap( final float x, final float y )
    {
        this.touch( MotionEvent.ACTION_DOWN, x, y );
        this.touch( MotionEvent.ACTION_UP, x, y );
    }

    public void key( final int keyCode )
    {
        this.activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, keyCode ) );
        this.activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, keyCode ) );
    }
}
