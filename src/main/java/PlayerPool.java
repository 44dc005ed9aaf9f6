/*
 * Keeps a fixed table of sixteen audio player slots, built from in-memory MIDI, AMR or MP3 data,
 * and lets one of them play at a time. addPlayer fills slots and returns the slot index that play,
 * stop, isStarted and close take. play stops the slot recorded in playing before starting another.
 * Exceptions from the media calls are swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PlayerPool {
  private Player[] players;
  private byte[] types;
  private int count;
  /**
   * Slot started by the last play, or -1 when none is; stop resets it to -1.
   */
  private int playing = -1;

  public PlayerPool()
  {
    this.players = new Player[16];
    this.types = new byte[16];
    this.count = 0;
  }

  public final int addPlayer(byte[] data, int type)
  {
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    try {
      // The counter grows before the store, so slot 0 stays unused and the first player gets index
      // 1; a second call returns 2.
      this.count += 1;
      switch (type)
      {
      case 0:
        this.players[this.count] = Manager.createPlayer(bis, "audio/midi");
        this.types[this.count] = 0;
        break;
      case 1:
        this.players[this.count] = Manager.createPlayer(bis, "audio/amr");
        this.types[this.count] = 1;
        break;
      case 2:
        this.players[this.count] = Manager.createPlayer(bis, "audio/mp3");
        this.types[this.count] = 2;
      }
    } catch (Exception ex) {
      return -1;
    }

    return this.count;
  }

  public final void play(int index)
  {
    if (index <= this.count)
      try {
        // With playing at -1, stop returns at once, so the first play needs no earlier player.
        stop(this.playing);
        switch (this.types[index])
        {
        case 0:
        case 1:
        case 2:
          this.players[index].start();
          this.playing = index;
        }
      }
      catch (Exception ex)
      {
      }
  }

  public final void stop(int index)
  {
    if ((index <= this.count) && (this.playing != -1))
      try {
        switch (this.types[index])
        {
        case 0:
        case 1:
        case 2:
          this.players[index].stop();
          this.playing = -1;
        }
      }
      catch (Exception ex)
      {
      }
  }

  public final boolean isStarted(int index)
  {
    try {
      // Any exception, such as an empty slot, gives false.
      return (this.players[index].getState() == Player.STARTED); } catch (Exception ex) {
    }
    return false;
  }

  public final void close(int index)
  {
    if (index <= this.count)
      try {
        switch (this.types[index])
        {
        case 0:
        case 1:
        case 2:
          this.players[index].close();
        }
      }
      catch (Exception ex)
      {
      }
  }
}
