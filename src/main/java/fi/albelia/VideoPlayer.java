/*
 * Plays a video from a local file or a URL through MediaPlayer, which decodes into a
 * SurfaceTexture built on a natively created texture, and native code then draws each frame with a
 * GLES program into a second texture whose ID is reported to the caller. Each instance adds itself
 * to the static videoPlayers list when constructed, so the static Multithreaded methods can find
 * it by ID, and Unload takes it out again. Playback methods do nothing until Load has created the
 * MediaPlayer. MediaPlayer and SurfaceTexture listeners set frameAvailable and the video size,
 * which Update or MultithreadedUpdate then read. Events reach the VideoPlayerCallback as runnables
 * posted to a Handler on the constructing thread's looper.
 */
package fi.albelia;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import fi.albelia.gles.GlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoPlayer implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Passes positions through unchanged and flips the vertical texture coordinate: a vertex with
     * t = 0 samples at t = 1, and t = 0.25 samples at 0.75.
     */
    static final String VERTEX_SHADER = "" +
            "attribute vec4 Position;\n" + //The input vertex position in the vertex
            "attribute vec2 TexCoord;\n" + //We expect the texture coordinates from Android
            "varying  highp vec2 oTexCoord;\n" + //The output, perspective-correct texture coordinates
            "void main()\n" +
            "{\n" +
            "   gl_Position = Position;\n" +
            "   oTexCoord = vec2(TexCoord.s, 1.0 - TexCoord.t);\n" +
            "}\n";

    /**
     * Reads through samplerExternalOES because a SurfaceTexture fills an external texture, which a
     * plain sampler2D cannot sample.
     */
    static final String FRAGMENT_SHADER_EXT = "" +
            "#extension GL_OES_EGL_image_external : enable\n" +
            "#extension GL_OES_EGL_image_external_essl3 : enable\n" +
            "uniform samplerExternalOES Texture0;\n" +
            "varying highp vec2 oTexCoord;\n" +
            "void main()\n" +
            "{\n" +
            "\tgl_FragColor = texture2D( Texture0, oTexCoord );\n" +
            "}\n";

    static
    {
        // Runs once when the class initialises, so the library behind the native methods is loaded
        // before any instance can call them.
        System.loadLibrary("AlbeliaVideoPlayer");
    }

    public native int CreateSurfaceTexture( );
    public native void DeleteUnityTexture( int textureID );
    public native void RenderExternalToTexture2D(
            int surfaceTextureID,          // Native ID of the surface texture.
            int unityTextureID,            // The OpenGL texture ID used as the destination.
            int glProgramID,               // The GLES2 program ID used to do the pixel transformation.
            int width,
            int height );  // Size of the external texture and of the output.
    /**
     * MultithreadedUpdate compares the returned ID with the one passed in to tell whether the
     * texture changed.
     */
    public native int UpdateUnityTexture(int textureID, int width, int height);

    /**
     * This list is shared across threads; a search holds its lock. An entry is removed only by
     * Unload.
     */
    static List<VideoPlayer> videoPlayers = Collections.synchronizedList(new ArrayList<>());

    /**
     * Linear search under the list's own lock, which a synchronizedList needs for iteration. If
     * two players share an ID, the one added first is returned; if none matches, the result is
     * null.
     */
    static VideoPlayer getVideoPlayer(int playerID)
    {
        synchronized (videoPlayers)
        {
            for (int i=0;i<videoPlayers.size();i++)
            {
                if(videoPlayers.get(i).playerID == playerID)
                    return videoPlayers.get(i);
            }
        }
        return null;
    }

    VideoPlayerCallback callback;

    Looper unityLooper;
    Handler unityHandler;

    int playerID;

    MediaPlayer mediaPlayer;
    SurfaceTexture surfaceTexture;
    Surface surface;
    Activity unityActivity;
    String fileUrl;
    /**
     * Stays 0 until Load gets past the data-source step, and MultithreadedLoad treats any value
     * above 0 as already loaded.
     */
    int surfaceTextureID;
    /**
     * Starts at 0 and is replaced by UpdateUnityTexture; MultithreadedUpdate renders only while it
     * is above 0.
     */
    int unityTextureID;
    int shaderProgram;
    /**
     * Set by onFrameAvailable and cleared by Update or MultithreadedUpdate, which may run on
     * different threads, hence volatile.
     */
    volatile boolean frameAvailable;
    /**
     * Both stay 0 until onPrepared reads them from MediaPlayer.
     */
    int videoWidth;
    int videoHeight;
    /**
     * Keeps OnFirstFrameReady to a single delivery per player.
     */
    boolean firstFrameReady;
    /**
     * Keeps the texture sizing in MultithreadedUpdate to a single run per player.
     */
    boolean videoSizeUpdated;
    /**
     * Set by Stop so that Play prepares the player again instead of calling start on a stopped
     * MediaPlayer.
     */
    boolean stopped;

    public VideoPlayer(Activity context, String url, int pID, VideoPlayerCallback vpc)
    {
        unityActivity = context;
        fileUrl = url;
        callback = vpc;
        playerID = pID;
        // Registered before Load so the static methods can find the player by ID right away; it
        // stays listed until Unload.
        videoPlayers.add(this);
        // The constructing thread must have a Looper, because every callback event is posted to a
        // Handler built on it.
        unityLooper = Looper.myLooper();
        unityHandler = new Handler(unityLooper);
    }

    public void Load() throws SecurityException, IllegalStateException
    {
        callback.Log("Load: " + fileUrl);
        // A player left by a Load that failed is released before it is replaced.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (fileUrl.contains("file://"))
        {
            try
            {
                File videoFile = new File( fileUrl.replace("file://", "") );

                // A missing file is reported through sendError like any other failure, and Load
                // returns before any surface or GL setup, so surfaceTextureID stays 0 and
                // MultithreadedLoad may try again.
                if (videoFile.exists())
                {
                    FileInputStream fileInputStream = new FileInputStream(videoFile);
                    try
                    {
                        mediaPlayer.setDataSource(fileInputStream.getFD());
                    }
                    finally
                    {
                        // MediaPlayer lets the caller close the descriptor once setDataSource has
                        // returned, or thrown.
                        fileInputStream.close();
                    }
                }
                else throw new FileNotFoundException(videoFile.getPath());
            }catch (Exception e)
            {
                sendError(e.toString());
                return;
            }
        }
        else
        if (fileUrl.contains("://"))
        {
            // Any other scheme, such as http or rtsp, goes through the Uri overload, with the two
            // map entries passed as headers alongside the Uri.
            try
            {
                Map<String, String> videoHeaders = new HashMap<>();
                videoHeaders.put("rtsp_transport", "tcp");
                videoHeaders.put("max_analyze_duration", "500");

                mediaPlayer.setDataSource(unityActivity, Uri.parse(fileUrl), videoHeaders);
            }catch (Exception e)
            {
                sendError(e.toString());
                return;
            }
        }
        else
        {
            // A bare path such as "/sdcard/a.mp4" contains no "://", so it lands here and is
            // rejected.
            sendError("No scheme in URL: " + fileUrl);
            return;
        }

        // Unload frees this program with GLES20.glDeleteProgram.
        shaderProgram = GlUtil.createProgram( VERTEX_SHADER, FRAGMENT_SHADER_EXT );

        surfaceTextureID = CreateSurfaceTexture();
        surfaceTexture = new SurfaceTexture( surfaceTextureID );
        // The frame listener and the Surface are set up before MediaPlayer receives the Surface,
        // so frames reach onFrameAvailable from the first one on.
        surfaceTexture.setOnFrameAvailableListener( this );

        surface = new Surface( surfaceTexture );
        mediaPlayer.setSurface( surface );
        mediaPlayer.setOnPreparedListener( this );
        mediaPlayer.setOnCompletionListener( this );
        mediaPlayer.setOnErrorListener( this );
        // Returns at once; onPrepared later reads the size and starts playback, and failures
        // arrive through onError.
        mediaPlayer.prepareAsync();

        callback.Log("Created surface texture id: " + surfaceTextureID + ", now preparing async");
    }

    /**
     * Each step that can throw is caught and reported on its own, so a failed stop or release does
     * not keep the surfaces, texture or program from being freed.
     */
    public void Unload()
    {
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                try
                {
                    mediaPlayer.stop();
                }catch (Exception e)
                {
                    sendError(e.toString());
                }

            }
            try
            {
                mediaPlayer.release();
            }catch (Exception e)
            {
                sendError(e.toString());
            }
            mediaPlayer = null;
        }
        // After this, getVideoPlayer no longer finds the player, so the static methods only log
        // for its ID.
        videoPlayers.remove(this);
        if (surface != null)
        {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null)
        {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        DeleteUnityTexture(unityTextureID);
        GLES20.glDeleteProgram(shaderProgram);
    }

    /**
     * Unlike MultithreadedUpdate, this path neither sizes the texture nor checks that
     * unityTextureID is above 0.
     */
    public void Update()
    {
        if (frameAvailable)
        {
            // The flag is cleared before rendering, so a frame that arrives during the render sets
            // it again and is picked up on the next call.
            frameAvailable = false;

            // Render the effect with a shader pass
            RenderExternalToTexture2D( surfaceTextureID, unityTextureID, shaderProgram, videoWidth, videoHeight );

            // Update the surface so we can get the next frame.
            surfaceTexture.updateTexImage();
        }
    }

    public static void MultithreadedUpdate(int pID)
    {
        VideoPlayer vp = getVideoPlayer(pID);
        if (vp == null) return;
        if (vp.frameAvailable)
        {
            vp.frameAvailable = false;

            // update texture if its the first frame
            if (vp.videoWidth != 0 && !vp.videoSizeUpdated)
            {
                int oldTextureId = vp.unityTextureID;
                vp.unityTextureID = vp.UpdateUnityTexture(vp.unityTextureID, vp.videoWidth, vp.videoHeight);
                if(oldTextureId != vp.unityTextureID) {
                    vp.sendTextureIdChanged(vp.unityTextureID, vp.videoWidth, vp.videoHeight);
                }
                vp.videoSizeUpdated = true;
            }

            // Render if unity texture id is valid
            if (vp.unityTextureID > 0)
            {
                // Render the effect with a shader pass
                vp.RenderExternalToTexture2D(vp.surfaceTextureID, vp.unityTextureID, vp.shaderProgram, vp.videoWidth, vp.videoHeight);
                // Update the surface so we can get the next frame.
                vp.surfaceTexture.updateTexImage();
            }
        }
    }

    /**
     * An unknown ID is only written to the system log, since there is no player whose callback
     * could receive an error.
     */
    public static void MultithreadedLoad(int pID)
    {
        VideoPlayer vp = getVideoPlayer(pID);
        if (vp != null)
        {
            if (vp.surfaceTextureID > 0)
            {
                vp.sendError("Player already loaded");
                return;
            }
            else vp.Load();
        }
        else Log.d( "Unity", "No player found to Load with id: " + pID );
    }

    public static void MultithreadedUnload(int pID)
    {
        VideoPlayer vp = getVideoPlayer(pID);
        if (vp != null) vp.Unload();
        else Log.d( "Unity", "No player found to unload with id: " + pID );
    }

    /**
     * glGetError returns and clears one error flag per call, so each call logs at most one error;
     * pID appears only in the log text.
     */
    public static void CheckGLError(int pID)
    {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
        {
            Log.d( "Unity", pID + " -> GL error: " + error );
        }
    }

    /**
     * Not playing and not stopped means paused or freshly prepared, and start resumes from there.
     */
    public void Play()
    {
        if (mediaPlayer != null && !mediaPlayer.isPlaying())
        {
            // A stopped player must be prepared again; onPrepared then starts playback.
            if (stopped)
            {
                stopped = false;
                mediaPlayer.prepareAsync();
            }
            else mediaPlayer.start();
        }
    }

    public void Pause()
    {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        }
    }

    /**
     * A paused player is left alone here, so stopped stays false and a later Play resumes with
     * start.
     */
    public void Stop()
    {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
            stopped = true;
        }
    }

    public void SeekTo(float toSeconds)
    {
        if(mediaPlayer != null)
        {
            // Truncates to whole milliseconds: 1.2345 s becomes about 1234.5 and then 1234; a
            // value too large for an int saturates at Integer.MAX_VALUE.
            int toMilliseconds = (int) (toSeconds * 1000);
            try
            {
                mediaPlayer.seekTo(toMilliseconds);
            }catch (Exception error)
            {
                callback.Log(error.toString());
            }
        }
    }

    public void SetLoop(boolean looping)
    {
        if(mediaPlayer != null)
        {
            try
            {
                mediaPlayer.setLooping(looping);
            }catch (Exception error)
            {
                callback.Log(error.toString());
            }
        }
    }

    public void SetVolume(float volume)
    {
        if(mediaPlayer != null)
        {
            try
            {
                // The same level goes to the left and the right channel.
                mediaPlayer.setVolume(volume, volume);
            }catch (Exception error)
            {
                callback.Log(error.toString());
            }
        }
    }

    public boolean IsPlaying()
    {
        if(mediaPlayer != null)
        {
            try
            {
                return mediaPlayer.isPlaying();
            }catch (Exception error)
            {
                callback.Log(error.toString());
            }
        }
        return false;
    }

    public int GetVideoWidth()
    {
        if(mediaPlayer != null)
        {
            try
            {
                return mediaPlayer.getVideoWidth();
            }catch (Exception error)
            {
                callback.Log(error.toString());
            }
        }
        return 0;
    }

    public int GetVideoHeight()
    {
        if(mediaPlayer != null)
        {
            try
            {
                return mediaPlayer.getVideoHeight();
            }catch (Exception error)
            {
                callback.Log(error.toString());
            }
        }
        return 0;
    }

    /**
     * Converts milliseconds to seconds, so 90500 becomes 90.5; a failure is logged and 0 is
     * returned.
     */
    public float GetVideoLength()
    {
        if(mediaPlayer != null)
        {
            try
            {
                int duration = mediaPlayer.getDuration();
                return duration / 1000.0f;
            }catch (Exception error)
            {
                callback.Log(error.toString());
            }
        }
        return 0;
    }

    public float GetSeekPosition()
    {
        if(mediaPlayer != null)
        {
            try
            {
                int position = mediaPlayer.getCurrentPosition();
                return position / 1000.0f;
            }catch (Exception error)
            {
                callback.Log(error.toString());
            }
        }
        return 0;
    }

    /**
     * Frames from any SurfaceTexture other than the current one are ignored. The method is
     * synchronized, so two frames racing cannot both send OnFirstFrameReady.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st)
    {
        if (st == surfaceTexture)
        {
            frameAvailable = true;

            if (!firstFrameReady)
            {
                firstFrameReady = true;
                sendFirstFrameReady();
            }
        }
    }

    /**
     * Only errors from the current MediaPlayer are reported; returning true tells MediaPlayer the
     * error was handled, so it does not go on to call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == mediaPlayer)
        {
            String what_str;
            switch (what)
            {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    what_str = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    what_str = "MEDIA_ERROR_SERVER_DIED";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    what_str = "MEDIA_ERROR_UNKNOWN";
                    break;
                default:
                    what_str = "Unknown error " + what;
                    break;
            }

            sendError(what_str);
            return true;
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp == mediaPlayer)
        {
            sendEndReached();
        }
    }

    /**
     * Runs after Load and again after each Play that follows a Stop, so the size is read anew and
     * OnPrepared is sent each time.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp == mediaPlayer)
        {
            callback.Log("Prepared");
            // ready to get image dimensions
            videoWidth = GetVideoWidth();
            videoHeight = GetVideoHeight();
            mediaPlayer.start();

            sendPrepared();
        }
    }

    /**
     * Each send method posts to unityHandler, so callbacks run on the constructing thread's looper
     * whichever thread raised the event.
     */
    void sendPrepared()
    {
        unityHandler.post(new Runnable() {
            public void run()
            {
                callback.OnPrepared();
            }
        });
    }

    void sendFirstFrameReady()
    {
        unityHandler.post(new Runnable() {
            public void run()
            {
                callback.OnFirstFrameReady();
            }
        });
    }

    void sendEndReached()
    {
        unityHandler.post(new Runnable() {
            public void run()
            {
                callback.OnEndReached();
            }
        });
    }

    void sendError(String errorMsg)
    {
        unityHandler.post(new Runnable() {
            public void run()
            {
                callback.OnError(errorMsg);
            }
        });
    }

    void sendTextureIdChanged(int newTextureId, int newWidth, int newHeight)
    {
        unityHandler.post(new Runnable() {
            public void run()
            {
                callback.OnUnityTextureIdChanged(newTextureId, newWidth, newHeight);
            }
        });
    }
}
