package com.vallalin.camweapons3d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts an activity in the Phone stand-in and shows its log (the README's start commands):
 * mvn -B -q test -Dtest=PhoneStart#camGun or -Dtest=PhoneStart#meshconverter
 */
@RunWith( RobolectricTestRunner.class )
public class PhoneStart
{
    @Test
    public void camGun() throws Exception
    {
        // Frame 1 draws the splash, frame 2 loads the assets, later frames the selection screen.
        final Phone<CamGun> phone = new Phone<CamGun>( CamGun.class );
        for( int frame = 1; frame <= 4; frame++ )
        {
            final int before = phone.gl.calls( "glDrawArrays" ).size();
            phone.frames( 1 );
            System.out.println( "Phone: frame " + frame + " drew "
                                + ( phone.gl.calls( "glDrawArrays" ).size() - before ) + " meshes" );
        }
    }

    @Test
    public void meshconverter() throws Exception
    {
        final Phone<MeshconverterActivity> phone = new Phone<MeshconverterActivity>( MeshconverterActivity.class );
        System.out.println( "Phone: finishing " + phone.activity.isFinishing() );
    }
}
