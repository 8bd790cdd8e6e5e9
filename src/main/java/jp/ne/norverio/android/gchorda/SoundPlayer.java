/*
 * Plays raw 16-bit PCM resources through one static-mode AudioTrack at 44100 Hz. readAll loads a
 * resource into memory. playChord folds each note into a running mix with mixSamples, starting
 * each later note a little after the one before, while playResource plays a single file. Both stop
 * and flush any current playback, reload the static buffer, write the data from byte 4096 on, and
 * start playing.
 */
package jp.ne.norverio.android.gchorda;

import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SoundPlayer {

  /**
   * Built once, with an 882000-byte static buffer that holds ten seconds of audio.
   */
  private AudioTrack track;

  public SoundPlayer() {
    super();
    track = buildAudioTrack();
  }

  private AudioTrack buildAudioTrack() {
    return new AudioTrack.Builder()
        .setAudioAttributes( new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        )
        .setAudioFormat(new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(44100) // 単位:サンプル
            .setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
            .build()
        )
        .setBufferSizeInBytes(882000) // 単位:バイト
        .setTransferMode(AudioTrack.MODE_STATIC)
        .build();
  }

  /**
   * Reads in 882000-byte chunks until the end of the stream, closes the stream, and returns null
   * if reading fails.
   */
  private byte[] readAll(InputStream inputStream) {
    byte[] readOnceData = new byte[882000];
    byte[] data=null;
    ByteArrayOutputStream outputStream = null;
    try {
      outputStream = new ByteArrayOutputStream();
      int len;
      while ((len = inputStream.read(readOnceData)) != -1) {
        outputStream.write(readOnceData, 0, len);
      }
      data = outputStream.toByteArray();
    } catch (Exception e){
      e.printStackTrace();
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return data;
  }

  /**
   * The first call, with a null mix, returns the note unchanged. Later notes blend in as a running
   * average: the new note gets weight 1/(sq_number+1) and the existing mix the rest. With
   * sq_number 2 the mix keeps two thirds and the new note gets one third, so each note ends with
   * an equal share.
   */
  public byte[] mixSamples(byte[] percentSourceBytes, byte[] sourceBytes, int interval, int sq_number){
    if (percentSourceBytes == null){
      return sourceBytes;
    }
    short signal_percent;
    short signal,signal_a,signal_am;

    // delay of this note in bytes (88200 bytes per second of 16-bit mono audio)
    int startInBytes = interval * sq_number / 10 * 88200 / 100;
    int endInBytes = startInBytes + sourceBytes.length;
    int byteLength = endInBytes;
    if (percentSourceBytes.length > endInBytes){
      byteLength = percentSourceBytes.length;
    }
    float percentLev=0.0f;
    byte[] totalData = new byte[byteLength];
    // Samples are little-endian 16-bit; the loop steps two bytes at a time and needs even-length
    // inputs.
    for (int i = 0; i < totalData.length; i+=2) {
      if (percentSourceBytes.length <= i) {
        signal_percent = 0;
      } else {
        int headByte = percentSourceBytes[i+1]<<8;
        headByte = headByte + (percentSourceBytes[i]&0xff);
        signal_percent = (short) headByte;
      }
      // The first 4096 bytes of each delayed note become silence.
      if ((i < (startInBytes+4096)) || (sourceBytes.length <= (i-startInBytes))){
        signal_a = 0;
      } else {
        int headByte = sourceBytes[i+1-startInBytes]<<8;
        headByte = headByte + (sourceBytes[i-startInBytes]&0xff);
        signal_a = (short) headByte;
      }

      percentLev = 1.0f / (float) (sq_number + 1);
      signal_am = signal_percent;
      float over = 1.0f - percentLev;
      signal = (short) ((float) signal_am * over + (float) signal_a * percentLev);
      totalData[i] = (byte) signal;
      totalData[i+1] = (byte) (signal >> 8);
    }
    return totalData;
  }

  public void playResource(Resources res, int sound_resource_id) {
    byte[] code = readAll(res.openRawResource(sound_resource_id));
    if (code == null) {
      return;
    }
    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
      track.stop();
      track.flush();
    }
    track.reloadStaticData();
    track.setVolume(0.33333334f);
    // Starting at offset 4096 skips the first 4096 bytes of the resource.
    track.write(code,4096,code.length-4096);
    track.play();
  }

  public void playChord(Resources res, int[] sound_resource_id, int delta) {
    byte[] mixed = null;
    int seq = 0;
    // An empty array leaves mixed null, so the method returns without playing.
    for (int i : sound_resource_id) {
      byte[] code = readAll(res.openRawResource(i));
      mixed = mixSamples(mixed, code, delta, seq);
      seq++;
    }
    if (mixed == null) {
      return;
    }
    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
      track.stop();
      track.flush();
    }
    track.reloadStaticData();
    // Volume scales with the note count: six notes give 1.0, one note gives one sixth.
    track.setVolume(0.16666667f * sound_resource_id.length);
    track.write(mixed,4096,mixed.length-4096);
    track.play();
  }
}
