/*
 * Base for an "about" item. Subclasses fill in a site address, a support address, and either a
 * logo drawable or an app icon resource, while the constructor builds the version text once. A
 * click on the item opens enderecoSite in a browser. onSuporteClick, called by SobreViewHolder
 * when its support icon is tapped, opens enderecoSuporte the same way. Both go through the weakly
 * held activity, so they do nothing once it is gone.
 */
package torlelor.viawebmobile.gui.bloco;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

public abstract class SobreBloco extends NomeBloco
{
    protected String enderecoSite;
    protected String enderecoSuporte;
    protected Drawable iconeLogo;
    /**
     * Drawable resource used only when iconeLogo is null; 0 means no icon.
     */
    protected int iconeApp;
    String versao;

    protected SobreBloco(BaseActivity activity, int id, String name)
    {
        super(activity, id, name);
        iconeApp = 0;
        iconeLogo = null;
        String appVersion = "3.5.2";
        // SobreViewHolder shows this text as is, formatted through the Versao_X string.
        versao = activity.getString(R.string.Versao_X, appVersion);
    }

    @Override
    public void onClick(View view)
    {
        BaseActivity activity = weakActivity.get();
        if (activity != null)
        {
            // A null address makes the click do nothing; when no app can handle the VIEW intent,
            // the failure is only logged.
            if (enderecoSite != null)
            {
                activity.log.write("Bloco Sobre clicado, abrindo pagina web %s", enderecoSite);
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(enderecoSite)));
                }
                catch (ActivityNotFoundException e)
                {
                    activity.log.write("ERRO: smarphone sem browser!");
                }
            }
        }
    }

    void onSuporteClick()
    {
        BaseActivity activity = weakActivity.get();
        if (activity != null)
        {
            if (enderecoSuporte != null)
            {
                activity.log.write("Botao do suporte clicado, abrindo pagina web %s", enderecoSuporte);
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(enderecoSuporte)));
                }
                catch (ActivityNotFoundException e)
                {
                    activity.log.write("ERRO: smarphone sem browser!");
                }
            }
        }
    }

    @Override
    public int getViewType() {return R.layout.sobre_view2;}

}
