/*
 * Ties the device camera to this view's surface through the SurfaceHolder callbacks that the
 * constructor registers on its own holder, so the holder alone decides when each step runs. The
 * callbacks share mCamera: it is null until surfaceCreated, set while the surface lives, and null
 * again after surfaceDestroyed.
 */
package com.vallalin.camweapons3d;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the live camera picture. The camera is opened when the surface is created, previews once
 * the surface has its size and is released when the surface is destroyed.
 */
public class CamPreview extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Public so other code can reach the open camera; that code must check for null, which holds
     * whenever no surface exists.
     */
    public Camera mCamera;

    public CamPreview( final Context context )
    {
        super( context );
        this.getHolder().addCallback( this );
        // Devices before Android 3.0 show a camera preview only on a push-buffer surface.
        this.getHolder().setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }

    @Override
    public void surfaceCreated( final SurfaceHolder holder )
    {
        this.mCamera = Camera.open();
        try
        {
            this.mCamera.setPreviewDisplay( holder );
        }
        catch( final IOException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged( final SurfaceHolder holder,
                                final int format,
                                final int width,
                                final int height )
    {
        // Runs on every size or format change, not only the first, and relies on surfaceCreated
        // having set mCamera.
        this.mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed( final SurfaceHolder holder )
    {
        this.mCamera.stopPreview();
        this.mCamera.release();
        this.mCamera = null;
    }
}
