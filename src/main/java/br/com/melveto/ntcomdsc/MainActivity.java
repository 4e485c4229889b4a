/*
 * An Android screen that works as a remote keypad and LED display for an alarm panel reached
 * through a TCP server, and also registers the device for Google Cloud Messaging pushes. onCreate
 * loads settings, registers two broadcast receivers, gets or renews a GCM registration, may
 * auto-connect, and starts a 750 ms refresh timer. The connectTask callbacks write shared fields
 * (statustxt, conectado_ao_painel, the LED states and Beep) from a background task and post
 * MSG_MUDA_LEDS, so only mHandler touches views. Keypad buttons send one-character commands
 * through mTcpClient. onDestroy undoes the timer, socket, tasks and receivers that onCreate and
 * cmdConectar set up.
 */
package br.com.melveto.ntcomdsc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	TextView mDisplay;
	TextView mStatus;
	Context context;
	GoogleCloudMessaging gcm;
	String regid;
	/**
	 * Beep code taken from the last LED message; the refresh handler plays it once and resets it
	 * to 0 so later ticks stay silent.
	 */
	int Beep;
	private TCPClient mTcpClient;
	private AsyncTask<String, String, TCPClient> connectTask;
	AsyncTask<Void, Void, Void> mRegisterTask;
	Timer timer;
	/**
	 * Message codes handled by mHandler: MSG_MUDA_LEDS redraws the status and LEDs, and MSG_PISCA
	 * only flips the blink phase and reposts itself.
	 */
	static final int MSG_MUDA_LEDS = 1,MSG_PISCA=2;
	/**
	 * Interval in milliseconds used by both the refresh timer and the MSG_PISCA loop, so a
	 * blinking LED is lit for about 750 ms and dark for about 750 ms.
	 */
	static final long TIME_BETWEEN_MESSAGES = 750;
	/**
	 * Request code passed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	// Mapeamento de Leds e Variaveis
	int LEDListo = 0;
	/**
	 * Each LED field holds one digit from the server: 0 draws the LED off, 1 draws it lit, and 2
	 * makes it alternate with PiscandoOnOff; the handler zeroes them all while not connected to
	 * the panel.
	 */
	int LEDArmado = 0;
	int LEDSistema = 0;
	int LED1 = 0;
	int LED2 = 0;
	int LED3 = 0;
	int LED4 = 0;
	int LED5 = 0;
	int LED6 = 0;
	int LED7 = 0;
	int LED8 = 0;
	
	// Vars de Controle
	String var_email = "";
	String var_senha = "";
	boolean var_conecta_startup = false;
	String var_modelo_painel="1";
	String lst_sirene="0";
	/**
	 * This starting value is replaced by loadSharedPrefs in onCreate, where a missing "push_flag"
	 * reads as false, before onCreate checks it.
	 */
	boolean var_alerta=true;
	boolean var_HB_flag=true;
	/**
	 * Written by the network callbacks and read by the handler, which uses it to enable button D
	 * and to clear every LED.
	 */
	boolean conectado_ao_painel=false;
	/**
	 * Status text set by the network callbacks and copied into mStatus on each MSG_MUDA_LEDS
	 * refresh.
	 */
	String statustxt;
	
	// Registra no GCM a cada segundo e se reagenda
	private Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			registerInBackground();
			mHandler.postDelayed(this, 1000);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Load Shared Preferences
		mStatus = findViewById(R.id.textView2);
		// Runs after mStatus is found and before the receivers and GCM logic, because var_alerta
		// and var_conecta_startup are read below and the zone labels must already be in the
		// layout.
		loadSharedPrefs();
				
		// Display
		mDisplay = findViewById(R.id.textViewLog);
		mDisplay.setText(null);
		mDisplay.setMovementMethod(new ScrollingMovementMethod());
		context = getApplicationContext();
		// Only apps that hold this app's signature permission (this app) may write to the screen
		registerReceiver(mHandleMessageReceiver, new IntentFilter("br.com.example.ntcomdsc.DISPLAY_MESSAGE"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(mHandleReloadDisplay, new IntentFilter("br.com.example.ntcomdsc.RELOAD_DISPLAY"), Manifest.permission.C2D_MESSAGE, null);
		
		// Registrar no GCM...
		if (var_alerta) {
			if (checkPlayServices()) {
				gcm = GoogleCloudMessaging.getInstance(this);
				// An empty result means there is no stored ID or the app version changed, and
				// either case triggers a fresh registration in the background.
				regid = getRegistrationId(context);
				if (regid.isEmpty()) {
					registerInBackground();
				} 
			} else {
				Log.i("GCMDemo", "No valid Google Play Services APK found.");
			}
		}
		
		// Conectar ao lancar
		if (var_conecta_startup) cmdConectar(null);
		
		// Starts the self-rescheduling timer; onDestroy cancels this timer, so it must be created
		// here before the activity can be destroyed.
		LigaPisca(TIME_BETWEEN_MESSAGES);
	}
	
	// Piscar Leds
	int PiscandoOnOff=1;
	/**
	 * The Handler is created on the UI thread, so every view update from the timer or network
	 * callbacks is funneled through it. MSG_MUDA_LEDS renders the shared state and flips
	 * PiscandoOnOff when some LED is in state 2. For example, LEDSistema=2 with PiscandoOnOff=1
	 * draws orange, and the next tick draws it off.
	 */
	private Handler mHandler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
		    switch (msg.what) {
		      case MSG_MUDA_LEDS:
		    	  
		    	 // Muda o Texto
		    	 mStatus.setText(statustxt);
		         
		         // Habilita botao D
		         findViewById(R.id.buttonD).setEnabled(conectado_ao_painel);
		         
		         // Desconectado
		         if (!conectado_ao_painel) {
		        	 LEDListo=0;LEDArmado=0;LEDSistema=0;LED1=0;LED2=0;LED3=0;LED4=0;LED5=0;LED6=0;LED7=0;LED8=0;Beep=0;
		         }
		        
		         // Deals with all leds
		         ImageView img;
		         
		         img = findViewById(R.id.imageViewListo);
		         img.setImageResource((LEDListo==0?R.drawable.led_apagado:R.drawable.led_verde));
		         
		         img = findViewById(R.id.imageViewListo);
		         // Three-way choice: state 0 is off, 1 is steady green, and any other value
		         // follows the blink phase.
		         img.setImageResource((LEDListo==0?R.drawable.led_apagado:(LEDListo==1?R.drawable.led_verde:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_verde))));

		         img = findViewById(R.id.imageViewArmado);
		         img.setImageResource((LEDArmado==0?R.drawable.led_apagado:(LEDArmado==1?R.drawable.led_rojo:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_rojo))));

		         img = findViewById(R.id.imageViewSistema);
		         img.setImageResource((LEDSistema==0?R.drawable.led_apagado:(LEDSistema==1?R.drawable.led_naranja:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_naranja))));
		     	         
		         img = findViewById(R.id.imageViewLED1);
		         img.setImageResource((LED1==0?R.drawable.led_apagado:(LED1==1?R.drawable.led_rojo:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_rojo))));
		         
		         img = findViewById(R.id.imageViewLED2);
		         img.setImageResource((LED2==0?R.drawable.led_apagado:(LED2==1?R.drawable.led_rojo:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_rojo))));
		         
		         img = findViewById(R.id.imageViewLED3);
		         img.setImageResource((LED3==0?R.drawable.led_apagado:(LED3==1?R.drawable.led_rojo:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_rojo))));
		         
		         img = findViewById(R.id.imageViewLED4);
		         img.setImageResource((LED4==0?R.drawable.led_apagado:(LED4==1?R.drawable.led_rojo:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_rojo))));
		         
		         img = findViewById(R.id.imageViewLED5);
		         img.setImageResource((LED5==0?R.drawable.led_apagado:(LED5==1?R.drawable.led_rojo:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_rojo))));
		         
		         img = findViewById(R.id.imageViewLED6);
		         img.setImageResource((LED6==0?R.drawable.led_apagado:(LED6==1?R.drawable.led_rojo:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_rojo))));
		         
		         img = findViewById(R.id.imageViewLED7);
		         img.setImageResource((LED7==0?R.drawable.led_apagado:(LED7==1?R.drawable.led_rojo:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_rojo))));
		         
		         img = findViewById(R.id.imageViewLED8);
		         img.setImageResource((LED8==0?R.drawable.led_apagado:(LED8==1?R.drawable.led_rojo:(PiscandoOnOff==0?R.drawable.led_apagado:R.drawable.led_rojo))));
		         
		         // Faz o Beep
		         int times=4,duration=100;
		         switch (Beep) {
		         	case 1: times=1; duration=100; break;
		         	case 2: times=2; duration=100; break;
		         	case 3: times=3; duration=100; break;
		         	case 4: times=4; duration=100; break;
		         	case 6: times=6; duration=100; break;
		         	case 9: times=1; duration=1000; break;
		         }
		         if (Beep!=0) {
		        	 // Beep is cleared before playing so the next 750 ms tick does not repeat the
		        	 // same beeps.
		        	 Beep=0; PlayBeeps(times,duration); 
		         }
		         
		         // Algum LED piscando?
		         if (LEDListo==2 || LEDArmado==2 || LEDSistema==2 || LED1==2 || LED2==2 || LED3==2 || LED4==2 || LED5==2 || LED6==2 || LED7==2 || LED8==2) {
		        	// The phase flips only while something is blinking, so steady LEDs never
		        	// flicker.
		        	PiscandoOnOff = PiscandoOnOff == 0 ? 1 : 0;
		         }
		        
		         break;
		      case MSG_PISCA:
		    	 // Flips the blink phase and reposts itself every TIME_BETWEEN_MESSAGES without
		    	 // redrawing; the next MSG_MUDA_LEDS shows the new phase.
		    	 PiscandoOnOff = PiscandoOnOff == 0 ? 1 : 0;
		         Message newMsg = obtainMessage(MSG_PISCA);
		         sendMessageDelayed(newMsg, TIME_BETWEEN_MESSAGES);
		         break;
		    }
		  }
	};
	/**
	 * Delay between refresh ticks, kept so that each PiscaPisca can schedule its successor.
	 */
	long PiscaMs; // set by LigaPisca
	/**
	 * One-shot timer task that posts a refresh to mHandler and then schedules a new instance,
	 * giving a repeating tick driven by the Timer thread.
	 */
	class PiscaPisca extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
			// After timer.cancel(), schedule throws IllegalStateException; catching it ends the
			// chain quietly.
			try { timer.schedule(new PiscaPisca(), PiscaMs); } catch (IllegalStateException e) { } // onDestroy cancelled the timer
		}
	}
	/**
	 * Each call makes a new Timer and overwrites the field, so onDestroy cancels only the most
	 * recent one.
	 */
	public void LigaPisca(long ms) {
		PiscaMs = ms;
		timer = new Timer();
		timer.schedule(new PiscaPisca(), ms);
	}
	@Override
	public void onDestroy() {
		timer.cancel();
		// The socket is closed only when a client, its task and a socket all exist; closing it
		// before cancel lets a blocked read in the task end.
		if (mTcpClient!=null) if (connectTask!=null) if (mTcpClient.socket!=null) {
			if (!mTcpClient.socket.isClosed()) try { mTcpClient.socket.close(); } catch (IOException e) { e.printStackTrace(); } 
			connectTask.cancel(true);
		}
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
	    unregisterReceiver(mHandleMessageReceiver);
	    unregisterReceiver(mHandleReloadDisplay);
	    super.onDestroy();
	}
	
	/**
	 * Returns the versionCode that getRegistrationId compares with the one saved beside the
	 * registration ID.
	 */
	private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	@Override
	public void onResume() {
		// Setting the flag that MainActivity is in foreground
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = prefs.edit();
		// commit writes synchronously, so the flag is already stored when onResume returns and
		// other components can read it from the default preferences.
		prefEditor.putBoolean("isInForeground", true);
		prefEditor.commit();

		super.onResume();
    	checkPlayServices();
	}
	/**
	 * Returns true only when Play Services is usable. A user-fixable problem shows the error
	 * dialog and returns false, and an unsupported device also finishes the activity.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("GCMDemo", "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	// Armazena o ID de Registro no SharedPreferences
    private void storeRegistrationId(Context context, String regId) {
        // Saving the versionCode next to the ID lets getRegistrationId throw the ID away after an
        // app update.
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("GCMDemo", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }
    
    // Recupera o ID de Registro
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i("GCMDemo", "Registration not found.");
            return "";
        }
        // Verificar se o aplicativo foi atualizado, pois neste caso o ID deve ser atualizado tambem
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("GCMDemo", "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    // Registra a conta no GCM 
    private void registerInBackground() {
        // Runs on the thread pool rather than the serial executor, so it does not wait behind
        // other AsyncTasks such as connectTask. The ID is stored only after register and the
        // backend call succeed; an IOException skips both, and the error text goes to the log view
        // in onPostExecute on the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered.";
                    // Send the registration ID to the server so it can push messages to the app.
                    sendRegistrationIdToBackend();
                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                mDisplay.append(msg + "\n");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }
    
    // Unregister from GCM
    private void unregisterInBackground() {
        // Mirrors registerInBackground: it unregisters from GCM and then tells the backend, using
        // the regid still held in memory. The stored registration in preferences is left as it is.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                	if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    gcm.unregister();
                    msg = "Device unregistered.";
                    // Unregister from our server as well.
                    GCMServerUtilities.unregister(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                mDisplay.append(msg + "\n");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }
    
    // Tocar Beep usando AsynkTasks (que sao executados em paralelo)
    private void PlayBeeps(final int times,final int duration) {
    	// The AsyncTask's fields, including the AudioTrack, are built on the calling UI thread,
    	// and the tone is made and played in doInBackground. For times=2 and duration=100:
    	// numSamples = 100*8000/1000*2*2 = 3200, and generatedSnd gets 6400 bytes.
    	new AsyncTask<Void, Void, String>() {
            final int sampleRate = 8000;
            final int numSamples = duration * sampleRate / 1000 * 2 * times;
            final double sample[] = new double[numSamples];
            final double freqOfTone = 6000;
            final byte generatedSnd[] = new byte[2 * numSamples];
            final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_NOTIFICATION, sampleRate,
    				AudioFormat.CHANNEL_CONFIGURATION_MONO,
    				AudioFormat.ENCODING_PCM_16BIT, numSamples,
					AudioTrack.MODE_STATIC);
            
            // Faz a Onda
            void genTone(int times){
            	// Each beep writes duration*sampleRate/1000/2 tone samples and then the same
            	// number of zeros; with duration 100 that is 400 and 400, so 50 ms of tone and 50
            	// ms of silence. For two beeps that fills indexes 0 to 1599, and the rest keeps
            	// its default 0.0.
            	int last=0; int i;
    			for (int ii = 0; ii < times; ii++) {
    				for (i = 0; i < duration * sampleRate / 1000/2; i++) {
    					// The phase advances by 2*pi*freqOfTone/sampleRate per sample, which is
    					// 6000/8000 of a cycle each step.
    					sample[last] = Math.sin(2 * Math.PI * i /(sampleRate/freqOfTone));
    					last++;
    				}
    				for (i = 0; i < duration * sampleRate / 1000/2; i++) {
    					sample[last] = 0;
    					last++;
    				}
    			}
				int idx = 0;
				for (final double dVal : sample) {
					// Scales the range -1..1 to a 16-bit value and stores it little-endian (low
					// byte first), as ENCODING_PCM_16BIT expects.
					final short val = (short) ((dVal * 32767));
					generatedSnd[idx++] = (byte) (val & 0x00ff);
					generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
				}
            }
            
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
             	   if (times!=0) {
             		   genTone(times);
             		   playSound();
             		   // Waits duration*2*times ms (400 ms for two 100 ms beeps) before stopping
             		   // and releasing the track; this keeps the track alive during playback
             		   // without any completion callback.
             		   Thread.sleep( duration *2 * times );
                	   audioTrack.stop();
                	   audioTrack.release();
             		   Beep=0;
             	   }

                } catch (Exception ex) {
                	audioTrack.release();
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
            
            // Toca os Beeps
            void playSound() {
            	audioTrack.write(generatedSnd, 0, generatedSnd.length);
            	audioTrack.play();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }
    
    // Faz os Beeps
    public void PlayBeepsFunction(final int times,final int duration) {
    	// Unlike PlayBeeps, this runs on the caller's thread and blocks it until the sound has
    	// played.
    	PlayBeepsClass beep = new PlayBeepsClass();
	    beep.run(times,duration);
    }
    class PlayBeepsClass {
    	public void run(int NumeroBeeps,int DurationBeeps) {
    			final int sampleRate = 8000;
				// Same buffer layout as PlayBeeps; for one 100 ms beep, numSamples =
				// 100*8000/1000*2*1 = 1600.
				final int numSamples = DurationBeeps * sampleRate / 1000 * 2 * NumeroBeeps;
				final double sample[] = new double[numSamples];
				double freqOfTone = 6000;
				final byte generatedSnd[] = new byte[2 * numSamples];
				
				// Roda o Comando!
	    	    if (NumeroBeeps!=0) {
	    	    	// Any exception from making or playing the tone is swallowed, and Beep is then
	    	    	// left unchanged.
	    	    	try { genTone(NumeroBeeps,DurationBeeps,sampleRate,generatedSnd,sample,freqOfTone); playSound(generatedSnd,sampleRate,numSamples); Beep=0; } catch (Exception e) { }
	    	    }
	    }
    	
		// Faz a Onda
		void genTone(int times,int duration, int sampleRate, byte generatedSnd[], double sample[], double freqOfTone){
			int last=0; int i;
			for (int ii = 0; ii < times; ii++) {
				for (i = 0; i < duration * sampleRate / 1000/2; i++) {
					// Dividing by 3 keeps the peak near a third of full scale, so this beep is
					// quieter than the one in PlayBeeps.
					sample[last] = Math.sin(2 * Math.PI * i /(sampleRate/freqOfTone)) / 3;
					last++;
				}
				for (i = 0; i < duration * sampleRate / 1000/2; i++) {
					sample[last] = 0;
					last++;
				}
			}
			
			int idx = 0;
			for (final double dVal : sample) {
				final short val = (short) ((dVal * 32767));
				generatedSnd[idx++] = (byte) (val & 0x00ff);
				generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
			}
		}
		
		// Toca os Beeps
		void playSound(byte generatedSnd[], int sampleRate, int numSamples){
			try {
		      final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_NOTIFICATION, sampleRate,
		              AudioFormat.CHANNEL_CONFIGURATION_MONO,
		              AudioFormat.ENCODING_PCM_16BIT, numSamples,
		              AudioTrack.MODE_STATIC);
		      audioTrack.write(generatedSnd, 0, generatedSnd.length);
		      audioTrack.play();
		      // Sleeps numSamples*1000/sampleRate ms, e.g. 1600*1000/8000 = 200 ms, so the track
		      // is released only after the whole buffer has played.
		      Thread.sleep(numSamples * 1000L / sampleRate); // release once the beeps have played
		      audioTrack.release();
		    } catch (Exception e) {  }
		}
    }

	@Override
	public void onPause() { 
		super.onPause();
    	// Setting the flag that MainActivity is not in foreground
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = prefs.edit();
		// Cleared in onPause and set in onResume, so the stored flag tracks whether this screen is
		// in front.
		prefEditor.putBoolean("isInForeground", false);
		prefEditor.commit();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			// Botoes do menu
			case R.id.menu_settings:
				Intent intent = new Intent(this, PrefsActivity.class);
				startActivity(intent);
				break;
			case R.id.options_register: registerInBackground(); break;
			case R.id.options_unregister: unregisterInBackground(); break;
			case R.id.options_clear: mDisplay.setText(null); break;
			// Passes the first character of the siren setting, so lst_sirene must not be empty
			// here.
			case R.id.options_tryalarm: GCMIntentService.generateNotification(this,"Testing Alarm",lst_sirene.charAt(0)); break;
			case R.id.menu_about: 
				String version;
				try {
					// versionName comes from the installed package; if the lookup fails, no toast
					// is shown.
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					Toast.makeText(this, "Version "+version+" - More info @ http://www.dsc-panel.example/dsc", Toast.LENGTH_LONG).show();
				} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
			break;
			case R.id.options_exit: finish(); break;
		}
		return true;
	}
	
	// Receber mensagens do GCM Intent 
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // A "message" extra is appended to the log view. A "message_status" extra replaces the
	        // status line, but the next MSG_MUDA_LEDS refresh writes statustxt over it within 750
	        // ms.
	        String newMessage = intent.getExtras().getString("message");
	        String newStatus = intent.getExtras().getString("message_status");
	        // Recebeu o Alerta: mostra no log
	        if (newMessage!=null) { tocaOsino(context, newMessage); }
	        // Status Atual 
	        if (newStatus!=null) { 
	        	mStatus = findViewById(R.id.textView2); 
	        	mStatus.setText(newStatus); 
	        }
	    }
	};
	
	// Recarregar SharedPreferences
	private final BroadcastReceiver mHandleReloadDisplay = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Re-reads the settings and zone labels when another component broadcasts the reload
	    	// action, e.g. after the settings screen saves.
	    	loadSharedPrefs();
	    }
	};
	
	//Carregar SharedPreferences
	public void loadSharedPrefs() {
    	// Called from onCreate, from cmdConectar and from the reload receiver, so any change saved
    	// in settings takes effect at the next connect. Default values apply when a key is
    	// missing.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		var_email = prefs.getString("email", "");
		var_senha = prefs.getString("senha", "");
		var_conecta_startup = prefs.getBoolean("conn_startup", false);
		var_modelo_painel = prefs.getString("lst_modelo_painel", "1");
		var_alerta = prefs.getBoolean("push_flag", false);
		var_HB_flag = prefs.getBoolean("HB_flag", false);
		lst_sirene = prefs.getString("lst_sirene", "1");
		
		// Labels dos Botoes
		TextView tv;
		tv = findViewById(R.id.textViewLBL1);
		tv.setText(prefs.getString("LBLZone1", ""));
		tv = findViewById(R.id.textViewLBL2);
		tv.setText(prefs.getString("LBLZone2", ""));
		tv = findViewById(R.id.textViewLBL3);
		tv.setText(prefs.getString("LBLZone3", ""));
		tv = findViewById(R.id.textViewLBL4);
		tv.setText(prefs.getString("LBLZone4", ""));
		tv = findViewById(R.id.textViewLBL5);
		tv.setText(prefs.getString("LBLZone5", ""));
		tv = findViewById(R.id.textViewLBL6);
		tv.setText(prefs.getString("LBLZone6", ""));
		tv = findViewById(R.id.textViewLBL7);
		tv.setText(prefs.getString("LBLZone7", ""));
		tv = findViewById(R.id.textViewLBL8);
		tv.setText(prefs.getString("LBLZone8", ""));
	}
	
	//Conectar...
	public void cmdConectar(View target) {
		loadSharedPrefs();
		// Requires a non-empty email of at most 50 characters and a non-empty password of at most
		// 30 characters; each failure shows its own toast and nothing is sent.
		if (var_email.compareTo("")!=0 && var_senha.compareTo("")!=0) {
			if (var_email.length() <= 50) {
				if (var_senha.length() <= 30) {
					boolean novo = true;
					// An existing client with an open socket is reused by sending "C" to ask for
					// the panel again; otherwise a new connectTask opens a new connection.
					if (mTcpClient!=null) {if (mTcpClient.socket!=null) {if (!mTcpClient.socket.isClosed()) novo=false; }}
					if (novo) {
						connectTask = new connectTask();
						connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
					} else {
						mTcpClient.sendMessage("C");
					}
				} else {
					Toast.makeText(this, "Your password must contains max 30 chars.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "Your email must contains max 50 chars.", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "Acess menu/config and fill your email and password.", Toast.LENGTH_SHORT).show();
		}
	}
	
	// Desconectar ...
	public void cmdDesconectar(View target) {
		// Setting mTcpClient to null afterwards makes all keypad buttons do nothing until
		// cmdConectar builds a new client.
		if (mTcpClient!=null) mTcpClient.stopClient();
		if (mTcpClient!=null) if (connectTask!=null) if (mTcpClient.socket!=null) {
			if (!mTcpClient.socket.isClosed()) { try { mTcpClient.socket.close(); } catch (IOException e) { e.printStackTrace(); } }
			connectTask.cancel(true);
		}
		mTcpClient = null;
	}
	
	// Conectar ao Site...
	public void cmdWeb(View target) {
		// Builds the URL parameter by repeating this key, doubling it until it is at least as long
		// as "email|password", XOR-ing the text with it character by character and hex-encoding
		// the result. For a 20-character text and a 9-character key, the key grows 9, 18, 36 and
		// only its first 20 characters are used.
		String code = "CHANGE_ME"; 
		try {
			String text = var_email+"|"+var_senha;
			while (code.length()<text.length()) { code = code + code; }
			char[] Ccode = code.toCharArray();
			char[] Ctext = text.toCharArray();
			for (int i = 0; i<Ctext.length; i++) Ctext[i] ^= Ccode[i];
			String rezult = new String(Ctext);
			 rezult = HexStringConverter.getHexStringConverterInstance().stringToHex(rezult);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://dsc.dsc-panel.example/painel.aspx?auth="+rezult));
			startActivity(browserIntent);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	
	// Comandos dos Botoes Numericos
	public void cmdBotao1(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("1"); } }
	public void cmdBotao2(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("2"); } }
	public void cmdBotao3(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("3"); } }
	public void cmdBotao4(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("4"); } }
	public void cmdBotao5(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("5"); } }
	public void cmdBotao6(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("6"); } }
	public void cmdBotao7(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("7"); } }
	public void cmdBotao8(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("8"); } }
	public void cmdBotao9(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("9"); } }
	public void cmdBotaoA(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("*"); } }
	public void cmdBotao0(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("0"); } }
	public void cmdBotaoV(View target) { if (mTcpClient!=null) { PlayBeeps(1,100); mTcpClient.sendMessage("#"); } }
	
	// Comandos dos Botoes Especiais do Teclado
	public void cmdBotaoFire(View target) { if (mTcpClient!=null) { mTcpClient.sendMessage("F"); } }
	public void cmdBotaoAlarm(View target) { if (mTcpClient!=null) { mTcpClient.sendMessage("A"); } }
	public void cmdBotaoPanic(View target) { if (mTcpClient!=null) { mTcpClient.sendMessage("P"); } }
		
	/**
	 * Throws a NullPointerException whose message is the error_config string formatted with the
	 * given name.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,name));
		}
	}
	public void tocaOsino(Context context,String newMessage) {
		// Appends with the platform line separator, so each alert text goes on its own line of the
		// scrolling log.
		mDisplay.append(newMessage + System.getProperty("line.separator"));
	}

	public void playSound(Context context) throws IllegalArgumentException,SecurityException,IllegalStateException,IOException {

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mMediaPlayer = new MediaPlayer();
		mMediaPlayer.reset();
        mMediaPlayer.setDataSource(context, soundUri);
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Plays the default notification sound on the alarm stream, looping, only when the alarm
        // volume is not zero; otherwise the new player is released at once.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
	          mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
	          mMediaPlayer.setLooping(true);
	          mMediaPlayer.prepare();
	          mMediaPlayer.start();
	    } else mMediaPlayer.release();
	}
	
	// Preferencias do GCM
	private SharedPreferences getGcmPreferences(Context context) {
		// Uses a private preferences file named after this class, separate from the default
		// preferences that hold the user settings and the isInForeground flag.
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	// TCP -- Conectar e-mail e senha ao servidor
	public class connectTask extends AsyncTask<String,String,TCPClient> {
		@Override
		protected TCPClient doInBackground(String... message) {

			// Instancia o gerenciador de conexoes
			mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
				@Override
				public void messageReceived(String message) { // O que fazer quando receber do servidor
					
					if (message.compareTo("AUTH_OK")==0) {
						statustxt = "Password OK."; 
			        	// After the password is accepted, the panel is still counted as not
			        	// connected until "AUTH_OK_C" or "C" arrives.
			        	conectado_ao_painel = false;
			        	mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
			        	if (mTcpClient!=null) mTcpClient.sendMessage("C");
					}
					if (message.compareTo("AUTH_OK_C")==0) {
						statustxt = "Connected to remote keyboard!"; 
			        	conectado_ao_painel = true;
			        	mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
					}
					if (message.compareTo("CONNECTING")==0) {
						statustxt = "Waiting panel to connect..."; 
						conectado_ao_painel = false;
			        	mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
					}
					if (message.compareTo("OFFLINE")==0) {
			        	statustxt = "The remote panel is offline!"; 
			        	conectado_ao_painel = false;
			        	mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
					}
					if (message.compareTo("C")==0) {
						statustxt = "Connected to remote keyboard!"; 
			        	conectado_ao_painel = true;
			        	mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
					}
					if (message.compareTo("D")==0) {
						statustxt = "The remote panel disconnected."; 
			        	conectado_ao_painel = false;
			        	mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
					}
					// The expected format is "LED" followed by 12 digits: Listo, Armado, Sistema,
					// zones 1 to 8 and then the beep code. For example, "LED102100000003" lights
					// Listo, blinks Sistema, lights zone 1 and plays three beeps. A shorter
					// message throws StringIndexOutOfBoundsException, and a non-digit throws
					// NumberFormatException.
					if (message.startsWith("LED")) {
						
						// Le as Variaveis
						LEDListo=Integer.parseInt(Character.toString(message.charAt(3)));
						LEDArmado=Integer.parseInt(Character.toString(message.charAt(4)));
						LEDSistema=Integer.parseInt(Character.toString(message.charAt(5)));
						LED1=Integer.parseInt(Character.toString(message.charAt(6)));
						LED2=Integer.parseInt(Character.toString(message.charAt(7)));
						LED3=Integer.parseInt(Character.toString(message.charAt(8)));
						LED4=Integer.parseInt(Character.toString(message.charAt(9)));
						LED5=Integer.parseInt(Character.toString(message.charAt(10)));
						LED6=Integer.parseInt(Character.toString(message.charAt(11)));
						LED7=Integer.parseInt(Character.toString(message.charAt(12)));
						LED8=Integer.parseInt(Character.toString(message.charAt(13)));
						Beep=Integer.parseInt(Character.toString(message.charAt(14)));
				        mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
					}
				}
			},
			new TCPClient.OnConnected() { // O que fazer quando conectar
				@Override
				public void connected() {
		        	statustxt = "Authenticating..."; 
		        	mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
					// The credentials go as one command: "X", then the email, then "|", then the
					// password, which cmdConectar has limited to 50 and 30 characters.
					String comando = "X" + var_email + "|" + var_senha;
					if (mTcpClient!=null) {
						mTcpClient.sendMessage(comando);
					}
				}
			},
			new TCPClient.OnDisconnected() { // O que fazer quando Desconectar
				@Override
				public void disconnected() {
					// Marking the panel as disconnected makes the next refresh clear every LED and
					// disable button D.
					conectado_ao_painel = false;
					statustxt = "Disconnected"; 
					mHandler.sendEmptyMessage(MSG_MUDA_LEDS);
				}
			});
			// Returns null because the client is reached through mTcpClient, not through the
			// task's result.
			mTcpClient.run(context);
			return null;
		}
	}
		
	// Registrar o ID do GCM no servidor
	private void sendRegistrationIdToBackend() {
		// Called from registerInBackground's worker thread before the ID is stored, so if this
		// call throws, the ID is not saved.
		GCMServerUtilities.register(context, regid);
	}
} // .MainActivity
