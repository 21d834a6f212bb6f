/*
 * Plays a small WAV file by reading it whole into memory, taking the data length, channel count,
 * bit depth and sample rate from fixed header offsets, and handing the samples after byte 44 to a
 * static AudioTrack. It returns 0 on success, 8 for an empty path or any exception, and 22 when
 * the file size is zero or above 8 MB.
 */
package com.lanlero.Utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileInputStream;

public class AudioPlayer {
	
	private static final int TINY_FILE_SIZE_8MB = 0x00800000;	//Maximal 8M

	private static final String TAG = "AudioPlayer";
	
	private byte[] buffer = null;
	
	private AudioTrack at=null;
	
	public int PlayTinyWav(String filepath)
	{
		if((filepath==null)||(filepath.length()==0))
		{
			GNFileLog.log(TAG, "Paramter is wrong!");
			return 8;
		}
		
		FileInputStream fis = null;
		
		int nRet = 0;
		
		try
		{
			fis = new FileInputStream(filepath);
			int bytes = fis.available();
			
			if((bytes>0)&&(bytes<=TINY_FILE_SIZE_8MB))
			{
				buffer = new byte[bytes];
				fis.read(buffer);
				
				byte b1,b2;

				// WAV header fields are little-endian unsigned values
				b1 = buffer[43];
				b2 = buffer[42];
				// The four bytes at offsets 40 to 43 are combined high byte first: for bytes 00 10
				// 00 00 at offsets 40 to 43, the steps give 0, then 16, then 4096, so pcmlen is
				// 4096.
				int pcmlen = (((int)b1 & 0xFF) * 256) + ((int)b2 & 0xFF);
				b1 = buffer[41];
				pcmlen = (pcmlen * 256)+ ((int)b1 & 0xFF);
				b1 = buffer[40];
				pcmlen = (pcmlen * 256)+ ((int)b1 & 0xFF);
				
				b1 = buffer[23];
				b2 = buffer[22];
				int channel = (((int)b1 & 0xFF) * 256) + ((int)b2 & 0xFF);
				
				b1 = buffer[35];
				b2 = buffer[34];
				int bits = (((int)b1 & 0xFF) * 256) + ((int)b2 & 0xFF);
				
				// Bytes 24 to 27 hold the sample rate.
				int rate = ((buffer[27] & 0xFF) << 24) | ((buffer[26] & 0xFF) << 16) | ((buffer[25] & 0xFF) << 8) | (buffer[24] & 0xFF);
				
				GNFileLog.log(TAG, "pcmlen="+pcmlen+",channel="+channel+",bits="+bits+",rate="+rate);

				// Any track from an earlier call is released first, so the object holds at most
				// one track at a time.
				if (at != null)
					at.release();
				at = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						rate,
						channel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						pcmlen,
						AudioTrack.MODE_STATIC);
				at.write(buffer, 44, pcmlen);
				at.play();
			}
			else
			{
				nRet = 22;
				GNFileLog.log(TAG, "Get data length from FileInputStream is wrong(size:"+String.valueOf(bytes)+"). file:"+ filepath);
			}
		}
		catch (Exception e)
		{
			GNFileLog.log(TAG, e);
			nRet = 8;
		}
		
		if(fis!=null)
		{
			try
			{
				fis.close();
			}
			catch (Exception e)
			{
				GNFileLog.log(TAG, e);
				nRet = 8;
			}
		}
		
		return nRet;
	}
}
