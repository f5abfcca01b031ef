/*
 * Binds a QuadroBloco to a row of eight slots, each made of an icon, a status text and a partition
 * text, plus a spinner and a wait caption. createInstance inflates quadro_view, and the
 * constructor looks up every child view once. bindBloco then picks one of two states. While the
 * bloco's spinGirando flag is set, only the spinner and an optional caption show; otherwise the
 * spinner is hidden and each slot is shown or hidden by its icon. aguardeSetText changes the
 * caption of a row that is already bound, without a full rebind.
 */
package torlelor.viawebmobile.gui.bloco;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.alarme.QuadroBloco;

public class QuadroViewHolder extends BaseBlocoViewHolder
{
    /**
     * The slot views sit in numbered fields and are gathered into arrays in bindBloco, so slot k
     * matches index k-1 of the bloco's icones, status and particoes arrays.
     */
    private ImageView i1icon;
    private ImageView i2icon;
    private ImageView i3icon;
    private ImageView i4icon;
    private ImageView i5icon;
    private ImageView i6icon;
    private ImageView i7icon;
    private ImageView i8icon;
    private TextView s1text;
    private TextView s2text;
    private TextView s3text;
    private TextView s4text;
    private TextView s5text;
    private TextView s6text;
    private TextView s7text;
    private TextView s8text;
    private TextView p1text;
    private TextView p2text;
    private TextView p3text;
    private TextView p4text;
    private TextView p5text;
    private TextView p6text;
    private TextView p7text;
    private TextView p8text;

    /**
     * Shown only in the spinning state; aguardeText below is its optional caption.
     */
    private ProgressBar spinIndicator;
    private TextView aguardeText;

    /**
     * Inflates with attachToRoot false, because a RecyclerView adds the item view to the parent
     * itself.
     */
    static QuadroViewHolder createInstance(ViewGroup parent, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.quadro_view, parent, false);

        QuadroViewHolder instance = new QuadroViewHolder(rootView, helper, callbacks);
        return instance;
    }

    /**
     * Every child is looked up once here, so bindBloco, which runs each time the row is reused,
     * does no view searches.
     */
    private QuadroViewHolder(View rootView, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        super(rootView, helper, callbacks);
        i1icon = (ImageView) rootView.findViewById(R.id.i1ImageView);
        i2icon = (ImageView) rootView.findViewById(R.id.i2ImageView);
        i3icon = (ImageView) rootView.findViewById(R.id.i3ImageView);
        i4icon = (ImageView) rootView.findViewById(R.id.i4ImageView);
        i5icon = (ImageView) rootView.findViewById(R.id.i5ImageView);
        i6icon = (ImageView) rootView.findViewById(R.id.i6ImageView);
        i7icon = (ImageView) rootView.findViewById(R.id.i7ImageView);
        i8icon = (ImageView) rootView.findViewById(R.id.i8ImageView);
        s1text = (TextView) rootView.findViewById(R.id.s1TextView);
        s2text = (TextView) rootView.findViewById(R.id.s2TextView);
        s3text = (TextView) rootView.findViewById(R.id.s3TextView);
        s4text = (TextView) rootView.findViewById(R.id.s4TextView);
        s5text = (TextView) rootView.findViewById(R.id.s5TextView);
        s6text = (TextView) rootView.findViewById(R.id.s6TextView);
        s7text = (TextView) rootView.findViewById(R.id.s7TextView);
        s8text = (TextView) rootView.findViewById(R.id.s8TextView);
        p1text = (TextView) rootView.findViewById(R.id.p1TextView);
        p2text = (TextView) rootView.findViewById(R.id.p2TextView);
        p3text = (TextView) rootView.findViewById(R.id.p3TextView);
        p4text = (TextView) rootView.findViewById(R.id.p4TextView);
        p5text = (TextView) rootView.findViewById(R.id.p5TextView);
        p6text = (TextView) rootView.findViewById(R.id.p6TextView);
        p7text = (TextView) rootView.findViewById(R.id.p7TextView);
        p8text = (TextView) rootView.findViewById(R.id.p8TextView);

        spinIndicator = (ProgressBar) rootView.findViewById(R.id.spinIndicator);
        aguardeText = (TextView) rootView.findViewById(R.id.aguardeTextView);
    }

    @Override
    void bindBloco(IBloco bloco)
    {
        // The base bind runs first; for a bloco of any other type the slot views are left
        // untouched.
        super.bindBloco(bloco);
        if (!(bloco instanceof QuadroBloco))
            return;

        QuadroBloco quadroBloco = (QuadroBloco) bloco;
        // The arrays are rebuilt on each bind. The loops read indexes 0 to 7 of the bloco's
        // icones, status and particoes, so each of those arrays must hold at least 8 entries.
        ImageView[] icones = { i1icon, i2icon, i3icon, i4icon, i5icon, i6icon, i7icon, i8icon };
        TextView[] status = {s1text, s2text, s3text, s4text, s5text, s6text, s7text, s8text};
        TextView[] particoes = {p1text, p2text, p3text, p4text, p5text, p6text, p7text, p8text};
        // In the spinning state all 24 slot views are hidden, but their icons and texts are left
        // as they were until the next non-spinning bind overwrites them.
        if (quadroBloco.spinGirando)
        {
            spinIndicator.setVisibility(VISIBLE);
            for (int i=0; i<8; i++)
            {
                icones[i].setVisibility(GONE);
                status[i].setVisibility(GONE);
                particoes[i].setVisibility(GONE);
            }
            // When aguarde is null the old caption text is not cleared, only hidden, so a reused
            // row never shows it.
            if (quadroBloco.aguarde!=null)
                aguardeText.setText(quadroBloco.aguarde);
            aguardeText.setVisibility(quadroBloco.aguarde!=null?VISIBLE:GONE);
        }
        else {
            spinIndicator.setVisibility(GONE);
            aguardeText.setVisibility(GONE);
            for (int i = 0; i < 8; i++) {
                // An icon value of 0 marks an empty slot, whose three views are hidden. Any other
                // value is loaded as a drawable resource through the icon view's own context.
                int icone = quadroBloco.icones[i];

                if (icone != 0) {
                    icones[i].setImageDrawable(ContextCompat.getDrawable(icones[i].getContext(), icone));
                    icones[i].setVisibility(VISIBLE);
                    status[i].setVisibility(VISIBLE);
                    particoes[i].setVisibility(VISIBLE);
                }
                else
                {
                    icones[i].setVisibility(GONE);
                    status[i].setVisibility(GONE);
                    particoes[i].setVisibility(GONE);
                }
                // Both texts are written even for hidden slots, with null turned into an empty
                // string, so a reused row cannot show another bloco's text. For example, status
                // {"A", null, ...} puts "A" in slot 1 and "" in slot 2.
                String str = quadroBloco.status[i];
                if (str!=null)
                    status[i].setText(str);
                else
                    status[i].setText("");
                str = quadroBloco.particoes[i];
                if (str!=null)
                    particoes[i].setText(str);
                else particoes[i].setText("");
            }
        }
    }
    /**
     * Forces the caption visible even if the last bind hid it, whatever the spinning state, so the
     * caption appears as soon as a text is pushed.
     */
    public void aguardeSetText(String str)
    {
        aguardeText.setText(str);
        if (aguardeText.getVisibility()!=VISIBLE)
            aguardeText.setVisibility(VISIBLE);
    }
}
