package torlelor.viawebmobile.gui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Customizacao;
import torlelor.viawebmobile.gui.util.Wallpaper;

/**
 * Activity base que coloca o wallpaper padrao no fundo da tela.
 */
public abstract class BaseAppActivity extends BaseActivity {

    /**
     * Carrega o wallpaper padrao, redimensionado para a orientacao atual da tela
     */
    @Override
    protected void onCreate(Bundle savedInstancedState) {
        super.onCreate(savedInstancedState);
        // plota o wallpaper padrao
        View rootView = super.findViewById(R.id.activityRootView);
        Customizacao customizacao = new Customizacao();
        boolean isPortraitLayout = super.getResources( ).getConfiguration( ).orientation == Configuration.ORIENTATION_PORTRAIT;
        Bitmap wallpaper = BitmapFactory.decodeResource(super.getResources( ), R.drawable.bk_wallpaper);
        if(wallpaper != null) {
            // -1903621: cor de fundo padrao
            Drawable fundo = customizacao.resizeWallpaper(super.getApplicationContext(), wallpaper, isPortraitLayout, -1903621);
            Wallpaper.configurarWallpaper(rootView, fundo);
        }
    }
}
