/*
 * Row for a SobreBloco that adds a logo, a support icon and a version label to the name row of
 * NomeViewHolder. The holder listens to the support icon itself. onClick sends taps on that icon
 * to the bound bloco's onSuporteClick and passes every other click to the base handler.
 */
package torlelor.viawebmobile.gui.bloco;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;

class SobreViewHolder extends NomeViewHolder
{
    private ImageView iconeView;
    private ImageView suporteView;
    private TextView versaoLabel;

    static SobreViewHolder createInstance(ViewGroup parent, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.sobre_view2, parent, false);

        SobreViewHolder instance = new SobreViewHolder(rootView, helper, callbacks);
        return instance;
    }

    private SobreViewHolder(View rootView, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        super(rootView, helper, callbacks);
        iconeView = (ImageView) rootView.findViewById(R.id.iconeImageView);
        suporteView = (ImageView) rootView.findViewById(R.id.suporteImageView);
        versaoLabel = (TextView) rootView.findViewById(R.id.versaoTextView);
        // The holder is the support icon's listener, so those taps arrive in onClick below with
        // the suporteImageView id.
        suporteView.setOnClickListener(this);
    }

    @Override
    void bindBloco(IBloco bloco)
    {
        super.bindBloco(bloco);
        if (!(bloco instanceof SobreBloco))
            return;
        SobreBloco sobreBloco = (SobreBloco) bloco;
        // The logo drawable wins over the app icon resource. With neither set (iconeApp 0 and
        // iconeLogo null), the old image stays in place but the view is GONE.
        if (sobreBloco.iconeLogo != null)
            iconeView.setImageDrawable(sobreBloco.iconeLogo);
        else if (sobreBloco.iconeApp != 0)
            iconeView.setImageDrawable(ContextCompat.getDrawable(iconeView.getContext(), sobreBloco.iconeApp));
        iconeView.setVisibility(sobreBloco.iconeApp==0&&sobreBloco.iconeLogo==null?GONE:VISIBLE);
        // The support icon appears only when a support address is set.
        suporteView.setVisibility(sobreBloco.enderecoSuporte!=null?VISIBLE:GONE);
        versaoLabel.setText(sobreBloco.versao);
        // An empty name hides the label instead of leaving a blank gap.
        nomeLabel.setVisibility(!sobreBloco.nome.equals("")?VISIBLE:GONE);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Returning here keeps a support tap from also reaching super.onClick.
        if (id==R.id.suporteImageView)
        {
            if (bloco!=null) {
                ((SobreBloco) bloco).onSuporteClick();
            }
            return;
        }
        super.onClick(view);
    }

}
