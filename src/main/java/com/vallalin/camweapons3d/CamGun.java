/*
 * Runs a fullscreen landscape screen that lays a translucent OpenGL view over a live camera
 * preview and keeps the screen awake with a wake lock. Touch, key and accelerometer input all go
 * to the Renderer. makeScreenshot first reads the current GL frame into a bitmap, then asks the
 * camera for a photo. The photo callback scales the photo to the GL size, draws the GL image over
 * it and writes a JPEG to the next free numbered file. Every path then restarts the camera preview
 * and calls resumeRender. The wake lock and the accelerometer listener are paired across onResume
 * and onPause.
 */
package com.vallalin.camweapons3d;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CamGun extends Activity
{
    /**
     * Holds the activity itself so the toasts inside anonymous callbacks, where this is the
     * callback, still get a Context.
     */
    private Context   context;

    private Renderer  mRenderer;

    public GLSurfaceView  mGLSurfaceView;

    private CamPreview mPreview;

    public Vibrator   mVibrator;

    /**
     * Screen-dim wake lock, acquired in onCreate and onResume and released in onPause; the isHeld
     * checks keep acquire and release from stacking on this reference-counted lock.
     */
    private PowerManager.WakeLock wl;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        this.context = this;

        this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        // requestWindowFeature has to run before setContentView below, or Android throws.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                   WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // init global stuff
        this.mVibrator = (Vibrator) this.getSystemService( Context.VIBRATOR_SERVICE );

        // init Renderer, GLSurfaceView, etc. stuff
        this.mGLSurfaceView = new GLSurfaceView( this );
        // An 8-bit alpha channel plus a 16-bit depth buffer and no stencil; the alpha is what lets
        // transparent GL pixels reveal the camera image under them.
        this.mGLSurfaceView.setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        this.mRenderer = new Renderer( this, true );
        this.mGLSurfaceView.setRenderer( this.mRenderer );
        // The translucent surface format is the other half of that: without it the GL view would
        // paint opaque over the preview.
        this.mGLSurfaceView.getHolder().setFormat( PixelFormat.TRANSLUCENT );
        // The same Renderer object is the touch listener here, the key handler in onKeyDown and
        // the accelerometer listener in onResume.
        this.mGLSurfaceView.setOnTouchListener( this.mRenderer );

        // init camera stuff and show camera preview
        this.mPreview = new CamPreview( this );

        this.setContentView( this.mGLSurfaceView );
        // The GL view is the content root and the preview is added as a second child of the same
        // content frame.
        this.addContentView( this.mPreview, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                        ViewGroup.LayoutParams.WRAP_CONTENT ) );


        final PowerManager pm = (PowerManager) this.getApplicationContext()
                                                    .getSystemService( Context.POWER_SERVICE );
        this.wl = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "CamGun" );
        if( !this.wl.isHeld() )
        {
            this.wl.acquire();
        }
    }

    /**
     * Must be called on the GL thread with the context current, since glReadPixels reads from it;
     * width and height should be the surface size so the overlay and the photo line up.
     */
    public void makeScreenshot( final GL10 gl,
                                final int width,
                                final int height ) throws IOException
    {
        // The GL frame is captured before takePicture so the overlay matches the moment the shot
        // was triggered, not the later moment the photo arrives.
        final Bitmap openglscreener = this.OpenGLScreenshot( gl, width, height );
        Log.d( "bla", "OpenGL w=" + openglscreener.getWidth() + " h="
                      + openglscreener.getHeight() );

        try
        {
            // takePicture returns at once, and the photo arrives later in onPictureTaken; only the
            // JPEG callback is given, shutter and raw are null.
            this.mPreview.mCamera.takePicture( null, null, new Camera.PictureCallback()
            {
                @Override
                public void onPictureTaken( final byte[] data, final Camera camera )
                {
                    try
                    {
                        Bitmap rawbitmap = BitmapFactory.decodeByteArray( data, 0, data.length );
                        Log.d( "bla", "cam raw w=" + rawbitmap.getWidth() + " h="
                                      + rawbitmap.getHeight() );
                        // Stretches the photo to the GL size without keeping its aspect ratio, for
                        // example a 2048x1536 photo becomes 800x480, so the pixel at (x, y) in
                        // both images matches.
                        Bitmap bitmap = Bitmap.createScaledBitmap( rawbitmap, width, height, true );
                        Log.d( "bla", "cam scaled w=" + bitmap.getWidth() + " h="
                                      + bitmap.getHeight() );
                        final String filepath = CamGun.this.getNextScreenshotFile();
                        final FileOutputStream fos = new FileOutputStream( filepath );
                        final Canvas c = new Canvas();
                        c.setBitmap( bitmap );
                        // Drawn at the origin over the scaled photo, so opaque GL pixels cover the
                        // photo and transparent ones leave it visible.
                        c.drawBitmap( openglscreener, 0, 0, null );
                        bitmap.compress( Bitmap.CompressFormat.JPEG, 90, fos );
                        fos.flush();
                        fos.close();

                        Log.d( "bla", "screenshot to file done" );

                        // The camera stops its preview after takePicture, so it is restarted here
                        // and in the failure branch below.
                        CamGun.this.mPreview.mCamera.startPreview();
                        CamGun.this.mRenderer.resumeRender();
                        Toast.makeText( CamGun.this.context, "Screenshot taken (" + filepath + ")",
                                        Toast.LENGTH_SHORT ).show();
                    }
                    catch( final IOException e )
                    {
                        e.printStackTrace();
                        Toast.makeText( CamGun.this.context, "Screenshot failed",
                                        Toast.LENGTH_SHORT ).show();
                        CamGun.this.mPreview.mCamera.startPreview();
                        CamGun.this.mRenderer.resumeRender();
                    }
                }
            } );
        }
        catch( final Exception e )
        {
            e.printStackTrace();
            try
            {
                // This runs on the GL thread, which has no Looper, so the UI thread shows the toast.
                this.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText( CamGun.this.context, "Screenshot failed", Toast.LENGTH_SHORT ).show();
                    }
                } );
                this.mRenderer.resumeRender();
                // The restart is wrapped in its own try because the camera may be the very thing
                // that failed.
                this.mPreview.mCamera.startPreview();
            }
            catch( final Exception e1 )
            {
                e1.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( !this.wl.isHeld() )
        {
            this.wl.acquire();
        }
        final SensorManager sm = (SensorManager) this.getSystemService( Context.SENSOR_SERVICE );
        // Registered at game rate on every resume and unregistered in onPause, so the sensor runs
        // only while the activity is in front.
        sm.registerListener( this.mRenderer, sm.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ),
                             SensorManager.SENSOR_DELAY_GAME );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if( this.wl.isHeld() )
        {
            this.wl.release();
        }
        ( (SensorManager) this.getSystemService( Context.SENSOR_SERVICE ) ).unregisterListener( this.mRenderer );
    }

    @Override
    public boolean onKeyDown( final int keyCode, final KeyEvent event )
    {
        // Every key goes to the Renderer with a null view, and its return value alone decides
        // whether the event is consumed; super.onKeyDown is never called.
        return this.mRenderer.onKey( null, keyCode, event );
    }

    public Bitmap OpenGLScreenshot( final GL10 gl,
                                    final int width,
                                    final int height )
    {
        // Two full-frame int arrays, one for the raw read and one for the flipped result; at
        // 800x480 that is 384000 ints, about 1.5 MB each.
        final int[] pixels = new int[width * height];
        final int[] flipped = new int[width * height];
        final IntBuffer buffer = IntBuffer.wrap( pixels );
        buffer.position( 0 );
        gl.glReadPixels( 0, 0,
                         width,
                         height,
                         GL10.GL_RGBA,
                         GL10.GL_UNSIGNED_BYTE,
                         buffer );

        // swap red and blue channels and flip the image vertically
        for( int i = 0; i < height; i++ )
        {
            for( int j = 0; j < width; j++ )
            {
                // The loop treats each read int as red in the low byte and blue in bits 16 to 23,
                // while Bitmap wants 0xAARRGGBB. For example 0xFF3366CC gives pb 0x33, pr 0xCC0000
                // and kept bits 0xFF006600, so the result is 0xFFCC6633.
                final int pix = pixels[i * width + j];
                final int pb = (pix >> 16) & 0xff;
                final int pr = (pix << 16) & 0xff0000;
                final int pix1 = (pix & 0xff00ff00) | pr | pb;
                // GL rows start at the bottom and Bitmap rows at the top, so with height 480 row 0
                // goes to row 479.
                flipped[(height - i - 1) * width + j] = pix1;
            }
        }

        return Bitmap.createBitmap( flipped,
                                    width,
                                    height,
                                    Bitmap.Config.ARGB_8888 );
    }

    /**
     * Creates the folder on external storage if needed, then probes screenshot0.jpg,
     * screenshot1.jpg and so on, returning the first name that does not exist. If 0 and 1 exist it
     * returns screenshot2.jpg. The file itself is created later by the caller's FileOutputStream.
     */
    private String getNextScreenshotFile()
    {
        String path = Environment.getExternalStorageDirectory() + "/CamWeapons3d/";
        File f = new File( path );
        if( !f.exists() )
        {
            f.mkdir();
        }

        for( int i = 0; i < Integer.MAX_VALUE; i++ )
        {
            f = new File( path + "screenshot" + i + ".jpg" );
            if( !f.exists() )
            {
                break;
            }
        }

        Log.d( "bla", "file:" + f.getAbsolutePath() );
        return f.getAbsolutePath();
    }
}
