/*
 * A camera block for the CFTV linked to one PGM. It passes the activity, the PGM and its current
 * CFTV to the BaseCameraBloco helpers. Each callback gets the activity from the weak reference and
 * re-reads the CFTV on every call, so config changes are picked up. It does nothing when either is
 * missing.
 */
package torlelor.viawebmobile.gui.pgms;

import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.BaseCameraBloco;

class PGMCameraBloco extends BaseCameraBloco
{
   /**
    * Fixed id, so a screen holds at most one of these. PGMActivity finds it with this key.
    */
   public static final String ID = "PGMCameraBloco";
   private PGMData pgm;

   PGMCameraBloco( BaseInstallActivity weakActivity, PGMData pgm )
   {
      super( weakActivity, 10 );
      this.reajustarVideo = true;
      this.pgm = pgm;
      this.refreshBloco();
   }

   @Override
   public boolean
   refreshBloco()
   {
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      // True only when the activity is still alive and the base refresh reports a change. The CFTV
      // passed may be null.
      if ( weakActivity != null && super.refreshBloco( weakActivity, this.pgm, this.pgm.getCftv() ) ) {
         return true;
      }
      return false;
   }

   //  \__[Callbacks]______________________________________________________
   @Override
   public void
   testarProximoLink()
   {
      // Verifica se weakActivity eh null
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      // Read fresh on each call instead of being cached, so a removed camera stops link testing.
      CFTVData cftv = this.pgm.getCftv();
      if ( weakActivity == null
               || cftv == null ) {
         return;
      }

      // Funcionalidade extraida para baseclass
      super.testarProximoLink( weakActivity, cftv );
   }

   @Override
   public boolean
   trocarHD()
   {
      // Verifica se weakActivity eh null
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      CFTVData cftv = this.pgm.getCftv();
      if ( weakActivity == null
               || cftv == null ) {
         return false;
      }

      return super.trocarHD( weakActivity, this.pgm, cftv );
   }

   @Override
   public void
   onCameraSuccess()
   {
      super.onCameraSuccess( this.pgm );
   }

   @Override
   protected String getID()
   {
      return ID;
   }
}
