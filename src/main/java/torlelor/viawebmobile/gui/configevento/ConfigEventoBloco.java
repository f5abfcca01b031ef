/*
 * Shows one customized evento in the eventos list. Its title is built from the evento's code, and
 * a Plus-only notice is shown when the license is missing. Clicking or editing opens
 * ConfigEventoActivity for that code. Deleting removes the evento from install.eventos. The bloco
 * id includes the code, so ConfigEventosActivity can find the bloco for each evento again on every
 * refresh.
 */
package torlelor.viawebmobile.gui.configevento;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.EventoData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class ConfigEventoBloco extends NomeAjudaBloco
{
    /**
     * Held by reference, so refreshBloco always reflects the evento's current code.
     */
    private EventoData evento;

    ConfigEventoBloco(BaseInstallActivity activity, EventoData data)
    {
        super(activity, data.getEventoInt(), "");
        evento = data;
        refreshBloco();
    }

    @Override
    protected String getID()
    { return getID(evento); }

    /**
     * For example, code "1A3F" gives "ConfigEventoBloco1A3F". Two eventos with the same code would
     * map to the same bloco.
     */
    public static String getID(EventoData evento)
    { return "ConfigEventoBloco" + evento.getCodEvento(); }

    @Override
    public boolean refreshBloco()
    {
        boolean mudou = false;
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null)
            return mudou;

        // A null code is shown as an empty string in the title instead of failing.
        String codEvento = evento.getCodEvento();

        String newNome = activity.getString(R.string.Evento_codigo_X,
                (codEvento==null ? "" : codEvento));

        // nome starts as "" from the constructor, so the first refresh always sets the title and
        // reports a change.
        if (!this.nome.equals(newNome))
        {
            this.nome = newNome;
            mudou = true;
        }

        boolean podeCriarEventoCustomizado =
                activity.install.temLicencaPlus();
        if ((this.ajuda2 == null) != podeCriarEventoCustomizado)
        {
            this.ajuda2 = (podeCriarEventoCustomizado ?
                    null :
                    activity.getString(R.string.Exclusivo_para_assinantes_Plus));
            mudou = true;
        }

        return mudou;
    }

    @Override
    public boolean canDelete()
    { return true; }

    @Override
    public boolean canEdit()
    { return true; }

    @Override
    public boolean canMove()
    { return false; }

    @Override
    public void onClick(View v)
    { onEdit(); }

    @Override
    public void onEdit()
    {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        String codEvento = evento.getCodEvento();
        // Without a code the target screen could not find its evento, so nothing is opened.
        if (activity==null || codEvento==null)
            return;

        activity.log.write("Bloco de ConfigEvento-%s clicado, abrindo tela de Personalizar Evento",
                codEvento);
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, ConfigEventoActivity.class);

        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        intent.putExtra("ConfigEventoActivity.Evento", codEvento);

        activity.startActivity(intent);
    }

    @Override
    public boolean onDelete()
    {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity==null)
            return false;

        String codEvento = evento.getCodEvento();

        activity.log.write("Bloco de ConfigEvento-%s clicado para apagar, marcando para excluir", codEvento==null?"null":codEvento);

        // Only removes the evento from install.eventos; in ConfigEventosActivity the delete is
        // followed by iniciarSincronizacao.
        activity.install.eventos.remove(this.evento);

        return true;
    }
}
