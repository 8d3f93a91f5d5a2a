/*
 * Bridges JavaScript calls to the BASS audio library so the device's default microphone can be
 * streamed live as MP3 to a cast server or encoded to an MP3 file. Init stores the server address,
 * password and title, starts BASS output and opens the recording device. Start or Record then
 * route the mono mic through a stereo mixer into an MP3 encoder, and Stop tears that chain down
 * and releases recording. Results go back as short code strings, and encoder status changes reach
 * the callback kept by SetCastNotify. The handle fields hold one chain at a time and are shared by
 * all actions.
 */
package tellera;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_MP3;
import com.un4seen.bass.BASSmix;

import java.nio.ByteBuffer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class inLiveCastPlugin extends CordovaPlugin {

	/**
	 * Set once BASS_Init succeeds and never cleared, so repeated Init calls reuse the output
	 * device.
	 */
	boolean m_bass_init;
	String m_bs_addr;
	String m_bs_passwd;
	String m_bs_streamtitle;
	
	int	m_device_mic_number;
	int	m_device_speaker_number;
	public static final int BASS_INPUT_OFF = 0x10000;
	public static final int BASS_INPUT_ON = 0x20000;

	// handle
	int m_mixer;
	/**
	 * BASS handles, where 0 means none; Stop and the failure paths of Start and Record set m_mixer
	 * back to 0.
	 */
	int m_mic_stream;
	int m_speaker_stream;
	int m_encoder;
	
	/**
	 * Null until SetCastNotify runs; EncoderNotify sends nothing while it is null.
	 */
	CallbackContext EncoderNotifyCallback;
	
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		// Action names are matched exactly; a missing argument makes getString throw JSONException
		// back to Cordova, and an unmatched name returns false, which Cordova reports as an
		// invalid action.
		if (action.equals("Init")) {
			Init(data.getString(0), data.getString(1), data.getString(2), callbackContext);
			return true;
		}
		else if (action.equals("Start")) {
			Start(callbackContext);
			return true;
		}
		else if (action.equals("Record")) {
			Record(data.getString(0), callbackContext);
			return true;
		}
		else if (action.equals("Stop")) {
			// Stop sends no result, so this callbackContext is never answered.
			Stop();
			return true;
		}
		else if (action.equals("SetCastNotify")) {
			SetCastNotify(callbackContext);
			return true;
		}
		return false;
	}
	
	@Override
	public void onDestroy() {
		// release recording and the BASS library
		BASS.BASS_RecordFree();
		// Recording is released before BASS_Free releases the output device and any streams still
		// open.
		BASS.BASS_Free();
		super.onDestroy();
	}
	
	/**
	 * Returning false ends the recording; BASS_Encode_IsActive gives 0 when no encoder runs on the
	 * recording handle, so a recording using this callback lasts only while an encoder is attached
	 * to it.
	 */
	BASS.RECORDPROC RecordingCallback = new BASS.RECORDPROC() {
		@Override
		public boolean RECORDPROC(int handle, ByteBuffer buffer, int length,
				Object user) {
			// keep recording only while the encoder is active
			if (BASSenc.BASS_Encode_IsActive(handle) == 0) {
				return false;
			} else {
				return true;
			}
		}// RECORDPROC
	}; // callback

	BASSenc.ENCODENOTIFYPROC EncoderNotify = new BASSenc.ENCODENOTIFYPROC() {
		@Override
		public void ENCODENOTIFYPROC(int handle, final int status, Object user) {
			// BASS calls this on its own thread, so the reply is posted to the UI thread. Encoder
			// died maps to EN01, cast connection lost to EN02, cast timeout to EN03, queue full to
			// EN04 and encoder freed to EN05; any other status is dropped.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(EncoderNotifyCallback != null) {
						if (status == BASSenc.BASS_ENCODE_NOTIFY_ENCODER) {
							EncoderNotifyCallback.success("EN01");
						} else if (status == BASSenc.BASS_ENCODE_NOTIFY_CAST) {
							EncoderNotifyCallback.success("EN02");
						} else if (status == BASSenc.BASS_ENCODE_NOTIFY_CAST_TIMEOUT) {
							EncoderNotifyCallback.success("EN03");
						} else if (status == BASSenc.BASS_ENCODE_NOTIFY_QUEUE_FULL) {
							EncoderNotifyCallback.success("EN04");
						} else if (status == BASSenc.BASS_ENCODE_NOTIFY_FREE) {
							EncoderNotifyCallback.success("EN05");
						}
					}// EncoderNotifyCallback != null
				}
			});// runOnUiThread
		}// ENCODENOTIFYPROC
	}; // callback

	private void Init(String addr, String passwd, String streamtitle, CallbackContext callbackContext) {
		// Values are stored before validation, so a rejected call still replaces the previous
		// settings; a null value passes the empty checks because "".equals(null) is false.
		m_bs_addr = addr;
		m_bs_passwd = passwd;
		m_bs_streamtitle = streamtitle;

		if("".equals(m_bs_addr)) {
			callbackContext.error("IN01");
			return;
		}
		
		if("".equals(m_bs_passwd)) {
			callbackContext.error("IN02");
			return;
		}
		
		if ("".equals(m_bs_streamtitle)) {
			callbackContext.error("IN03");
			return;
		}
		
		// Bass Init
		if (!m_bass_init) {
            // Device -1 is the default output at 44100 Hz; on failure m_bass_init stays false, so
            // the next Init tries again.
            if (!BASS.BASS_Init(-1,44100,0)) {
            	callbackContext.error("IN00");
            	return;
            }
            
            m_bass_init = true;
        }
		
		// mic channel
		int i;
		m_device_mic_number = -1;
		m_device_speaker_number = -1;
		BASS.BASS_DEVICEINFO info=new BASS.BASS_DEVICEINFO();
		// Walks record devices until BASS_RecordGetDeviceInfo returns false and takes the first
		// that is both default and enabled; with device 0 enabled only and device 1 default and
		// enabled, the result is 1.
		for (i=0;BASS.BASS_RecordGetDeviceInfo(i, info);i++) {
			if( ((info.flags&BASS.BASS_DEVICE_DEFAULT)!=0) && ((info.flags& BASS.BASS_DEVICE_ENABLED)!=0))
			{
				m_device_mic_number = i;
				break;
			}
		}
		
		if (m_device_mic_number < 0){
			callbackContext.error("IN05");
			return;
		}
		
		// A repeated Init finds the device already initialised, which is as good as a new one.
		if(!BASS.BASS_RecordInit(m_device_mic_number) && BASS.BASS_ErrorGetCode() != BASS.BASS_ERROR_ALREADY)
		{
			callbackContext.error("IN04");
			return;
		}
		
		callbackContext.success("ok");
	}
	
	/**
	 * Keeps this context so later encoder notifications are delivered to it, each result keeping
	 * it open for the next. A later call replaces it.
	 */
	private void SetCastNotify(CallbackContext callbackContext) {
		// Only success(String) is overridden, so only those results set keepCallback;
		// EncoderNotify reports solely through success.
		EncoderNotifyCallback = new CallbackContext(callbackContext.getCallbackId(), webView) {
			@Override
			public void success(String message) {
				PluginResult result = new PluginResult(PluginResult.Status.OK, message);
				result.setKeepCallback(true);
				sendPluginResult(result);
			}
		};
	}
	
	private void Start(CallbackContext callbackContext) {
		int m_channel_count = 2;
		int m_push_level = BASSmix.BASS_MIXER_LIMIT;
		
		// NONSTOP keeps the mixer producing output even while the mic has no data.
		m_mixer = BASSmix.BASS_Mixer_StreamCreate(44100, m_channel_count, BASSmix.BASS_MIXER_NONSTOP);
	    
		/* start mixer output */
	    BASS.BASS_ChannelPlay(m_mixer, false); 
	
	    /* mute microphone audio */
	    BASS.BASS_ChannelSetAttribute(m_mixer ,BASS.BASS_ATTRIB_VOL,0);
	    
	    /* set input device */
	    BASS.BASS_RecordSetDevice(m_device_mic_number);
	
	    /* get received pcm data */
	    m_mic_stream = BASS.BASS_RecordStart(44100, 1, 0, null, 0);
	    // The mic is recorded mono at 44100 Hz with no callback and added to the stereo mixer, and
	    // the mixer is the encoder's source. BASS_RecordStart needs the device opened by Init, so
	    // Start must follow a successful Init.
	    BASSmix.BASS_Mixer_StreamAddChannel(m_mixer, m_mic_stream, BASSmix.BASS_MIXER_CHAN_DOWNMIX | m_push_level);
	    
		// encoder
		m_encoder = BASSenc_MP3.BASS_Encode_MP3_Start(m_mixer, "-r -m s -s 44100 -b 128 -h 9 -", BASSenc.BASS_ENCODE_AUTOFREE | BASSenc.BASS_ENCODE_NOHEAD, null, 0);
		
		// The -b 128 bitrate matches the 128 given to BASS_Encode_CastInit; AUTOFREE frees the
		// encoder together with the mixer, and NOHEAD sends the encoder no WAV header.
		if (m_encoder != 0) {
			// encode
			if (!BASSenc.BASS_Encode_CastInit(m_encoder, m_bs_addr, m_bs_passwd, "audio/mpeg", m_bs_streamtitle, "http://www.radio.example", "genre", "desc", null, 128, 1)) {
				// CastInit errors map to EC01 to EC07 and anything else to EC99; Stop then frees
				// encoder, mixer and mic and closes the recording device.
				int errorCode = BASS.BASS_ErrorGetCode();
				if (errorCode == BASS.BASS_ERROR_HANDLE) {
					callbackContext.error("EC01");
				} else if (errorCode == BASS.BASS_ERROR_ALREADY) {
					callbackContext.error("EC02");
				} else if (errorCode == BASS.BASS_ERROR_ILLPARAM) {
					callbackContext.error("EC03");
				} else if (errorCode == BASS.BASS_ERROR_TIMEOUT) {
					callbackContext.error("EC04");
				} else if (errorCode == BASS.BASS_ERROR_FILEOPEN) {
					callbackContext.error("EC05");
				} else if (errorCode == BASSenc.BASS_ERROR_CAST_DENIED) {
					callbackContext.error("EC06");
				} else if (errorCode == BASS.BASS_ERROR_UNKNOWN) {
					callbackContext.error("EC07");
				} else {
					callbackContext.error("EC99");
				}
				
				Stop();
				return;
			}
			
			// From here on, encoder status changes reach EncoderNotify and, through it, the
			// SetCastNotify callback.
			callbackContext.success("ok");
			
			BASSenc.BASS_Encode_CastSetTitle(m_encoder, m_bs_streamtitle,null);
			BASSenc.BASS_Encode_SetNotify(m_encoder, EncoderNotify, 0);
        } else {
        	// Encoder start errors map to ES01 to ES08 and anything else to ES99. The mixer is
        	// freed and zeroed and the mic stopped, while the recording device stays open, so
        	// Start can be retried without another Init.
        	int errorCode = BASS.BASS_ErrorGetCode();
        	if(errorCode == BASS.BASS_ERROR_HANDLE) {
        		callbackContext.error("ES01");
			} else if(errorCode == BASS.BASS_ERROR_FORMAT) {
				callbackContext.error("ES02");
			} else if(errorCode == BASS.BASS_ERROR_ILLPARAM) {
				callbackContext.error("ES03");
			} else if(errorCode == BASS.BASS_ERROR_FILEOPEN) {
				callbackContext.error("ES04");
			} else if(errorCode == BASS.BASS_ERROR_FILEFORM) {
				callbackContext.error("ES05");
			} else if(errorCode == BASS.BASS_ERROR_MEM) {
				callbackContext.error("ES06");
			} else if(errorCode == BASS.BASS_ERROR_NOTAVAIL) {
				callbackContext.error("ES07");
			} else if(errorCode == BASS.BASS_ERROR_UNKNOWN) {
				callbackContext.error("ES08");
			} else {
				callbackContext.error("ES99");
			}
        	
        	//Stop channel
        	BASS.BASS_ChannelStop(m_mixer);
        	BASS.BASS_StreamFree(m_mixer);
        	BASS.BASS_ChannelStop(m_mic_stream);
        	m_mixer = 0;
        }
	} 
	
	private void Record(String path, CallbackContext callbackContext) {
		int m_channel_count = 2;
		int m_push_level = BASSmix.BASS_MIXER_LIMIT;
		
		m_mixer = BASSmix.BASS_Mixer_StreamCreate(44100, m_channel_count, BASSmix.BASS_MIXER_NONSTOP);
	    
		/* start mixer output */
	    BASS.BASS_ChannelPlay(m_mixer, false); 
	
	    /* mute microphone audio */
	    BASS.BASS_ChannelSetAttribute(m_mixer ,BASS.BASS_ATTRIB_VOL,0);
	    
	    /* set input device */
	    BASS.BASS_RecordSetDevice(m_device_mic_number);
	
	    /* get received pcm data */
	    m_mic_stream = BASS.BASS_RecordStart(44100, 1, 0, null, 0);
	    BASSmix.BASS_Mixer_StreamAddChannel(m_mixer, m_mic_stream, BASSmix.BASS_MIXER_CHAN_DOWNMIX | m_push_level);
	    
		// encoder
		m_encoder = BASSenc_MP3.BASS_Encode_MP3_StartFile(m_mixer, "-r -m s -s 44100 -b 128 -h 9 -", BASSenc.BASS_ENCODE_AUTOFREE | BASSenc.BASS_ENCODE_NOHEAD,  path);
		
		if (m_encoder != 0) {
			// The reply carries the record device index, so device 1 answers "ok:1".
			callbackContext.success("ok:"+m_device_mic_number);
			
			BASSenc.BASS_Encode_SetNotify(m_encoder, EncoderNotify, 0);
        } else {
        	// Same mapping as Start, plus ES09 for BASS_ERROR_CREATE, since here the encoder
        	// writes straight to path.
        	int errorCode = BASS.BASS_ErrorGetCode();
        	if(errorCode == BASS.BASS_ERROR_HANDLE) {
        		callbackContext.error("ES01");
			} else if(errorCode == BASS.BASS_ERROR_FORMAT) {
				callbackContext.error("ES02");
			} else if(errorCode == BASS.BASS_ERROR_ILLPARAM) {
				callbackContext.error("ES03");
			} else if(errorCode == BASS.BASS_ERROR_FILEOPEN) {
				callbackContext.error("ES04");
			} else if(errorCode == BASS.BASS_ERROR_FILEFORM) {
				callbackContext.error("ES05");
			} else if(errorCode == BASS.BASS_ERROR_MEM) {
				callbackContext.error("ES06");
			} else if(errorCode == BASS.BASS_ERROR_NOTAVAIL) {
				callbackContext.error("ES07");
			} else if(errorCode == BASS.BASS_ERROR_UNKNOWN) {
				callbackContext.error("ES08");
			} else if(errorCode == BASS.BASS_ERROR_CREATE) {
				callbackContext.error("ES09");
			} else {
				callbackContext.error("ES99");
			}
        	
        	//Stop channel
        	BASS.BASS_ChannelStop(m_mixer);
        	BASS.BASS_StreamFree(m_mixer);
        	BASS.BASS_ChannelStop(m_mic_stream);
        	m_mixer = 0;
        }
	}
	
	/**
	 * Frees the encoder, then the mixer, then the mic stream, acting on whatever handles are
	 * stored, including 0 when no chain was started. BASS_RecordFree closes the recording device,
	 * so Init must run again before the next Start or Record.
	 */
	private void Stop() {
		// stop
		// Encoder
	    BASS.BASS_ChannelStop(m_encoder);
		BASSenc.BASS_Encode_Stop(m_encoder);	
		BASS.BASS_StreamFree(m_encoder);
		
		// Mixer
		BASS.BASS_ChannelStop(m_mixer);
		BASS.BASS_StreamFree(m_mixer);
		BASS.BASS_MusicFree(m_mixer);
		
		// mic
		BASS.BASS_ChannelStop(m_mic_stream);
		BASS.BASS_StreamFree(m_mic_stream);   
		BASS.BASS_MusicFree(m_mic_stream);
		
		// Bass
		BASS.BASS_RecordFree();
	
		m_encoder = 0;
    	m_mixer = 0;
	}	
}
