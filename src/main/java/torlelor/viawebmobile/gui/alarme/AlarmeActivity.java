package torlelor.viawebmobile.gui.alarme;

import java.util.Calendar;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.config.LicencaData;
import torlelor.viawebmobile.gui.bloco.IBloco;

/**
 * Alarm screen that adds the app-controlled blocks, currently only the subscriptions block.
 */
public class AlarmeActivity extends BaseAlarmeActivity
{
    @Override
    void refreshAppBlocos()   //adicionar ou atualizar blocos controlados pelo app
    {
        criarLicencasBloco();
    }

    private void criarLicencasBloco()   //criar ou destacar bloco de Assinaturas
    {
        boolean premium = false;
        // With no demo to request and none active, the block is always highlighted.
        if(!install.podeSolicitarDemo() && !install.temLicencaDemo())   //nao disponivel demonstracao?
        {
            premium = true;    //destacar bloco de Assinaturas
        }
        else
        {
            LicencaData license = install.getLicencaValida();
            if(license!=null)
            {
                Long validade = license.getValidade();
                if(validade!=null)
                {
                    //licenca que vence em ate 31 dias destaca o bloco

                    final Calendar calAtual = GregorianCalendar.getInstance();
                    // Midnight of the date 31 days ahead. GregorianCalendar rolls the day overflow
                    // into later months, e.g. day 20 of a 31-day month plus 31 gives day 20 of the
                    // next month.
                    GregorianCalendar calValidade = new GregorianCalendar(calAtual.get(Calendar.YEAR), calAtual.get(Calendar.MONTH),
                                                                          calAtual.get(Calendar.DATE) + 31);
                    // validade is in seconds, so the milliseconds are divided by 1000 before
                    // comparing.
                    if(validade<=calValidade.getTimeInMillis()/1000)
                    {
                        premium = true;    //destacar bloco de Assinaturas
                    }
                }
            }
        }

        //criar/procurar e posicionar bloco na lista

        IBloco bloco;

        // Reuses the existing block so repeated refreshes don't add duplicates.
        bloco = blocosAdapter.procurarBloco("LicencasBloco");   //bloco jah instanciado?
        if(bloco==null)
        {
            bloco = new LicencasBloco(this);   //nao, instanciar novo
            blocosAdapter.adicionarBloco(bloco);    //adiciona bloco na lista
        }
        if(premium)
        {
            // Only a highlighted block is moved to the top. Otherwise it keeps its position.
            blocosAdapter.forcaPrimeiroBloco(bloco);
        }
    }
}
