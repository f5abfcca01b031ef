/*
 * Shows one PGM as an entry in the ConfigPGMsActivity list. The PGM name is the title and a "PGM
 * n" label is the help text, falling back to that label when there is no name. Clicking or editing
 * opens ConfigPGMActivity for that PGM id. Deleting removes it from the local install.pgms, and
 * getID lets the list find this block again on each refresh.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

class ConfigPGMBloco extends IconeNomeBloco
{
    ConfigPGMBloco(ConfigPGMsActivity activity, PGMData pgm)
    {
        super(activity, -Math.abs(pgm.idPGM), "");

        super.iconeDefault = super.icone = R.drawable.ic_bloco_motor;
        this.pgm = pgm;

        // Replaces the empty name passed to super with real values right away, so the entry never
        // appears blank.
        refreshBloco();
    }


    private PGMData pgm;


    @Override
    protected String getID()
    {
        return getID(this.pgm);
    }


    public static String getID(PGMData pgm)
    {
        // Example: idPGM 3 gives "ConfigPGMBloco3". ConfigPGMsActivity uses this static form to
        // look up the block before building it.
        return "ConfigPGMBloco" + pgm.idPGM;
    }


    @Override
    public boolean refreshBloco()
    {
        ConfigPGMsActivity activity = (ConfigPGMsActivity)this.weakActivity.get();
        if (activity == null) return false;

        // Passo 1: Obtem o nome descritivo da PGM
        String nome = null;

        Integer num = this.pgm.getPgm();
        // Example: pgm null gives the PGM_X label with 1; pgm 2 with pgm2 5 gives the PGM_X_X
        // label with 2 and 5.
        num = (num != null ? num : 1);
        Integer num2 = this.pgm.getPgm2();
        nome = activity.getString(R.string.PGM_X, num);
        if (num2 != null) nome = activity.getString(R.string.PGM_X_X, num, num2);

        // Passo 2: Obtem o titulo dela
        String titulo = this.pgm.getNome();
        if (titulo == null) titulo = nome;

        // Passo 3: Atualiza o nome do bloco
        boolean algoMudou = (!this.nome.equals(titulo) || !nome.equals(this.ajuda1));
        this.nome = titulo;
        this.ajuda1 = nome;

        // Passo 4: Atualiza o icone somente se mudou
        if (!super.refreshIcone(this.pgm.getIcone(), activity.install)) return algoMudou;

        return true;
    }


    @Override
    public void onClick(View v) { onEdit(); }


    @Override
    public void onEdit()
    {
        ConfigPGMsActivity activity = (ConfigPGMsActivity)this.weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de ConfigPGM-%d clicado, abrindo tela de Editar PGM", this.pgm.idPGM);

        // Abre a tela de GUI para o usuario editar o PGM
        Intent intent = new Intent(activity.getApplicationContext(), ConfigPGMActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        intent.putExtra("ConfigPGMActivity.PGM", this.pgm.idPGM);
        activity.startActivity(intent);
    }


    @Override
    public boolean onDelete()
    {
        ConfigPGMsActivity activity = (ConfigPGMsActivity)this.weakActivity.get();
        if (activity == null) return false;
        activity.log.write("Bloco de ConfigPGM-%d clicado para apagar, marcando para excluir", this.pgm.idPGM);

        // Exclui o PGM do config local
        activity.install.pgms.remove(this.pgm);
        return true;
    }


    @Override
    public boolean canDelete() { return true; }


    @Override
    public boolean canEdit() { return true; }
}
