/*
 * Fits a wallpaper bitmap to the screen's aspect ratio, less status bar and toolbar height, by
 * padding it with a solid colour instead of scaling it. The result is a new bitmap with the
 * original centred on that colour, wrapped as a BitmapDrawable.
 */
package torlelor.viawebmobile.config;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

public class Customizacao
{
	//region Wallpaper

	public Drawable resizeWallpaper(Context context, Bitmap bitmap, boolean isPanico, Integer corMedia)
	{
		Resources resources = context.getResources();

		//orientacao da tela
		int orientation = resources.getConfiguration().orientation;
		boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

		//calcula tamanhos
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float wallpaperProporcao = (float)bitmap.getWidth() / bitmap.getHeight();
		// Bar heights are dp values multiplied by density and rounded up.
		int statusBarHeight = (int)Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * metrics.density);
		int toolBarHeight = (int)Math.ceil((isPanico ? 56 : 48) * metrics.density);
		// isPortrait == isPanico picks the axes: when they match, the ratio is width over (height
		// minus bars), otherwise height over (width minus bars). Example: panic mode, portrait,
		// 1080x1920, density 2, API 23+: bars 48+112, ratio 1080/1760 ≈ 0.614.
		float screenProporcao = (float)(isPortrait == isPanico ? metrics.widthPixels : metrics.heightPixels) / ((isPortrait == isPanico ? metrics.heightPixels : metrics.widthPixels) - statusBarHeight - toolBarHeight);

		//tamanho final e posicao do bitmap original dentro dele
		int targetWidth, targetHeight;
		int targetX, targetY;
		if (wallpaperProporcao > screenProporcao)
		{
			//imagem mais larga que a tela: completa na altura
			targetWidth = bitmap.getWidth();
			// Continuing the example, a 1000x1000 bitmap (ratio 1) gives target height 1629 and
			// targetY 314, centring it vertically.
			targetHeight = (int)(bitmap.getWidth() / screenProporcao);

			targetX = 0;
			targetY = (targetHeight - bitmap.getHeight()) / 2;
			if (targetY < 0)
				targetY = 0;
		}
		else
		{
			//imagem mais alta que a tela: completa na largura
			targetWidth = (int)(bitmap.getHeight() * screenProporcao);
			targetHeight = bitmap.getHeight();

			targetX = (targetWidth - bitmap.getWidth()) / 2;
			if (targetX < 0)
				targetX = 0;
			targetY = 0;
		}

		//preenche com a cor media e centraliza o wallpaper
		Bitmap resizeBmp = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resizeBmp);
		// corMedia is packed RGB and its alpha byte is ignored; null paints white.
		canvas.drawRGB(
				(corMedia != null ? corMedia >> 16 & 0xFF : 255),
				(corMedia != null ? corMedia >> 8 & 0xFF : 255),
				(corMedia != null ? corMedia & 0xFF : 255));
		canvas.drawBitmap(bitmap, targetX, targetY, null);

		return new BitmapDrawable(resources, resizeBmp);
	}

	//endregion
}
