/*
 * Loads weapon sound effects from the assets into one SoundPool when constructed and stores the
 * returned sound IDs in static fields. The play methods then pick a sound by weapon index: 0 AK47,
 * 1 MP5, 2 M4A1, and for shots only 3 P90. Any other index falls back to the AK47 sound. Each play
 * reads the music stream volume at that moment. dispose releases the pool, after which no play
 * call should be made.
 */
package com.vallalin.camweapons3d;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager
{
    SoundPool            soundPool;
    /**
     * Static, so a second SoundManager overwrites these IDs with ones from its own pool; an ID
     * whose file was never loaded stays 0.
     */
    public static int    WEAPON_AK47_SHOT;
    public static int    WEAPON_AK47_BOLT;
    public static int    WEAPON_AK47_RELOAD;
    public static int    WEAPON_MP5_SHOT;
    public static int    WEAPON_MP5_BOLT;
    public static int    WEAPON_MP5_RELOAD;
    public static int    WEAPON_M4A1_SHOT;
    public static int    WEAPON_M4A1_BOLT;
    public static int    WEAPON_M4A1_RELOAD;
    public static int    WEAPON_P90_SHOT;

    AudioManager         audioManager;

    public SoundManager( final CamGun activity )
    {
        // At most 5 streams play at once, and starting a sixth stops one that is already playing;
        // all sounds use the music stream.
        this.soundPool = new SoundPool( 5,
                                        AudioManager.STREAM_MUSIC, 0 );
        this.audioManager = (AudioManager) activity.getSystemService( Context.AUDIO_SERVICE );
        // Makes the hardware volume keys change the music stream while this activity is in front,
        // the same stream whose volume the play methods read.
        activity.setVolumeControlStream( AudioManager.STREAM_MUSIC );
        try
        {
            // SoundPool loads in the background, so a sound played just after construction may not
            // be ready yet. Since one try covers every file, a failure stops loading of all files
            // after it in this sequence.
            AssetFileDescriptor descriptor = activity.getAssets()
                                                     .openFd( "sounds/ak47-1.wav" );
            SoundManager.WEAPON_AK47_SHOT = this.soundPool.load( descriptor, 1 );
            descriptor.close();
            descriptor = activity.getAssets().openFd( "sounds/mp5-1.wav" );
            SoundManager.WEAPON_MP5_SHOT = this.soundPool.load( descriptor, 1 );
            descriptor.close();
            descriptor = activity.getAssets().openFd( "sounds/m4a1-1.wav" );
            SoundManager.WEAPON_M4A1_SHOT = this.soundPool.load( descriptor, 1 );
            descriptor.close();
            descriptor = activity.getAssets().openFd( "sounds/p90-1.wav" );
            SoundManager.WEAPON_P90_SHOT = this.soundPool.load( descriptor, 1 );
            descriptor.close();
            descriptor = activity.getAssets().openFd( "sounds/ak47_reload.wav" );
            SoundManager.WEAPON_AK47_RELOAD = this.soundPool.load( descriptor, 1 );
            descriptor.close();
            descriptor = activity.getAssets().openFd( "sounds/mp5_reload.wav" );
            SoundManager.WEAPON_MP5_RELOAD = this.soundPool.load( descriptor, 1 );
            descriptor.close();
            descriptor = activity.getAssets().openFd( "sounds/m4a1_reload.wav" );
            SoundManager.WEAPON_M4A1_RELOAD = this.soundPool.load( descriptor, 1 );
            descriptor.close();
            descriptor = activity.getAssets().openFd( "sounds/ak47_bolt.wav" );
            SoundManager.WEAPON_AK47_BOLT = this.soundPool.load( descriptor, 1 );
            descriptor.close();
            descriptor = activity.getAssets().openFd( "sounds/mp5_bolt.wav" );
            SoundManager.WEAPON_MP5_BOLT = this.soundPool.load( descriptor, 1 );
            descriptor.close();
            descriptor = activity.getAssets().openFd( "sounds/m4a1_bolt.wav" );
            SoundManager.WEAPON_M4A1_BOLT = this.soundPool.load( descriptor, 1 );
            descriptor.close();
        }
        catch( final Exception e )
        {
            // sounds that fail to load are silently skipped
        }
    }

    public void playShotSound( final int type )
    {
        // Read at each call so the current stream setting applies and is used for both the left
        // and the right channel.
        final int volume = this.audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        switch( type )
        {
            case 0:
                // Priority 1, loop 0 so the sound plays once, and rate 1.0 for normal speed; the
                // other play calls use the same values.
                this.soundPool.play( SoundManager.WEAPON_AK47_SHOT, volume, volume, 1, 0, 1.0f );
                break;
            case 1:
                this.soundPool.play( SoundManager.WEAPON_MP5_SHOT, volume, volume, 1, 0, 1.0f );
                break;
            case 2:
                this.soundPool.play( SoundManager.WEAPON_M4A1_SHOT, volume, volume, 1, 0, 1.0f );
                break;
            case 3:
                this.soundPool.play( SoundManager.WEAPON_P90_SHOT, volume, volume, 1, 0, 1.0f );
                break;
            // Any index besides 0 to 3, negative ones included, plays the AK47 shot.
            default:
                this.soundPool.play( SoundManager.WEAPON_AK47_SHOT, volume, volume, 1, 0, 1.0f );
                break;
        }
    }

    /**
     * Has no P90 case, so index 3 plays the AK47 reload just like any other unknown index.
     */
    public void playReloadSound( final int type )
    {
        final int volume = this.audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        switch( type )
        {
            case 0:
                this.soundPool.play( SoundManager.WEAPON_AK47_RELOAD, volume, volume, 1, 0, 1.0f );
                break;
            case 1:
                this.soundPool.play( SoundManager.WEAPON_MP5_RELOAD, volume, volume, 1, 0, 1.0f );
                break;
            case 2:
                this.soundPool.play( SoundManager.WEAPON_M4A1_RELOAD, volume, volume, 1, 0, 1.0f );
                break;
            default:
                this.soundPool.play( SoundManager.WEAPON_AK47_RELOAD, volume, volume, 1, 0, 1.0f );
                break;
        }
    }

    /**
     * Also has no P90 case; index 3 and any other unknown index play the AK47 bolt sound.
     */
    public void playBoltSound( final int type )
    {
        final int volume = this.audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        switch( type )
        {
            case 0:
                this.soundPool.play( SoundManager.WEAPON_AK47_BOLT, volume, volume, 1, 0, 1.0f );
                break;
            case 1:
                this.soundPool.play( SoundManager.WEAPON_MP5_BOLT, volume, volume, 1, 0, 1.0f );
                break;
            case 2:
                this.soundPool.play( SoundManager.WEAPON_M4A1_BOLT, volume, volume, 1, 0, 1.0f );
                break;
            default:
                this.soundPool.play( SoundManager.WEAPON_AK47_BOLT, volume, volume, 1, 0, 1.0f );
                break;
        }
    }

    public void dispose()
    {
        // Frees the pool and every loaded sound, leaving the static IDs pointing at a released
        // pool.
        this.soundPool.release();
    }
}
