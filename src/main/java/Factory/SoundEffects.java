/*
 * Plays one built-in tune through the Nokia Sound API and passes light and vibration requests to
 * DeviceControl, ignoring any exception they throw. A single Sound object is created on the first
 * play and is given the tune data again on every play.
 */
package Factory;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

class SoundEffects implements SoundListener {

   private Sound music = null;

   private Sound spareSound = null;

   /**
    * Tune data in the Sound.FORMAT_TONE byte format, passed to playSound by playIntro.
    */
   private static final byte[] MELODY_DATA = new byte[]{
                2, 74, 58, 85, -47, -95, -107, -75, -108, 4, 0, 83, 32, -126, -116, 34, -62, 76,
                40, -126, 44, 36, -62, -116, 44, -62, 76, 40, -62, -56, 36, -62, -116, 44, -61, 12, 40, -62, -52, 48, -126,
                -116, 44, -61, 12, 50, -62, -52, 48, -61, 44, 73, 22, 32, -45, 13, -79, 36, 88, 88, -123, 24, 73, -124, 88,
                -125, 108, 50, -128, 0
            };

   public void soundStateChanged(Sound sound, int event) {
   }

   private void playSound(byte[] data, int priority) {

      try {

         if (music == null) {
            // Create sound
            music =  new Sound(data,Sound.FORMAT_TONE);
            music.setSoundListener(this);
            music.setGain(250);
         }
         
         // Reloading the data on each call makes every play start the tune from the beginning.
         music.init(data, Sound.FORMAT_TONE);
            
         // Play the sound
         music.play(priority);

      } catch (Exception e) {
         
      }
      
   }

   public void stopSound() {

      music.stop();

   }

   public void resumeSound() {
    
    music.resume();

   }

   void playIntro() {
      
      playSound(MELODY_DATA, 0);

   }

   void resetEffects() {
   }

   void pauseEffects() {
   }

   void releaseEffects() {
   }

   void setLights(int target, int brightness) {

      try {
        DeviceControl.setLights(target, brightness);
      } catch (Exception e) {
      }
   }

   void vibrate() {
      try {
        // Vibrates at frequency 100 for 200 ms.
        DeviceControl.startVibra(100, 200);
      } catch (Exception e) {
      }
   }

}
