/*
 * Converts one OBJ model from the assets into a Java-serialized mesh file on external storage,
 * then reads it back, logging how long each step took. A GLSurfaceView is set up only so the
 * loaders get a GL context on the render thread. The inner Renderer draws nothing; all the work
 * runs once, from onSurfaceCreated, and the activity finishes when it succeeds.
 */
package com.vallalin.camweapons3d;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.vallalin.camweapons3d.tools.Mesh;
import com.vallalin.camweapons3d.tools.MeshLoader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MeshconverterActivity extends Activity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        final GLSurfaceView glsv = new GLSurfaceView( this );
        glsv.setRenderer( new Renderer( this ) );
        this.setContentView( glsv );
    }

    private class Renderer implements GLSurfaceView.Renderer
    {
        private Activity mContext;

        public Renderer( final Activity ctx )
        {
            // The activity is kept so the conversion can open assets and finish it when done.
            this.mContext = ctx;
        }

        @Override
        public void onDrawFrame( final GL10 gl )
        {
        }

        @Override
        public void onSurfaceChanged( final GL10 gl, final int width, final int height )
        {
        }

        @Override
        public void onSurfaceCreated( final GL10 gl, final EGLConfig config )
        {
            // Runs on the GL thread with the context current, which loadObj and loadMeshFile
            // receive as gl; it runs again if the surface is ever recreated.
            this.ConvertOBJtoMesh( gl );
        }

        private void ConvertOBJtoMesh( final GL10 gl )
        {
            // This one name picks both the input asset mp5.obj and the output file mp5.mesh.
            final String waffe = "mp5";
            Log.d( "bla", "0/3 Starting..." + waffe );
            try
            {
                long start = System.nanoTime();
                final Mesh mesh = MeshLoader.loadObj( gl, this.mContext.getAssets()
                                                                       .open( waffe + ".obj" ) );
                // The nanosecond difference is divided as a long, so the seconds are truncated: a
                // 1.8 s load logs as 1s.
                Log.d( "bla", "1/3 Datei->Objekt Dauer: "
                              + ((System.nanoTime() - start) / 1000000000) + "s" );

                start = System.nanoTime();
                final FileOutputStream fos = new FileOutputStream( "/sdcard/" + waffe + ".mesh" );
                final ObjectOutputStream out = new ObjectOutputStream( fos );
                // ObjectOutputStream writes the whole object graph, so Mesh and every object it
                // holds must be Serializable or this throws NotSerializableException.
                out.writeObject( mesh );
                out.flush();
                fos.flush();
                out.close();
                fos.close();
                Log.d( "bla", "2/3 Objekt->Datei Dauer: "
                              + ((System.nanoTime() - start) / 1000000000) + "s" );

                start = System.nanoTime();
                final FileInputStream fis = new FileInputStream( "/sdcard/" + waffe + ".mesh" );
                // The reloaded mesh is thrown away; this step only times reading the file back.
                MeshLoader.loadMeshFile( gl, fis );

                Log.d( "bla", "3/3 Datei -> anderes Objekt Dauer: "
                              + ((System.nanoTime() - start) / 1000000000) + "s" );

                Log.d( "bla", "DONE - " + waffe );
                // Reached only on success; after an IOException the activity stays open on an
                // empty GL view.
                this.mContext.finish();
            }
            catch( final IOException e )
            {
                e.printStackTrace();
            }
        }
    }
}
