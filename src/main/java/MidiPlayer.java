/*
 * Wraps a MIDI player built from a resource and tracks through player events whether it is
 * playing. create closes the previous instance before building and storing a new one. playerUpdate
 * sets started from the STARTED, END_OF_MEDIA and stop-type events, and restarts playback at end
 * of media when looping. play, stop and close swallow every exception, including those raised when
 * construction failed and midiPlayer is null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener
{

    private Player midiPlayer;
    public boolean started = false;
    private boolean looping = false;
    private static MidiPlayer current;

    /**
     * On failure the exception is swallowed, the stream is closed and midiPlayer stays null.
     */
    private MidiPlayer(String resource)
    {
        InputStream s = null;
        try
        {
            Player p = null;
            s = getClass().getResourceAsStream(resource);
            p = Manager.createPlayer(s, "audio/midi");
            midiPlayer = p;
            midiPlayer.addPlayerListener(this);
        }
        catch (Exception e)
        {
            try
            {
                if (s != null)
                    s.close();
            }
            catch (Exception x)
            {
            }
        }
    }

    public static MidiPlayer create(String resource)
    {
        if (current != null)
            current.close();
        current = new MidiPlayer(resource);
        return current;
    }

    public final void playerUpdate(Player p, String event, Object arg)
    {
        try
        {
            // Events are compared by reference with the PlayerListener constants.
            if (event == PlayerListener.STARTED)
            {
                started = true;
            }
            else if (event == PlayerListener.END_OF_MEDIA)
            {
                started = false;
                midiPlayer.stop();
                // At end of media the player is stopped, and started again if the last play call
                // asked for looping.
                if (looping)
                {
                    midiPlayer.start();
                }
            }
            else if (event == PlayerListener.STOPPED || event == PlayerListener.ERROR ||
                     event == PlayerListener.DEVICE_UNAVAILABLE || event == PlayerListener.CLOSED)
            {
                started = false;
                midiPlayer.stop();
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void stop()
    {
        // stop is forwarded only while started is true.
        if (started)
        {
            try
            {
                midiPlayer.stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    public final void play(boolean loop)
    {
        looping = loop;
        try
        {
            // If not started, it starts playing. If already started without looping, it rewinds to
            // 0 and starts over. If already started with loop true, it keeps playing and only
            // looping changes.
            if (!started)
                midiPlayer.start();
            else if (!loop)
            {
                midiPlayer.setMediaTime(0);
                midiPlayer.start();
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void close()
    {
        try
        {
            midiPlayer.close();
        }
        catch (Exception e)
        {
        }
    }
}
