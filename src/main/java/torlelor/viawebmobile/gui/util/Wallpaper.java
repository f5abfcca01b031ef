package torlelor.viawebmobile.gui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

public class Wallpaper {
    
    // define a imagem de fundo da exibição a partir de um recurso drawable
    public static void configurarWallpaperTST(Context context, View view, int wallId) {
        // ContextCompat.getDrawable resolves the resource with the context's theme.
        view.setBackground(ContextCompat.getDrawable(context, wallId));
    }
    
    /***
     * Define o plano de fundo para uma exibição com uma cor.
     *
     * @param view  Exibição sobre a qual a cor será definida.
     * @param color Cor do fundo.
     */
    public static void configurarWallpaper(View view, int color) {
        view.setBackgroundColor(color);
    }
    
    public static void configurarWallpaper(View view, Drawable bg) {
        // A null drawable removes the current background.
        view.setBackground(bg);
    }
    
}
